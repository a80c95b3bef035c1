/*
 * Covers saving, listing, closing and reopening models: sheets that were scanned and saved become
 * the model file, and the recent buttons list model files newest first. Saving with nothing built
 * fails and leaves the scan file in place.
 */
package com.evnolin.mobilescan

import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class ModelTest : AppTest() {

    private fun storage() = activity.getExternalFilesDir(null)!!

    private fun recentButton(index: Int) =
        activity.requireViewById<LinearLayout>(R.id.recent_menus).getChildAt(index) as Button

    @Test
    fun aSavedModelIsListedClosedAndReopened() {
        addBackCamera()
        launch()
        click(R.id.menu_scan)
        // The test jumps straight to stage 9, skipping the board and countdown stages.
        activity.changeScanStage(9)
        scanAndAddSheet()
        activity.changeScanStage(10)
        val scanFile = saveSheets()
        val sheets = scanFile.readBytes()

        click(R.id.menu_model)
        assertEquals(2, activity.mode)
        assertTrue(shown(R.id.menu_save_model))
        click(R.id.menu_save_model)
        waitUntil { activity.stage == 13 }
        val modelFile = File(activity.expandModelName())
        assertEquals(File(storage(), "model/${activity.modelName}.dat"), modelFile)
        // Saving moves the sheets into the model: the model file holds the same bytes, scan.dat is
        // gone and no sheet is left.
        assertArrayEquals(sheets, modelFile.readBytes())
        assertFalse(scanFile.exists())
        assertEquals(0, ScanLib.getNumOfSheets())
        waitUntil { !shown(R.id.progress_bar) }
        assertEquals(tips(R.string.main_tips_save_model_success, modelFile.absolutePath), tips())
        val name = activity.modelName
        assertEquals(name, recentButton(0).text)

        click(R.id.menu_close_model)
        waitUntil { !shown(R.id.menu_close_model) }
        assertEquals(0, activity.mode)
        assertEquals("", activity.modelName)

        // openModel runs on the click thread, so the state can be read without waiting.
        recentButton(0).performClick()
        assertEquals(name, activity.modelName)
        assertEquals(2, activity.mode)
        assertEquals(13, activity.stage)
        assertArrayEquals(sheets, ScanLib.archiveModel())
    }

    @Test
    fun savedModelsAreListedNewestFirstAndNothingToSaveFails() {
        val storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
        File(storage, "model").mkdirs()
        // Only the modification times order the list: 2,000,000 ms is newer than 1,000,000 ms, so
        // newer comes first.
        File(storage, "model/older.dat").apply { writeText("a") }.setLastModified(1_000_000)
        File(storage, "model/newer.dat").apply { writeText("b") }.setLastModified(2_000_000)
        val scanFile = File(storage, "scan/scan.dat").apply { parentFile!!.mkdirs(); writeText("s") }
        launch()
        assertEquals(listOf("newer", "older"), (0..1).map { recentButton(it).text.toString() })

        click(R.id.menu_model)
        // resetApp removed all sheets, so the archive is empty: the save fails, the scan file
        // stays and the stage remains 11.
        click(R.id.menu_save_model)
        waitUntil { !shown(R.id.progress_bar) }
        assertEquals(tips(R.string.main_tips_save_model_failed), tips())
        assertTrue(scanFile.exists())
        assertEquals(11, activity.stage)
    }
}
