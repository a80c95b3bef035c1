package com.evnolin.mobilescan.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

/* ---------------------------------------------------
 * Logical Multi-camera APIs
 * --------------------------------------------------- */

private const val TAG = "DualCameraUtils"

/**
 * 논리적인 2개의 카메라 조합을 찾는다. (각 카메라는 논리적 카메라의 물리적 서브 카메라.)
 *
 * @param facing optional [LENS_FACING] filter. pass null to find cameras facing any direction.
 * @return array of [DualCamera]s. empty if not found.
 */
fun findDualCameras(
        manager: CameraManager,
        facing: Int? = null
): Array<DualCamera> {

    val dualCameras = ArrayList<DualCamera>()
    // Below API 28 the logical multi-camera APIs are unavailable, so the result is an empty array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

        // 주어진 카메라 조건이 있다면, 거기서 Logical Multi-camera capabilities 가 있는 모든 카메라 찾기
        val cameraIds = (manager.cameraIdList.map {
            Pair(manager.getCameraCharacteristics(it), it)
        }).filter { facing == null || it.first.get(LENS_FACING) == facing }
                .filter {
                    it.first.get(REQUEST_AVAILABLE_CAPABILITIES)!!
                            .contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                }

        // 여기서 각 id 는 logical multi-camera. 이들이 갖고 있는 physical camera id pair 를 찾는다.
        for ((characteristics, logicalId) in cameraIds) {
            val physicalCameraIds = characteristics.physicalCameraIds.toTypedArray()
            for (i in physicalCameraIds.indices) {
                for (j in i + 1 until physicalCameraIds.size) {
                    // Each unordered pair is added once, with i < j. For example, three physical
                    // ids a, b, c give (a,b), (a,c), (b,c). Fewer than two ids add nothing.
                    dualCameras.add(DualCamera(logicalId, physicalCameraIds[i], physicalCameraIds[j]))
                }
            }
        }
    }
    return dualCameras.toTypedArray()
}

/**
 * 화각이 긴 카메라/짧은 카메라 조합을 찾는다.
 *
 * @param facing optional [LENS_FACING] filter. pass null to find cameras facing any direction.
 * @return a [DualCamera] or null if not found.
 */
fun findShortLongCameraPair(
        manager: CameraManager,
        facing: Int? = null
): DualCamera? {

    // 사용 가능한 카메라 쌍
    val cameras = findDualCameras(manager, facing)

    // 카메라별 화각의 차(최대값 - 최소값) 구하기
    val aovDiffs = ArrayList<Pair<DualCamera, Float>>()
    for (camera in cameras) {
        val cameraCharacteristics1 = manager.getCameraCharacteristics(camera.physicalId1)
        val cameraCharacteristics2 = manager.getCameraCharacteristics(camera.physicalId2)

        // A missing focal length list falls back to a single 0, so the maxOrNull/minOrNull calls
        // below do not throw on a missing key.
        val focalLengths1 = cameraCharacteristics1.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: floatArrayOf(0f)
        val focalLengths2 = cameraCharacteristics2.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: floatArrayOf(0f)

        // 초점거리로 최대 화각 구하는 공식
        val maxAov1 = focalLengths2.maxOrNull()!! - focalLengths1.minOrNull()!!
        val maxAov2 = focalLengths1.maxOrNull()!! - focalLengths2.minOrNull()!!

        // camera1 의 화각이 작고 camera2 의 화각이 크다고 가정하고 그대로 씁니다.
        // camera1 의 화각이 크고 camera2 의 화각이 작다면 swap 합니다.
        if (maxAov1 < maxAov2) {
            aovDiffs.add(Pair(DualCamera(camera.logicalId, camera.physicalId1, camera.physicalId2), maxAov1))
        } else {
            aovDiffs.add(Pair(DualCamera(camera.logicalId, camera.physicalId2, camera.physicalId1), maxAov2))
        }
    }
    // Ascending sort then reversed puts the smallest value last, so lastOrNull returns the pair
    // with the smallest stored value; an empty list gives null.
    return aovDiffs.sortedBy { it.second }.reversed().lastOrNull()?.first // 화각의 차가 큰 순서대로 sort
}

/**
 * 가장 해상도가 높은 카메라 조합을 찾는다.
 *
 * @param facing optional [LENS_FACING] filter. pass null to find cameras facing any direction.
 * @return a [DualCamera] or null if not found.
 */
