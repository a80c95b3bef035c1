package com.evnolin.mobilescan.utils

/**
 * Thresholds of the scan and calibration flows, each [normal, easy], and the settings of the
 * update and calibration server.
 */
object Constants {
    /** The object turns by this angle between sheets, so a full turn is 8 sheets. */
    const val scanRotateAngle = 45f

    /**
     * When set, presumably selects the easy entry of each pair below; the arrays hold [normal,
     * easy].
     */
    var calibEasy = false
    var scanEasy = false

    val CALIB_NUM_TAG_FOUND = intArrayOf(12, 6)
    val SCAN_NUM_TAG_FOUND = intArrayOf(8, 4)
    val LOCATE_NUM_TAG_FOUND = intArrayOf(4, 2)

    val CALIB_MATCH_DIST = floatArrayOf(2f, 4f)
    val SCAN_MATCH_DIST = floatArrayOf(2f, 4f)

    /**
     * RGBA, each channel from 0 to 1.
     */
    val MATCH_COLOR_RED = floatArrayOf(1f, 0f, 0f, 1f)
    val MATCH_COLOR_GREEN = floatArrayOf(0f, 1f, 0f, 1f)

    /** The FTP server of the update check and the calibration upload. */
    var updateServer = "localhost"
    /**
     * A var so that the tests can point the update check at a free local port.
     */
    var updatePort = 21
    var updateUser = "anonymous"
    var updatePath = "/update"
    var updateBaseName = "mobilescan"
}
