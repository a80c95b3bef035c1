/*
 * Tests the camera fragment under Robolectric. It covers the permission error dialog, how flash,
 * exposure and AE lock change the preview request, the photo capture sequence, a refused open, and
 * the choice of the main logical back camera and its preview size. Two shadows replace platform
 * classes: ShadowCaptureSession keeps every capture in one static list until a test completes them
 * all with a chosen result, and ShadowCameraInUse makes each open throw. addCamera registers
 * characteristics with the shadow camera manager, and findMainCameraPair and
 * getDualCameraPreviewSize then query them.
 */
package com.evnolin.mobilescan.camera

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.util.Size
import androidx.fragment.app.DialogFragment
import com.evnolin.mobilescan.AppTest
import com.evnolin.mobilescan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Config
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

class CameraTest : AppTest() {

    @Test
    fun aDeniedPermissionShowsTheErrorDialog() {
        launch()
        // Launching asks only for the camera permission; the test answers that request as denied
        // by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // The dialog is looked up by its tag in the fragment's child fragment manager, and the
        // test waits until the fragment has added it.
        waitUntil { activity.cameraFragment!!.childFragmentManager
            .findFragmentByTag("cameraPermissionError") != null }
        val dialog = (activity.cameraFragment!!.childFragmentManager
            .findFragmentByTag("cameraPermissionError") as DialogFragment).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.camera_permission_error), shadowOf(dialog).message)
    }

    @Test
    fun thePreviewOpensAndTheControlsTakeEffectUntilAPhotoIsTaken() {
        addBackCamera()
        launch()
        // The preview is running once previewRequest is set; every later check reads that request
        // again.
        waitUntil { cameraField<CaptureRequest?>("previewRequest") != null }
        val fragment = activity.cameraFragment!!
        fun preview() = cameraField<CaptureRequest>("previewRequest")

        // Turning the flash on puts torch mode into the preview request.
        assertTrue(fragment.toggleFlash(true))
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, preview().get(CaptureRequest.FLASH_MODE))
        // Clamped to -2 EV, which is index -12 with a step of 1/6.
        assertTrue(fragment.changeExposureCorrectionValue(-5f))
        assertEquals(-12, preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        // Each click on the AE lock item flips CONTROL_AE_LOCK in the preview request.
        click(R.id.menu_ae_lock)
        assertEquals(true, preview().get(CaptureRequest.CONTROL_AE_LOCK))
        click(R.id.menu_ae_lock)
        assertEquals(false, preview().get(CaptureRequest.CONTROL_AE_LOCK))

        click(R.id.menu_photo)
        // Once a photo is requested, exposure changes are refused until the capture sequence ends.
        assertFalse(fragment.changeExposureCorrectionValue(0f))
        // Focus locked and exposure converged: the photo is captured, then the preview resumes.
        val locked = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .build()
        ShadowCaptureSession.completeCaptures(locked)
        // Completing the first round of captures is not enough: the photo is still pending. The
        // second round finishes it, and only then is the toast shown and exposure accepted again.
        assertFalse(fragment.changeExposureCorrectionValue(0f))
        ShadowCaptureSession.completeCaptures(locked)
        waitUntil { ShadowToast.showedToast("One picture captured") }
        assertTrue(fragment.changeExposureCorrectionValue(0f))
    }

    @Test
    @Config(shadows = [ShadowCameraInUse::class])
    fun aCameraThatIsRefusedLeavesTheOpenLockFree() {
        addBackCamera()
        launch()
        // Pausing waits for this lock.
        val lock = cameraField<Semaphore>("cameraOpenCloseLock")
        // tryAcquire succeeds only if the failed open released the lock. It is released at once so
        // that pausing can still take it.
        assertTrue(lock.tryAcquire().also { lock.release() })
    }

    /**
     * Registers a camera with the shadow manager, setting its facing, a single capability, its
     * physical IDs, its color filter, the active array width with the height fixed at 1000, and
     * any YUV_420_888 output sizes.
     */
    private fun addCamera(id: String, facing: Int, capability: Int, physicalIds: String = "",
                          colorFilter: Int = CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB,
                          sensorWidth: Int = 0, vararg yuvSizes: Size) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(capability))
            set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                physicalIds.replace(',', '\u0000').toByteArray())
            set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, colorFilter)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, sensorWidth, 1000))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().apply {
                    yuvSizes.forEach { addOutputSize(ImageFormat.YUV_420_888, it) }
                }.build())
        }
        shadowOf(cameraManager()).addCamera(id, characteristics)
    }

    @Test
    fun theMainPairIsTheWidestColorSensorAndThePreviewTheSmallestThatFits() {
        val back = CameraCharacteristics.LENS_FACING_BACK
        val logical = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
        val physical = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
        val mono = CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
        // A mono sensor goes second even when it is wider; a front pair is left out.
        addCamera("10", back, logical, "11,12")
        addCamera("11", back, physical, colorFilter = mono, sensorWidth = 5000)
        addCamera("12", back, physical, sensorWidth = 2000)
        addCamera("30", CameraCharacteristics.LENS_FACING_FRONT, logical, "31,32")
        addCamera("31", back, physical, sensorWidth = 8000)
        addCamera("32", back, physical, sensorWidth = 8000)
        // Pair 10 puts color sensor 12 (2000 wide) first and mono sensor 11 (5000 wide) second.
        // Front pair 30 is skipped even though its sensors are 8000 wide.
        assertEquals(DualCamera("10", "12", "11"), findMainCameraPair(cameraManager(), back))
        // Of two color sensors the wider goes first, and the widest main sensor wins.
        addCamera("20", back, logical, "21,22")
        addCamera("21", back, physical, sensorWidth = 3000)
        addCamera("22", back, physical, sensorWidth = 4000, yuvSizes = arrayOf(Size(640, 480),
            Size(1280, 720), Size(1920, 1080), Size(4000, 3000)))
        val pair = findMainCameraPair(cameraManager(), back)!!
        // Sensor 22 (4000) goes before 21 (3000) within pair 20. Because 22 is also wider than 12
        // (2000), pair 20 replaces pair 10.
        assertEquals(DualCamera("20", "22", "21"), pair)
        // The smallest preview size within both bounds, or none.
        assertEquals(Size(1280, 720),
            getDualCameraPreviewSize(cameraManager(), pair, Size(1280, 720), Size(1920, 1080)))
        // Raising the first bound to 2000x1100, past the second bound of 1920x1080, leaves no size
        // between them; 4000x3000 is still too large.
        assertNull(getDualCameraPreviewSize(cameraManager(), pair, Size(2000, 1100), Size(1920, 1080)))
    }
}