fun findMainCameraPair(
        manager: CameraManager,
        facing: Int? = null
): DualCamera? {

    // 사용 가능한 카메라 쌍
    val cameras = findDualCameras(manager, facing)

    // 카메라별 해상도 구하기
    val mainCameraPriority = ArrayList<Pair<DualCamera, Size>>()
    for (camera in cameras) {
        val cameraCharacteristics1 = manager.getCameraCharacteristics(camera.physicalId1)
        val cameraCharacteristics2 = manager.getCameraCharacteristics(camera.physicalId2)

        val filterArrangement1 = cameraCharacteristics1.get(SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
        val filterArrangement2 = cameraCharacteristics2.get(SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)

        val filterArrangements = listOf(
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGB
        )

        // camera1 의 해상도가 높고 camera2 의 해상도가 낮다고 가정하고 그대로 씁니다.
        // camera1 의 해상도가 낮고 camera2 의 해상도가 높다면 swap 합니다.
        val sensorSize1 = cameraCharacteristics1.get(SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.run { Size(width(), height()) } ?: Size(0, 0)
        // A missing active array size becomes 0x0, so that camera loses every width comparison.
        val sensorSize2 = cameraCharacteristics2.get(SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.run { Size(width(), height()) } ?: Size(0, 0)

        // A missing arrangement, or any value outside the Bayer and RGB list, counts as not color.
        val isColor1 = filterArrangement1 != null && filterArrangements.contains(filterArrangement1)
        val isColor2 = filterArrangement2 != null && filterArrangements.contains(filterArrangement2)

        // 컬러 센서를 우선하고, 둘 다 컬러 센서이면 해상도가 큰 쪽을 고른다.
        if (isColor1 && isColor2) {
            // On equal widths the original order is kept.
            if (sensorSize1.width >= sensorSize2.width)
                mainCameraPriority.add(Pair(camera, sensorSize1))
            else
                mainCameraPriority.add(Pair(DualCamera(camera.logicalId, camera.physicalId2, camera.physicalId1), sensorSize2))
        } else if (!isColor1 && isColor2) {
            mainCameraPriority.add(Pair(DualCamera(camera.logicalId, camera.physicalId2, camera.physicalId1), sensorSize2))
        } else {
            // This covers both the color-only-on-camera1 case and the neither-is-color case; the
            // order is left unchanged.
            mainCameraPriority.add(Pair(camera, sensorSize1))
        }
    }
    // Only width is compared. On a tie, maxByOrNull keeps the earliest pair.
    return mainCameraPriority.maxByOrNull { it.second.width }?.first // 카메라 해상도가 가장 큰 것
}

/**
 * Open a logical multi-camera
 *
 * @param callback receive a CameraDevice handle when async operation is complete
 */
fun openDualCamera(
        cameraManager: CameraManager,
        dualCamera: DualCamera,
        executor: Executor = AsyncTask.SERIAL_EXECUTOR,
        callback: (CameraDevice) -> Unit
) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cameraManager.openCamera(dualCamera.logicalId, executor, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    callback(camera)
                }
                // An error is handled like a disconnect: the device is closed and the callback is
                // never called.
                override fun onError(camera: CameraDevice, error: Int) = onDisconnected(camera)
                override fun onDisconnected(camera: CameraDevice) = camera.close()
            })
        }
    } catch (ex: SecurityException) {
        // When camera permission is missing, only a log entry is written and the callback is never
        // called.
        Log.e(TAG, "openDualCamera()", ex)
    }
}

fun createDualCameraSession(
        cameraManager: CameraManager,
        dualCamera: DualCamera,
        targets: Triple<List<Surface>?, List<Surface>?, List<Surface>?>,
        executor: Executor = AsyncTask.SERIAL_EXECUTOR,
        callback: (CameraCaptureSession) -> Unit
) {
    // Below API 28 this returns without opening anything or invoking the callback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

    // Get a list of surfaces we're outputting to
    val surfacesGeneral = targets.first?.map {
        OutputConfiguration(it)
    }

    val surfacesCamera1 = targets.second?.map {
        OutputConfiguration(it).apply {
            setPhysicalCameraId(dualCamera.physicalId1)
        }
    }

    val surfacesCamera2 = targets.third?.map {
        OutputConfiguration(it).apply {
            setPhysicalCameraId(dualCamera.physicalId2)
        }
    }

    // Null lists are skipped. The order is general outputs, then physicalId1 outputs, then
    // physicalId2 outputs.
    val surfaces = listOf(surfacesGeneral, surfacesCamera1, surfacesCamera2).filterNotNull().flatten()

    // Prepare a new CameraCaptureSession
    val sessionConfiguration = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            surfaces,
            executor,
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) = callback(session)
                // On failure the device is closed and the callback is not invoked.
                override fun onConfigureFailed(session: CameraCaptureSession) = session.device.close()
            })

    // The configuration is built first and applied once the device opens on the same executor.
    openDualCamera(cameraManager, dualCamera, executor) {
        it.createCaptureSession(sessionConfiguration)
    }
}

