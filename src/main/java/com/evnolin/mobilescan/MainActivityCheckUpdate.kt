/*
 * Looks up the update version and reports offline, no update or updated in the main tips, then
 * turns off both progress bar modes.
 */
package com.evnolin.mobilescan

import com.evnolin.mobilescan.utils.findUpdateVersion

suspend fun MainActivity.checkUpdate(
    server: String,
    port: Int,
    user: String,
    path: String,

    dest: String,
    baseName: String,
    version: String,
) {
    val updateVersion = findUpdateVersion("MainActivity", server, port, user, "", path, dest, baseName, version)
    // A null result shows as offline; the same version means no update, and any other is shown
    // expanded.
    if (updateVersion == null) {
        setMainTips(getString(R.string.main_tips_offline))
    } else {
        if (updateVersion == version) {
            setMainTips(getString(R.string.main_tips_no_update, updateVersion))
        } else {
            setMainTips(getString(R.string.main_tips_updated, expandVersionName(updateVersion)))
        }
    }
    // Reached on every branch, offline included.
    enableProgressBar(false)
    enableProgressBarIndeterminate(false)
}
