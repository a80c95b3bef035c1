/*
 * Saves the model; on success, deletes the scan data, clears sheets, shows success and refreshes
 * the recent menus on the UI thread. Either way it stops the progress bar and re-enables the
 * camera.
 */
package com.evnolin.mobilescan

suspend fun MainActivity.saveModelAndUpdateMenus() {
    if (saveModel()) {
        deleteFile("scan", "scan.dat")

        ScanLib.removeAllSheets()

        changeModelStage(13)

        setMainTips(getString(R.string.main_tips_save_model_success, expandModelName()))

        getRecentList()?.let {
            runOnUiThread {
                extendRecentMenus(it.size)
                setRecentMenus(it)

                focusRecentMenus()
            }
        }
    } else {
        setMainTips(getString(R.string.main_tips_save_model_failed))
    }
    enableProgressBar(false)
    enableProgressBarIndeterminate(false)
    ScanLib.enableCamera(true)
}
