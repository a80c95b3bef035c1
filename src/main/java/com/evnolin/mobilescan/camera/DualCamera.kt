/*
 * Groups a logical camera id with two physical ids, compared by value.
 */
package com.evnolin.mobilescan.camera

data class DualCamera(
    val logicalId: String,
    val physicalId1: String,
    val physicalId2: String
)
