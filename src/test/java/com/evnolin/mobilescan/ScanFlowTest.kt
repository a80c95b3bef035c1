/*
 * Drives the main activity's scan mode through its numbered stages, checking at each stage the
 * tips text, the info views and which menu items show. The first test goes from board detection
 * through the countdown, locating and scanning, then adds sheets, discards one and tries one
 * failed Add, until stage 10 and a save of eight sheets. The second test tries Add with no points
 * at all. Stage 9 is forced with changeScanStage before each Add or Discard, so every one of these
 * actions starts from the same stage.
 */
package com.evnolin.mobilescan

import com.evnolin.mobilescan.utils.format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanFlowTest : AppTest() {

    @Test
    fun aScanRunsFromTheBoardsToEightSavedSheets() {
        addBackCamera()
        launch()
        click(R.id.menu_scan)
        assertEquals(1, activity.mode)
        assertEquals(1, activity.stage)

        // Boards are found by their marks only.
        postFrame(0)
        // A frame with no marks leaves the activity in stage 1, and only the hint is shown.
        waitUntil { tips() == tips(R.string.main_tips_scan_hint) }
        assertEquals(1, activity.stage)
        postFramesUntil(MARKS) { activity.stage == 2 }
        waitUntil { tips() == tips(R.string.main_tips_scan_place_object) }
        assertTrue(shown(R.id.menu_start))

        // Start begins a countdown: stage 4 shows "3" in the center info, and the info hides once
        // stage 5 is reached.
        click(R.id.menu_start)
        assertEquals(4, activity.stage)
        assertEquals("3", text(R.id.center_info))
        assertTrue(shown(R.id.center_info))
        waitUntil { activity.stage == 5 }
        assertFalse(shown(R.id.center_info))

        // Locating, the texture, the reference frame two seconds later, then scanning.
        postFramesUntil(MARKS) { activity.stage == 6 }
        waitUntil {
            tips() == tips(R.string.main_tips_scan_locate_result, MARKS, MARKS, "0.96", "0.72")
        }
        postFramesUntil(MARKS) { activity.stage == 9 }
        assertTrue(shown(R.id.menu_add) && shown(R.id.menu_discard))

        scanAndAddSheet()
        waitUntil { activity.stage == 3 }
        // The top-left info reads sheets/angle, so the first sheet gives "1/0".
        assertEquals("1/0", text(R.id.top_left_info))
        assertEquals(tips(R.string.main_tips_scan_rotate_object, 0f.format(4)), tips())

        activity.changeScanStage(9)
        click(R.id.menu_discard)
        waitUntil { activity.stage == 3 }
        assertEquals(tips(R.string.main_tips_scan_discard_scan), tips())
        // After a discard the info shows only the sheet count, with no angle.
        assertEquals("1", text(R.id.top_left_info))

        for (sheet in 2..8) {
            activity.changeScanStage(9)
            scanAndAddSheet()
            // Each added sheet adds 45 to the angle, so sheet 3 reads "3/90" and sheet 8 reads
            // "8/315".
            assertEquals("$sheet/${(sheet - 1) * 45}", text(R.id.top_left_info))
            if (sheet == 2) {
                // An Add that finds no points adds no angle either.
                activity.changeScanStage(9)
                click(R.id.menu_add)
                // With a sheet already added, a failed Add returns to stage 3; the next
                // iteration's "3/90" shows the angle did not move.
                waitUntil { activity.stage == 3 }
                assertEquals(tips(R.string.main_tips_scan_add_sheet_failed), tips())
            }
        }
        // The eighth sheet moves the flow to stage 10 with no further click.
        assertEquals(10, activity.stage)
        waitUntil { tips() == tips(R.string.main_tips_scan_complete) }
        assertTrue(shown(R.id.menu_save))

        saveSheets()
        assertEquals(8, ScanLib.getNumOfSheets())
    }

    @Test
    fun addingASheetWithoutPointsFails() {
        launch()
        click(R.id.menu_scan)
        activity.changeScanStage(9)
        click(R.id.menu_add)
        // With no sheet added, a failed Add falls back to stage 2 rather than 3, and the info
        // stays at "0/0".
        waitUntil { activity.stage == 2 }
        assertEquals(tips(R.string.main_tips_scan_add_sheet_failed), tips())
        assertEquals("0/0", text(R.id.top_left_info))
    }
}
