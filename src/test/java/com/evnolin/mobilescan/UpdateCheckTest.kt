/*
 * Checks the update check that runs at launch, against a test FTP server whose folder the test
 * fills with APK files. Only files named mobilescan-* are candidates, and versions compare by
 * number, so 1.10 is newer than 1.9. When the server holds only the installed 1.0, the tips report
 * that there is no update.
 */
package com.evnolin.mobilescan

import android.widget.ProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

class UpdateCheckTest : AppTest() {

    /**
     * A finished check shows its message in the tips and leaves the progress bar determinate.
     */
    private fun assertTips(tips: String) {
        assertEquals(tips, text(R.id.main_tips))
        assertFalse(activity.requireViewById<ProgressBar>(R.id.progress_bar).isIndeterminate)
    }

    @Test
    fun theNewestVersionByNumberIsDownloadedIntoTheUpdateFolder() {
        val server = startFtpServer()
        File(server, "mobilescan-1.0.apk").writeText("installed")
        File(server, "mobilescan-1.9.apk").writeText("older")
        // As text, 1.9 would sort after 1.10. The download must hold exactly these two bytes,
        // which proves the 1.10 file was picked.
        File(server, "mobilescan-1.10.apk").writeBytes(byteArrayOf(1, 10))
        File(server, "other-2.0.apk").writeText("another app")
        launch()
        val path = activity.expandVersionName("1.10")
        assertTips(activity.getString(R.string.main_tips_updated, path))
        assertEquals(activity.getExternalFilesDir("update"), File(path).parentFile)
        assertArrayEquals(byteArrayOf(1, 10), File(path).readBytes())
    }

    @Test
    fun onlyTheInstalledVersionOnTheServerIsNoUpdate() {
        File(startFtpServer(), "mobilescan-1.0.apk").writeText("installed")
        launch()
        assertTips(activity.getString(R.string.main_tips_no_update, "1.0"))
    }
}
