/*
 * An OpenGL ES 3 surface view whose renderer hands surface events to ScanLib. It calls init on
 * creation, resize on change and render on each frame. It draws only when requested and keeps its
 * GL context across pause. assetManager must be set before the surface is created, or ScanLib.init
 * is skipped. onMeasure sizes the view to the ratio from setAspectRatio, measured from the shorter
 * available side.
 */
package com.evnolin.mobilescan.graphic

import android.content.Context
import android.content.res.AssetManager
import android.graphics.PixelFormat
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.View
import com.evnolin.mobilescan.ScanLib
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A simple GLSurfaceView sub-class.
 */
class GraphicalView : GLSurfaceView {
    var assetManager : AssetManager? = null
    private var renderer: GraphicalRenderer? = null
    private var ratioWidth = 0
    private var ratioHeight = 0

    constructor(context: Context?): super(context) {
        holder.setFormat(PixelFormat.RGBA_8888)
        // The config chooser and client version must be set before setRenderer, which
        // GLSurfaceView requires.
        setEGLConfigChooser(8, 8, 8, 8, 24, 0)
        setEGLContextClientVersion(3)
        renderer = GraphicalRenderer()
        setRenderer(renderer)
        // Frames are drawn only on requestRender or surface changes, not continuously.
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        preserveEGLContextOnPause = true
    }

    /**
     * Zero is allowed and means no fixed ratio, as onMeasure checks.
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The longer side is always treated as the width. For example, a 1080x1920 spec with a
        // 960:720 ratio measures 1080*960/720 = 1440 wide by 1080 high, which can exceed the given
        // width.
        val specWidth = Math.max(width, height)
        val specHeight = Math.min(width, height)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(specWidth, specHeight)
        } else {
            setMeasuredDimension(specHeight * ratioWidth / ratioHeight, specHeight)
        }
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private inner class GraphicalRenderer : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            GLES30.glClearColor(0.4f, 0.6f, 0.4f, 1f)
            val assetManager = this@GraphicalView.assetManager
            if (assetManager != null) {
                // Runs on the GL thread and always initialises ScanLib at 960x720, whatever the
                // surface size.
                ScanLib.init(assetManager, getStoragePath(), 960, 720)
            }
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            GLES30.glViewport(0, 0, width, height)
            ScanLib.resize(width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            ScanLib.render()
        }

        private fun getStoragePath() : String {
            // Falls back to an empty string when no external files directory is available.
            return (context.getExternalFilesDir(null)?.absolutePath) ?: ""
        }

        fun loadScanDemo(filePath: String) {
            try {
                // filePath is appended directly to the storage path, so it must begin with a
                // separator. The whole file is read into memory, and on an IOException the error
                // is logged and nothing is passed to ScanLib.
                val scanFile = File(getStoragePath() + filePath)
                val fileBytes = ByteArray(scanFile.length().toInt())
                DataInputStream(FileInputStream(scanFile)).use { inputStream ->
                    inputStream.readFully(fileBytes)
                }
                ScanLib.loadScanDemo(fileBytes)
            } catch (e: IOException) {
                Log.e(TAG, "loadScanDemo()", e)
            }
        }
    }

    companion object {
        private const val TAG = "GraphicalView"
    }
}
