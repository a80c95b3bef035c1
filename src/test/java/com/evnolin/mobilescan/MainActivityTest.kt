/*
 * Checks the state right after launch: the graphical view fills its container, the camera fragment
 * is attached under its tag and resumed, and the five main menus show. With no server, the update
 * check ends offline and leaves the progress bar hidden and determinate.
 */
package com.evnolin.mobilescan

import android.view.ViewGroup
import android.widget.ProgressBar
import com.evnolin.mobilescan.camera.CameraFragment
import com.evnolin.mobilescan.graphic.GraphicalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun startShowsTheViewAndMenusAttachesTheCameraAndChecksForUpdates() {
        launch()
        val fragments = activity.supportFragmentManager
        val graphical = fragments.findFragmentById(R.id.graphical_container) as GraphicalFragment
        assertSame(graphical.graphicalView,
            activity.requireViewById<ViewGroup>(R.id.graphical_container).getChildAt(0))
        assertSame(activity.cameraFragment, fragments.findFragmentByTag("CameraFragment"))
        assertTrue(activity.cameraFragment is CameraFragment && activity.cameraFragment!!.isResumed)
        for (menu in listOf(R.id.menu_scan, R.id.menu_model, R.id.menu_calibrate,
                R.id.menu_photo, R.id.menu_ae_lock)) {
            assertTrue(shown(menu))
        }
        // Start shows only in stages 2 and 3, and the app begins in stage 0.
        assertFalse(shown(R.id.menu_start))

        // Nothing listens on the update port: the check ends offline.
        assertEquals(activity.getString(R.string.main_tips_offline), text(R.id.main_tips))
        // launch has already waited for the bar to hide.
        assertFalse(activity.requireViewById<ProgressBar>(R.id.progress_bar).isIndeterminate)
    }
}
