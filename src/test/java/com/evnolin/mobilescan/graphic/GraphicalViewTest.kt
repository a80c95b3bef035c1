/*
 * Feeds synthetic MotionEvents to the graphical fragment's view and checks how its gesture
 * listener reacts. The test reads the listener's log lines under the tag
 * GraphicalOnGestureListener, or reads its fields by reflection. touch builds one-finger sequences
 * that share a down time, with events 10 ms apart; twoFingers builds a two-pointer event with
 * pointer IDs 0 and 1. The tests cover scrolling and a confirmed single tap, two held fingers not
 * becoming a long press, and a spreading pinch that leaves two pointers counted as moving.
 */
package com.evnolin.mobilescan.graphic

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.evnolin.mobilescan.AppTest
import com.evnolin.mobilescan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class GraphicalViewTest : AppTest() {

    /**
     * Goes through dispatchTouchEvent of the view in graphical_container, so the view's own touch
     * handling runs before the listener.
     */
    private fun dispatch(event: MotionEvent) =
        (activity.supportFragmentManager.findFragmentById(R.id.graphical_container)
                as GraphicalFragment).graphicalView!!.dispatchTouchEvent(event)

    private fun touch(vararg moves: Pair<Int, Float>) {
        val down = SystemClock.uptimeMillis()
        // Each pair is an action and one position used for both x and y; event i is stamped at
        // down + 10*i ms.
        moves.forEachIndexed { i, (action, position) ->
            dispatch(MotionEvent.obtain(down, down + i * 10L, action, position, position, 0))
        }
    }

    /** Two fingers, the first at (x0, y0) and the second at (x1, y1). */
    private fun twoFingers(down: Long, action: Int, x0: Float, y0: Float, x1: Float, y1: Float) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2,
        Array(2) { MotionEvent.PointerProperties().apply {
            id = it
            toolType = MotionEvent.TOOL_TYPE_FINGER
        } },
        Array(2) { MotionEvent.PointerCoords().apply {
            x = if (it == 0) x0 else x1
            y = if (it == 0) y0 else y1
        } },
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)

    private fun logged(text: String) = ShadowLog.getLogsForTag("GraphicalOnGestureListener")
        .any { it.msg.contains(text) }

    @Test
    fun touchesReachTheGestureListener() {
        launch()
        // A cancelled touch leaves no finger counted down.
        touch(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_CANCEL to 50f)
        touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 150f,
            MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
        // The drag from 100 to 200 in two moves logs a scroll with one pointer in both events, and
        // no tap is confirmed.
        assertTrue(logged("onScroll() ptrs: e1: 1, e2: 1, ptrCnt: 1, move = true"))
        assertFalse(logged("onSingleTapConfirmed()"))

        touch(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_UP to 300f)
        // A single tap is confirmed only after a delay, so the test waits for the log line instead
        // of checking at once.
        waitUntil { logged("onSingleTapConfirmed() ptrs: 1") }
    }

    @Test
    fun twoFingersHeldDownAreNoLongPress() {
        launch()
        val down = SystemClock.uptimeMillis()
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // The action combines POINTER_DOWN with pointer index 1, shifted into the index bits.
        dispatch(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN or
                (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 400f, 100f))
        // Idling the main looper for one second runs any delayed message that would report a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Past the long-press timeout, moving both fingers still scrolls.
        dispatch(twoFingers(down, MotionEvent.ACTION_MOVE, 150f, 150f, 450f, 150f))
        // e1 is the one-finger down and e2 the two-finger move.
        assertTrue(logged("onScroll() ptrs: e1: 1, e2: 2"))
    }

    @Test
    fun pinchStartsTwoFingerManipulation() {
        launch()
        val down = SystemClock.uptimeMillis()
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        // The sleeps give the second finger and each move a later event time than the first down.
        SystemClock.sleep(8)
        dispatch(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN or
                (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 300f, 500f, 420f))
        // The fingers spread 12 px further apart each step and drift 1 px down.
        for (i in 1..10) {
            SystemClock.sleep(16)
            dispatch(twoFingers(down, MotionEvent.ACTION_MOVE,
                300f - 12 * i, 300f + i, 500f + 12 * i, 420f + i))
        }
        // The listener is reached by reflection through the fragment's gestureDetector field.
        // After ten steps the fingers are 440 px apart across x, up from 200.
        val listener = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(
            activity.supportFragmentManager.findFragmentById(R.id.graphical_container),
            "gestureDetector"), "listener")
        assertEquals(2, ReflectionHelpers.getField<Int>(listener, "numOfMovingPointers"))
    }
}
