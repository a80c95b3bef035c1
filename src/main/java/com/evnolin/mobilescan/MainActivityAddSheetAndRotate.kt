/*
 * Adds a scan sheet after a half-second pause, aligns it and shows its angle, then rewinds the
 * scan and resets flash and exposure on the UI thread. It then adds to the running angle and picks
 * the next scan stage from the sheet count and that angle.
 */
package com.evnolin.mobilescan

import com.evnolin.mobilescan.utils.Constants
import com.evnolin.mobilescan.utils.format
import kotlinx.coroutines.delay

suspend fun MainActivity.addSheetAndRotate() {
    delay(500)
    val isSheetAdded = ScanLib.addScanSheet()
    if (isSheetAdded) {
        val angle = ScanLib.alignLastSheet(0.0f, 3600.0f, 0.0f, 1.5f)
        setMainTips(getString(R.string.main_tips_scan_rotate_object, angle.format(4)))
    } else {
        setMainTips(getString(R.string.main_tips_scan_add_sheet_failed))
    }
    setTopRightInfo("")

    ScanLib.rewindScan()

    runOnUiThread {
        cameraFragment?.toggleFlash(true)
        cameraFragment?.changeExposureCorrectionValue(0.0f)
    }

    val numOfSheets = ScanLib.getNumOfSheets()
    // The first sheet adds no angle; each later one adds scanRotateAngle, so with 45 the third
    // sheet gives 90. A failed Add adds none.
    if (isSheetAdded && (numOfSheets != 0) && (numOfSheets != 1)) {
        totalAngle += Constants.scanRotateAngle.toInt()
    }
    setTopLeftInfo("${numOfSheets}/${totalAngle}")
    // With scanRotateAngle 45, a totalAngle of 270 gives 315, below 360, so stage 3; 315 gives
    // 360, so stage 10. No sheets gives 2.
    changeScanStage(
        if (numOfSheets == 0) 2
        else if (totalAngle + Constants.scanRotateAngle.toInt() < 360) 3
        else 10
    )
    if (totalAngle + Constants.scanRotateAngle.toInt() >= 360) {
        setMainTips(getString(R.string.main_tips_scan_complete))
    }
}
