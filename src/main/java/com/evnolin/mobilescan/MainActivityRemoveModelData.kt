/*
 * Saves the model, clears its name, then removes it from ScanLib.
 */
package com.evnolin.mobilescan

suspend fun MainActivity.removeModelData() {
    saveModel()

    modelName = ""

    ScanLib.removeModel()
}
