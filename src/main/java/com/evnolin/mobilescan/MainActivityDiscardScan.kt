/*
 * Discards the current take after a pause, rewinds the scan, resets flash and exposure, shows the
 * sheet count, then picks stage 3, or 2 with none.
 */
package com.evnolin.mobilescan

import kotlinx.coroutines.delay

suspend fun MainActivity.discardScan() {
    delay(500)
    setMainTips(getString(R.string.main_tips_scan_discard_scan))
    setTopRightInfo("")

    ScanLib.rewindScan()

    runOnUiThread {
        cameraFragment?.toggleFlash(true)
        cameraFragment?.changeExposureCorrectionValue(0.0f)
    }

    val numOfSheets = ScanLib.getNumOfSheets()
    setTopLeftInfo("${numOfSheets}")
    changeScanStage(if (numOfSheets > 0) 3 else 2)
}