/**
 * UI 에 뷰를 형성하기 위해 최적화된 카메라 프리뷰 사이즈를 찾는다.
 *
 * [size] 보다 크지만 가장 작은것을 선택하고, 이때 [maxSize] 보다는 작아야합니다.
 */
fun getDualCameraPreviewSize(
        manager: CameraManager,
        dualCamera: DualCamera,
        size: Size,
        maxSize: Size
) : Size? {

    // 멀티 카메라 중 하나 골라서 거기서 프리뷰 사이즈 고르기.
    val characteristics = manager.getCameraCharacteristics(dualCamera.physicalId1)
    // Sizes come from physicalId1 only. A missing map gives null.
    val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP] ?: return null

    val previewSizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return null
    // Both bounds are inclusive, and the smallest area wins. For example, with size 1280x720 and
    // maxSize 1920x1080, the list {640x480, 1280x720, 1920x1080, 4000x3000} yields 1280x720. If
    // nothing fits, the result is null.
    return previewSizes
            .filter { it.width >= size.width && it.height >= size.height }
            .filter { it.width <= maxSize.width && it.height <= maxSize.height }
            .minByOrNull { it.width * it.height }
}

/**
 * 사진촬영용 카메라 사이즈를 찾는다.
 *
 * 가급적 큰 이미지를 사용하도록 한다.
 * 최대 크기의 절반보다 큰 것들 중 가장 작은것을 선택한다.
 */
fun getDualCameraPhotoSize(
        manager: CameraManager,
        dualCamera: DualCamera
) : Size? {

    // 멀티 카메라 중 하나 골라서 거기서 사이즈 결정하기.
    val characteristics = manager.getCameraCharacteristics(dualCamera.physicalId1)
    val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP] ?: return null

    val outputSizes = map.getOutputSizes(ImageFormat.JPEG) ?: return null
    // Integer halves set the threshold. For example, largest 4000x3000 needs at least 2000x1500,
    // so from {4000x3000, 3000x2000, 1920x1080} the result is 3000x2000.
    val largest = outputSizes.maxByOrNull { it.width * it.height } ?: Size(0, 0)
    return outputSizes
            .filter { it.width >= largest.width / 2 && it.height >= largest.height / 2 }
            .minByOrNull { it.width * it.height }
}


/**
 * 카메라 플래시 기능
 */
fun getDualCameraFlashSupport(
    manager: CameraManager,
    dualCamera: DualCamera
) : Boolean {

    // 멀티 카메라 중 하나 골라서 거기서 지원여부 구하기
    val characteristics = manager.getCameraCharacteristics(dualCamera.physicalId1)
    // A missing key is treated as no flash.
    return characteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] ?: false
}

/**
 * 카메라 노출값
 */
fun getDualCameraExposureValue(
    manager: CameraManager,
    dualCamera: DualCamera
) : Triple<Float, Float, Float>  {

    // 멀티 카메라 중 하나 골라서 거기서 노출 관련 값 구하기
    val characteristics = manager.getCameraCharacteristics(dualCamera.physicalId1)

    val aecRange: Range<Int>? = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
    val aecStep: Rational? = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)

    val step = aecStep?.toFloat() ?: 0f
    // Index bounds are converted to EV. For example, range -12..12 with step 1/6 gives -2.0..2.0.
    // A missing range or a zero step yields all zeros.
    val lower = if (aecRange != null && step != 0f) aecRange.lower.toFloat() * step else 0f
    val upper = if (aecRange != null && step != 0f) aecRange.upper.toFloat() * step else 0f

    return Triple(step, lower, upper)
}
