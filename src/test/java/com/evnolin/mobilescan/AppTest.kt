package com.evnolin.mobilescan

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.ImageReader
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.View
import android.widget.TextView
import com.evnolin.mobilescan.utils.Constants
import com.evnolin.mobilescan.utils.format
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Starts MainActivity as the launcher does, with the native stand-in emptied, the update server
 * pointed at a free port of this machine (nothing listens there unless a test starts the FTP
 * server), and helpers that drive the camera and wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Holds the FTP server root; it is deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private var controller: ActivityController<MainActivity>? = null
    private var ftpServer: org.apache.ftpserver.FtpServer? = null

    val activity: MainActivity
        get() = controller!!.get()

    @Before
    fun resetApp() {
        // ScanLib state outlives the activity, so each test starts with no scan, sheets, model or
        // calibration corners.
        ScanLib.rewindScan()
        ScanLib.removeAllSheets()
        ScanLib.removeModel()
        ScanLib.clearCalibCorners()
        // Port 0 picks a port that is free at this moment. It is closed at once, so connecting to
        // it fails fast until startFtpServer listens there.
        Constants.updatePort = ServerSocket(0).use { it.localPort }
    }

    @After
    fun stopApp() {
        // Ends the lifecycle so the fragments and camera are released before the next test.
        controller?.pause()?.stop()?.destroy()
        ftpServer?.stop()
    }

    /** Starts MainActivity and waits until its update check has ended. */
    fun launch(): MainActivity {
        // setup() runs create, start and resume, as a launch from the launcher does.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { !shown(R.id.progress_bar) }
        return activity
    }

    /** An FTP server on localhost serving root, where the anonymous user may write. */
    fun startFtpServer(): File {
        val root = folder.newFolder("ftp")
        // updatePath starts with "/", but File(parent, child) still resolves it under root.
        File(root, Constants.updatePath).mkdirs()
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = Constants.updatePort
        }.createListener())
        // The user name matches Constants.updateUser. Its home is root, so the app's /update path
        // lands in the returned folder.
        factory.userManager.save(BaseUser().apply {
            name = "anonymous"
            homeDirectory = root.absolutePath
            // Lets the calibration upload store its file.
            authorities = listOf(WritePermission())
        })
        ftpServer = factory.createServer().apply { start() }
        return File(root, Constants.updatePath)
    }

    /** A back camera giving YUV 960x720 and JPEG, with a flash and AE compensation -2..2 EV. */
    fun addBackCamera(id: String = "0") {
        // A range of -12 to 12 at a step of 1/6 gives -2 to 2 EV.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(960, 720))
                    .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1920, 1440))
                    .build())
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        }
        shadowOf(cameraManager()).addCamera(id, characteristics)
        // Without the camera permission the fragment cannot open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    fun cameraManager(): CameraManager =
        RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!

    /** A private field of the running CameraFragment. */
    fun <T> cameraField(name: String): T =
        ReflectionHelpers.getField(activity.cameraFragment!!, name)

    /**
     * Posts a 960x720 frame to the preview reader: marks bytes of 255, then bright bytes of 200,
     * the rest dark.
     */
    fun postFrame(marks: Int, bright: Int = 0) {
        // For example, postFrame(16, 100) makes bytes 0 to 15 equal 255, bytes 16 to 115 equal
        // 200, and the rest 0.
        ShadowFrameImage.luma = ByteArray(960 * 720) {
            when {
                it < marks -> 255.toByte()
                it < marks + bright -> 200.toByte()
                else -> 0
            }
        }
        // Posting a canvas to the reader's surface makes Robolectric deliver an image whose planes
        // ShadowFrameImage builds.
        val surface = cameraField<ImageReader>("previewReader").surface
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
    }

    fun text(id: Int): String = activity.requireViewById<TextView>(id).text.toString()

    fun shown(id: Int): Boolean = activity.requireViewById<View>(id).visibility == View.VISIBLE

    fun click(id: Int) {
        activity.requireViewById<View>(id).performClick()
    }

    fun tips() = text(R.id.main_tips)

    fun tips(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Clicks Save in stage 10 and waits until scan/scan.dat holds the sheets. */
    fun saveSheets(): File {
        // Taken before the click, to compare with what the app writes.
        val sheets = ScanLib.archiveSheets()
        click(R.id.menu_save)
        val scanFile = File(activity.getExternalFilesDir(null), "scan/scan.dat")
        waitUntil { scanFile.exists() && scanFile.readBytes().contentEquals(sheets) }
        return scanFile
    }

    /** In stage 9, frames of bright pixels until the scan's points are built, then Add. */
    fun scanAndAddSheet() {
        // The tips text expected once 100 bright bytes have built the points.
        val built = tips(R.string.main_tips_scan_build_points_info, 100.format(3), 0.format(3),
            0.format(3), 0f.format(2), 0f.format(2), 0f.format(2))
        postFramesUntil(0, bright = 100) { tips() == built }
        click(R.id.menu_add)
        waitUntil { activity.stage != 9 }
    }

    /**
     * Runs the main looper, its clock going on, until condition holds while the app's threads
     * work, then once more for what they posted before it held.
     */
    fun waitUntil(condition: () -> Boolean) {
        // Measured in wall-clock time, because the app's worker threads run in real time.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Moves the looper clock 10 ms forward so that delayed posts run. The sleep below
            // gives the worker threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) {
                // Runs the UI updates that were posted before the condition held.
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** Posts frames until the scan or calibration moves on, as a camera keeps sending them. */
    fun postFramesUntil(marks: Int, bright: Int = 0, condition: () -> Boolean) = waitUntil {
        // Posts a frame only while the condition is false, so no frame follows its success.
        condition().also { if (!it) postFrame(marks, bright) }
    }

    companion object {
        /**
         * Enough marks for a calibration image to be taken; 4 are too few.
         */
        const val MARKS = 16

        /** The camera's internal format of JPEG. */
        private const val HAL_PIXEL_FORMAT_BLOB = 0x21
    }
}

/**
 * Gives the preview images of Robolectric's ImageReader planes: the test's luma and neutral
 * chroma, as I420.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowFrameImage : ShadowImageReader.ShadowSurfaceImage() {

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val image = ReflectionHelpers.getField<Any>(this, "surfaceImage")
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        // Called as (image, row stride, pixel stride, buffer).
        val constructor = planeClass.declaredConstructors.single { it.parameterCount == 4 }
            .apply { isAccessible = true }
        // 128 is neutral chroma. A quarter of the luma size, so 960x720 gives 172800 bytes.
        val chroma = ByteArray(width * height / 4) { 128.toByte() }
        // V gets its own copy so the two chroma planes never share a buffer.
        val planes = listOf(luma to width, chroma to width / 2, chroma.copyOf() to width / 2)
        val array = java.lang.reflect.Array.newInstance(planeClass, planes.size)
        planes.forEachIndexed { i, (bytes, rowStride) ->
            java.lang.reflect.Array.set(array, i,
                constructor.newInstance(image, rowStride, 1, ByteBuffer.wrap(bytes)))
        }
        return array
    }

    companion object {
        /**
         * Written by the test thread and read when planes are built.
         */
        @Volatile
        var luma = ByteArray(0)
    }
}
