package com.evnolin.mobilescan.graphic

import android.os.SystemClock
import android.view.MotionEvent
import com.evnolin.mobilescan.AppTest
import com.evnolin.mobilescan.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class GraphicalViewTest : AppTest() {

    private fun touch(vararg moves: Pair<Int, Float>) {
        val view = (activity.supportFragmentManager.findFragmentById(R.id.graphical_container)
                as GraphicalFragment).graphicalView!!
        val down = SystemClock.uptimeMillis()
        moves.forEachIndexed { i, (action, position) ->
            view.dispatchTouchEvent(
                MotionEvent.obtain(down, down + i * 10L, action, position, position, 0))
        }
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("GraphicalOnGestureListener")
        .any { it.msg.contains(text) }

    @Test
    fun touchesReachTheGestureListener() {
        launch()
        touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 150f,
            MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
        assertTrue(logged("onScroll() ptrs: e1: 1, e2: 1, ptrCnt: 1, move = true"))
        assertFalse(logged("onSingleTapConfirmed()"))

        touch(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_UP to 300f)
        waitUntil { logged("onSingleTapConfirmed() ptrs: 1") }
    }
}
