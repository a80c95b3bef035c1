/*
 * Checks ImageHelper's YUV_420_888 copy on a 4x2 image built in memory, whose Y rows are padded
 * from 4 to 6 bytes and chroma rows to 4. PaddedImage provides planar chroma with pixel stride 1,
 * or interleaved chroma with pixel stride 2. For planar chroma, convertToYUVPlane returns 1 and
 * writes Y, then U, then V. For interleaved chroma it returns 0, and convertToNV21 then writes Y
 * followed by V,U pairs.
 */
package com.evnolin.mobilescan.utils

import android.media.Image
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer

class ImageHelperTest {

    /** A 4x2 YUV_420_888 image whose rows are padded to their row strides. */
    private class PaddedImage(private val chromaPixelStride: Int) : Image() {
        private fun plane(bytes: List<Int>, rowStride: Int, pixelStride: Int) = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer =
                ByteBuffer.wrap(ByteArray(bytes.size) { bytes[it].toByte() })
        }

        /**
         * Y holds two rows of 4 values, each followed by 2 padding zeros; each chroma plane holds
         * one row of 2 samples.
         */
        private val planes = arrayOf(
            plane(listOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0), 6, 1),
            if (chromaPixelStride == 1) plane(listOf(10, 11, 0, 0), 4, 1)
            else plane(listOf(10, 0, 11, 0), 4, 2),
            if (chromaPixelStride == 1) plane(listOf(20, 21, 0, 0), 4, 1)
            else plane(listOf(20, 0, 21, 0), 4, 2),
        )

        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = 4
        override fun getHeight() = 2
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun planarChromaIsCopiedAsI420AndInterleavedChromaAsNV21() {
        val planar = ByteArray(12)
        assertEquals(1, ImageHelper.convertToYUVPlane(PaddedImage(1), planar, 1))
        // The 8 Y bytes lose their padding, then come U 10,11 and V 20,21, which gives 12 bytes,
        // or 4*2*3/2.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21), planar)

        val interleaved = ByteArray(12)
        assertEquals(0, ImageHelper.convertToYUVPlane(PaddedImage(2), interleaved, 1))
        ImageHelper.convertToNV21(PaddedImage(2), interleaved, 1)
        // V comes before U in each pair, giving 20,10 then 21,11.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11), interleaved)
    }
}