/**
 * Keeps the captures that Robolectric's capture session drops, so that a test completes them with
 * the result the camera would give.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowCaptureSession : ShadowCameraCaptureSessionImpl() {

    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?,
                         handler: Handler?): Int {
        synchronized(pending) {
            pending.add { result -> callback?.onCaptureCompleted(session, request, result) }
        }
        return 1
    }

    companion object {
        /**
         * Static, so it is shared by every session and lives beyond any single one;
         * completeCaptures empties it.
         */
        private val pending = mutableListOf<(TotalCaptureResult) -> Unit>()

        /** Completes the captures made so far with result. */
        fun completeCaptures(result: TotalCaptureResult) {
            // The list is copied and cleared under the lock, and the callbacks run outside it. A
            // callback that captures again therefore queues for the next call, not this one.
            val captures = synchronized(pending) { pending.toList().also { pending.clear() } }
            captures.forEach { it(result) }
        }
    }
}

/** A camera that another app holds: opening it is refused. */
@Implements(CameraManager::class)
class ShadowCameraInUse : ShadowCameraManager() {

    @Implementation
    override fun openCameraDeviceUserAsync(cameraId: String, callback: CameraDevice.StateCallback,
                                           executor: Executor, uid: Int, oomScoreOffset: Int,
                                           rotationOverride: Int): CameraDevice =
        throw CameraAccessException(CameraAccessException.CAMERA_IN_USE)
}
