package com.evnolin.mobilescan.utils

import android.media.Image

/**
 * Copies the planes of a YUV_420_888 [Image] into one byte array, taking every step-th pixel of
 * every step-th row and honouring each plane's row and pixel strides.
 */
object ImageHelper {

    /**
     * Writes I420 (the Y plane, then U, then V) and returns 1, the U stride of the result; returns
     * 0 and writes nothing when the chroma planes are interleaved (pixel stride 2).
     */
    fun convertToYUVPlane(image: Image, data: ByteArray, step: Int): Int {
        val planes = image.planes
        // Only the U plane is checked; the V plane is taken to have the same stride.
        if (planes[1].pixelStride != 1) return 0
        // In 4:2:0 the chroma is half width and half height, so 960x720 gives 480x360.
        val chromaWidth = image.width / 2
        val chromaHeight = image.height / 2
        // With step 1 at 960x720, Y fills bytes 0 to 691199, U starts at 691200, V at 864000, and
        // the total is 1036800. data must be at least that large.
        var offset = copyPlane(planes[0], image.width, image.height, step, data, 0, 1)
        offset = copyPlane(planes[1], chromaWidth, chromaHeight, step, data, offset, 1)
        copyPlane(planes[2], chromaWidth, chromaHeight, step, data, offset, 1)
        return 1
    }

    /**
     * Writes NV21: the Y plane, then V and U interleaved.
     */
    fun convertToNV21(image: Image, data: ByteArray, step: Int) {
        val planes = image.planes
        val chromaWidth = image.width / 2
        val chromaHeight = image.height / 2
        val offset = copyPlane(planes[0], image.width, image.height, step, data, 0, 1)
        // V is written at the even slots and U at the odd ones, giving VUVU. The return values are
        // not needed here.
        copyPlane(planes[2], chromaWidth, chromaHeight, step, data, offset, 2)
        copyPlane(planes[1], chromaWidth, chromaHeight, step, data, offset + 1, 2)
    }

    /**
     * Copies the plane's pixels into data from offset on, dataStride apart; returns the offset
     * after the last one.
     */
    private fun copyPlane(plane: Image.Plane, width: Int, height: Int, step: Int,
                          data: ByteArray, offset: Int, dataStride: Int): Int {
        val buffer = plane.buffer
        var index = offset
        // Takes ceil(height / step) rows of ceil(width / step) pixels. step must be positive, or
        // the progression throws.
        for (y in 0 until height step step) {
            val rowStart = y * plane.rowStride
            for (x in 0 until width step step) {
                // An absolute get, so the buffer position is never moved.
                data[index] = buffer.get(rowStart + x * plane.pixelStride)
                index += dataStride
            }
        }
        return index
    }
}
