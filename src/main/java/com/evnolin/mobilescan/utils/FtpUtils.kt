package com.evnolin.mobilescan.utils

import android.util.Log
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import java.io.File
import java.io.IOException

/**
 * Looks on the FTP server for the newest `<baseName>-<version>.apk` under path. When it is newer
 * than version, downloads it into dest and returns its version; else returns version. Null, logged
 * under tag, when the server cannot be reached or the login, listing or download fails.
 */
fun findUpdateVersion(
    tag: String,
    server: String,
    port: Int,
    user: String,
    password: String,
    path: String,
    dest: String,
    baseName: String,
    version: String,
): String? = withFtp(tag, server, port, user, password) { ftp ->
    val prefix = "$baseName-"
    // A null list means the listing failed. Throwing lets withFtp log it and return null.
    val names = ftp.listNames(path) ?: throw IOException("Listing $path failed: ${ftp.replyString}")
    // A server may return names with their path, so only the last segment is matched.
    val newest = names.map { it.substringAfterLast('/') }
        .filter { it.startsWith(prefix) && it.endsWith(".apk") }
        .map { it.removePrefix(prefix).removeSuffix(".apk") }
        .maxWithOrNull(::compareVersions)
    // An equal or older version on the server returns the given version and downloads nothing.
    if (newest == null || compareVersions(newest, version) <= 0) {
        version
    } else {
        val fileName = "$prefix$newest.apk"
        val file = File(dest, fileName)
        val downloaded = file.outputStream().use { ftp.retrieveFile("$path/$fileName", it) }
        // Removes the partial file so that a failed download leaves nothing behind in dest.
        if (!downloaded) {
            file.delete()
            throw IOException("Downloading $fileName failed: ${ftp.replyString}")
        }
        newest
    }
}

/**
 * Stores data on the FTP server as path/name; false, logged under tag, when the server cannot be
 * reached or the login or upload fails.
 */
fun uploadFile(
    tag: String,
    server: String,
    port: Int,
    user: String,
    password: String,
    path: String,
    name: String,
    data: ByteArray,
): Boolean = withFtp(tag, server, port, user, password) { ftp ->
    ftp.storeFile("$path/$name", data.inputStream())
        || throw IOException("Uploading $name failed: ${ftp.replyString}")
} ?: false

/**
 * Compares versions by their dot-separated parts as numbers; a missing part counts as 0.
 */
private fun compareVersions(a: String, b: String): Int {
    // Examples: "1.2" equals "1.2.0"; "1.10" is newer than "1.9"; in "1.2-beta" the part "2-beta"
    // is not a number, so it counts as 0.
    val partsA = a.split('.')
    val partsB = b.split('.')
    for (i in 0 until maxOf(partsA.size, partsB.size)) {
        val partA = partsA.getOrNull(i)?.toIntOrNull() ?: 0
        val partB = partsB.getOrNull(i)?.toIntOrNull() ?: 0
        if (partA != partB) return partA.compareTo(partB)
    }
    return 0
}

/**
 * Connects and logs in for a binary, passive session, runs block and disconnects; null, logged
 * under tag, when anything of it fails.
 */
private fun <T> withFtp(
    tag: String,
    server: String,
    port: Int,
    user: String,
    password: String,
    block: (FTPClient) -> T,
): T? {
    // A new client each call; no connection is shared between calls.
    val ftp = FTPClient()
    try {
        ftp.connect(server, port)
        // login reports failure by returning false, so it is turned into an IOException for the
        // handler below.
        if (!ftp.login(user, password)) throw IOException("Login as $user failed: ${ftp.replyString}")
        // Passive mode has the client open the data connections. The binary type keeps APK and
        // image bytes from ASCII line-ending conversion.
        ftp.enterLocalPassiveMode()
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        return block(ftp)
    } catch (e: IOException) {
        Log.e(tag, "FTP $server:$port", e)
        return null
    } finally {
        // A failed disconnect is only logged; it does not change the value already returned.
        if (ftp.isConnected) {
            try {
                ftp.disconnect()
            } catch (e: IOException) {
                Log.e(tag, "FTP disconnect", e)
            }
        }
    }
}
