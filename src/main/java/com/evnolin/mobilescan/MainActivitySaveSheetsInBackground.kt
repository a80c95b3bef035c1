/*
 * Runs saveSheets from a coroutine, with no other work.
 */
package com.evnolin.mobilescan

suspend fun MainActivity.saveSheetsInBackground() {
    saveSheets()
}
