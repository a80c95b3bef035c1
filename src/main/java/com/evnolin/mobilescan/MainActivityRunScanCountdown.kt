/*
 * Counts down 2, 1 a second apart, then hides the center text and enters stage 5.
 */
package com.evnolin.mobilescan

import kotlinx.coroutines.delay

suspend fun MainActivity.runScanCountdown() {
    delay(1000)
    setCenterInfo("2")

    delay(1000)
    setCenterInfo("1")

    delay(1000)
    setCenterInfo("")
    enableCenterInfo(false)
    changeScanStage(5)
}
