/*
 * Drives calibration through posted frames: too few marks take no image, while sixteen marks take
 * images one by one up to eight. The eighth image uploads the set and returns to preview mode,
 * naming the stored file or, with no server, ending offline.
 */
package com.evnolin.mobilescan

import com.evnolin.mobilescan.utils.format
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalibrationTest : AppTest() {

    @Test
    fun eightFramesWithMarksAreUploadedToTheServer() {
        val server = startFtpServer()
        addBackCamera()
        launch()
        click(R.id.menu_calibrate)
        assertEquals(3, activity.mode)
        assertEquals(tips(R.string.main_tips_calib_hint), tips())

        // No marks, then too few: the image is not taken.
        activity.setMainTips("")
        postFrame(0)
        waitUntil { tips() == tips(R.string.main_tips_calib_hint) }
        assertEquals(0, ScanLib.getCalibIndex())
        postFrame(4)
        waitUntil { tips() == tips(R.string.main_tips_calib_tags_info, 4.format(3), 0f.format(1)) }
        assertEquals(0, ScanLib.getCalibIndex())
        assertEquals("", text(R.id.top_left_info))

        postFrame(MARKS)
        waitUntil { text(R.id.top_left_info) == "1/8" }
        postFramesUntil(MARKS) { activity.mode == 0 }
        val uploaded = server.listFiles()!!.single()
        assertTrue(uploaded.name.matches(Regex("calib-\\d{8}-\\d{6}\\.dat")))
        waitUntil { tips() == tips(R.string.main_tips_calib_uploaded, uploaded.name) }
        assertEquals("8/8", text(R.id.top_left_info))
        assertArrayEquals(ScanLib.getCalibImages(), uploaded.readBytes())
        // Eight images of 960 by 720 luma bytes each make 5,529,600 bytes.
        assertEquals(8 * 960 * 720, uploaded.length().toInt())
    }

    @Test
    fun withoutTheServerTheLastImageEndsOffline() {
        addBackCamera()
        launch()
        click(R.id.menu_calibrate)
        // Jumping to index 7 leaves one image to take, so a single accepted frame ends
        // calibration; nothing listens on the port, so the upload fails.
        ScanLib.setCalibIndex(7)
        postFramesUntil(MARKS) { activity.mode == 0 }
        waitUntil { tips() == tips(R.string.main_tips_offline) }
        assertEquals("8/8", text(R.id.top_left_info))
    }
}
