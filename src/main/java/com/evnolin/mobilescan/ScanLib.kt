/*
 * Exposes a native scanning library to Kotlin as one singleton whose members, apart from the
 * initializer, are all external functions with bodies in the shared library loaded under the name
 * "scan". Callers pass Kotlin primitives, strings, primitive arrays and an AssetManager across
 * JNI, and results come back as primitives or arrays returned by native code. The Kotlin side
 * declares no fields, so any state kept between calls can only live in native code. Loading the
 * library in the initializer must succeed before any of these functions can run.
 */
package com.evnolin.mobilescan

import android.content.res.AssetManager

object ScanLib {

    /**
     * Runs once, on the first access to ScanLib, so the library is linked before the first
     * external call dispatches. If loading fails, the UnsatisfiedLinkError propagates from that
     * first access, and later uses of ScanLib fail with NoClassDefFoundError.
     */
    init {
        System.loadLibrary("scan")
    }

    /**
     * The AssetManager reaches native code as a jobject, and the path reaches it as a jstring,
     * next to the two frame dimensions.
     */
    external fun init(assetManager: AssetManager, storagePath: String, yuvWidth: Int, yuvHeight: Int)
    external fun rewindScan()
    external fun startManip(primPos: FloatArray, secPos: FloatArray, ptrNum: Int)
    external fun manip(primPos: FloatArray, secPos: FloatArray)
    external fun endManip()
    external fun render()
    external fun resize(width: Int, height: Int)
    external fun clickDetermine(cx: Float, cy: Float): Int
    external fun replaceYData(mode: Int)
    external fun setYReference(data: ByteArray)
    external fun clearYReference()
    external fun putYUVData(data: ByteArray, uStride: Int, width: Int, height: Int)
    external fun buildNormals(acc: FloatArray): Boolean
    external fun buildPoints(data: FloatArray): IntArray
    external fun setScanReference(data: ByteArray)
    external fun setScanTexture(data: ByteArray)
    external fun setCalibColor(color: FloatArray)
    external fun setBoardColor(color: FloatArray, isLeft: Boolean)
    external fun setSheetColor(color: FloatArray)
    external fun setSheetBlend(blend: FloatArray)
    external fun modelFromStl(data: ByteArray): Boolean
    external fun modelToStl(): ByteArray
    external fun modelFromObj(data: ByteArray): Boolean
    external fun modelToObj(): ByteArray
    external fun removeModel()
    external fun archiveModel(): ByteArray
    external fun unarchiveModel(data: ByteArray): Boolean
    external fun archiveSheets(): ByteArray
    external fun unarchiveSheets(data: ByteArray): Boolean
    external fun compressSheets(): ByteArray
    external fun addScanSheet(): Boolean
    external fun popScanSheet()
    external fun removeAllSheets()
    external fun fitZoom()
    external fun alignLastSheet(sampleDst2: Float, ppDist2: Float, ppCosNor: Float, threshold: Float): Float
    external fun enableYUV(enable: Boolean)
    external fun setYUVAlpha(alpha: Float)
    external fun enableScan(enable: Boolean)
    external fun enableShowScan(enable: Boolean)
    external fun enableBoards(enable: Boolean)
    external fun enableShowModel(enable: Boolean)
    external fun enableShowSheets(enable: Boolean)
    external fun setRotateAngle(angle: Float)
    external fun rotateAllSheets(angle: Float)
    external fun saveRGBData(data: IntArray, width: Int, height: Int)
    external fun setCutPlaneHeight(height: Int)
    external fun getCutPlaneHeight(): Float
    external fun setPointSize(pointSize: Float)
    external fun getImageU8(): ByteArray
    external fun getImageU8C3(): ByteArray
    external fun getAccumulators(): FloatArray
    external fun getMatrixAccumulators(): FloatArray
    external fun getPointAccumulators(): FloatArray
    external fun findTags(data: ByteArray): Int
    external fun getBoardObjPos(): FloatArray
    external fun getBoardImgPos(): FloatArray
    external fun getBeans(): FloatArray
    external fun getNumOfSheets(): Int
    external fun enableCamera(enable: Boolean)
    external fun getCalibImages(): ByteArray
    external fun getCalibCorners(): ByteArray
    external fun matchBoard(dist: Float, isLeft: Boolean): Float
    external fun locateBoards(objPos: FloatArray, imgPos: FloatArray, image: ByteArray): IntArray
    external fun getNumOfCalib(): Int
    external fun getCalibIndex(): Int
    external fun setCalibIndex(index: Int)
    external fun acceptCalibCorners(data: ByteArray)
    external fun clearCalibCorners()
    external fun matchCalib(dist: Float): Float
    external fun setCameraIntrinsic2(data: ByteArray): Boolean
    external fun setTagFamilyCode(code: Int)
    external fun extractBeans(data: ByteArray): Int
    external fun loadScanDemo(data: ByteArray)
}
