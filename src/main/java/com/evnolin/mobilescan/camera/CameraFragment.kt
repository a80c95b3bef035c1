/*
 * Runs the back camera through Camera2 and feeds its frames through a chain of worker threads into
 * ScanLib for the calibration and scan flows of MainActivity. onResume starts the worker threads,
 * then the handler thread that receives every camera callback, then opens a logical dual camera if
 * one is found or else a single back camera; onPause undoes these steps in reverse order. Each
 * preview frame goes from previewReader to PreviewSaver, then to imageQueue, processScan or
 * processCalib, beanQueue and accQueue, each queue drained by its own thread. Still photos go
 * through a small state machine in captureCallback (focus lock, optional precapture, capture,
 * unlock). The shared previewBuilder and the state field tie all capture requests together.
 */
package com.evnolin.mobilescan.camera

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Point
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.evnolin.mobilescan.MainActivity
import com.evnolin.mobilescan.R
import com.evnolin.mobilescan.ScanLib
import com.evnolin.mobilescan.utils.Constants
import com.evnolin.mobilescan.utils.ErrorDialog
import com.evnolin.mobilescan.utils.ImageHelper
import com.evnolin.mobilescan.utils.format

import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Headless fragment: attach adds it by tag with no container, so it never has a view and only
 * drives the camera and the workers.
 */
class CameraFragment : Fragment() {

	/**
	 * Lazy, so the shutter sound is loaded only when the first still photo arrives.
	 */
	private val mediaActionSound: MediaActionSound by lazy {
		MediaActionSound().also {
			it.load(MediaActionSound.SHUTTER_CLICK)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Keeps the instance across configuration changes, so attach finds the same fragment and
		// its queues and threads stay with it.
		retainInstance = true
	}

	override fun onResume() {
		super.onResume()
		// The consumers start before the camera so the queues already have readers when the first
		// frames arrive; the accumulator worker is started first because the bean worker feeds it.
		startAccWorker()
		startBeanWorker()
		startImageWorker()
		// The handler thread must exist before the camera opens, since every reader listener and
		// camera callback is registered with previewHandler.
		startPreviewThread()
		startCameraPreview()
	}

	override fun onPause() {
		// Reverse of onResume: the camera is closed first, so no frame can be posted to a handler
		// or queue that is being torn down.
		endCameraPreview()
		stopPreviewThread()
		stopImageWorker()
		stopBeanWorker()
		stopAccWorker()
		super.onPause()
	}

	private lateinit var previewSize: Size
	private lateinit var photoSize: Size

	private var sensorOrientation: Int = 0
	private var flashSupported: Boolean = false
	private var exposureCorrectionSupported: Boolean = false
	private var exposureStep: Float = 0.0f
	private var exposureCorrectionMinValue: Float = 0.0f
	private var exposureCorrectionMaxValue: Float = 0.0f
	private var exposureCorrectionValue: Float = 0.0f

	/**
	 * True from onOpened (or the dual-session callback) until closeCamera, onDisconnected or
	 * onError clears cameraDevice.
	 */
	private val isCameraOn: Boolean
		get() = (cameraDevice != null)

	private fun startCameraPreview(): Boolean {
		// Without arguments, meaning the fragment was not made by newInstance, the camera is never
		// opened.
		val args = this.arguments ?: return false
		val width = args.getInt(ARG_WIDTH)
		val height = args.getInt(ARG_HEIGHT)
		// The single-camera path runs only when the dual path returns false, which happens on API
		// levels below 28 or when no main camera pair is found.
		return openDualCamera(width, height) || openCamera(width, height)
	}

	private fun endCameraPreview() {
		closeCamera()
	}

	private fun openCamera(width: Int, height: Int): Boolean {
		// checkSelfPermission on the Activity; a missing activity means the fragment is detached,
		// so the open is abandoned.
		@Suppress("DEPRECATION")
		val permission = activity?.checkSelfPermission(Manifest.permission.CAMERA) ?: return false
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult, which only shows an error on
			// refusal; the camera is opened again only on a later onResume.
			requestCameraPermission()
			return false
		}
		if (!setUpCameraOutputs(width, height)) return false
		val activity = this.activity ?: return false
		val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		try {
			// The permit taken here is released by cameraStateCallback in onOpened, onDisconnected
			// or onError, so closeCamera cannot close a device whose open is still in progress.
			if (!cameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
				throw RuntimeException("Time out waiting to lock camera opening.")
			}
			manager.openCamera(cameraId, cameraStateCallback, previewHandler)
		} catch (e: CameraAccessException) {
			Log.e(TAG, "openCamera()", e)
			// openCamera threw before any state callback could run, so the permit has to be given
			// back here.
			cameraOpenCloseLock.release()
			return false
		} catch (e: InterruptedException) {
			Log.e(TAG, "openCamera()", e)
			return false
		}
		return true
	}

	private fun closeCamera() {
		try {
			// Blocks until a pending open has reached one of its state callbacks, then releases
			// the session, the device and both readers in that order, nulling each so isCameraOn
			// turns false.
			cameraOpenCloseLock.acquire()
			captureSession?.close()
			captureSession = null
			cameraDevice?.close()
			cameraDevice = null
			previewReader?.close()
			previewReader = null
			photoReader?.close()
			photoReader = null
		} catch (e: InterruptedException) {
			Log.e(TAG, "closeCamera()", e)
		} finally {
			cameraOpenCloseLock.release()
		}
	}

	private fun requestCameraPermission() {
		requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				ErrorDialog.newInstance(getString(R.string.camera_permission_error))
					.show(childFragmentManager, "cameraPermissionError")
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	/**
	 * Sets up a logical multi-camera on API 28 and above: it picks the sizes, builds both readers
	 * and opens the session in one go, without cameraStateCallback or cameraOpenCloseLock.
	 */
	@TargetApi(28)
	private fun openDualCamera(width: Int, height: Int): Boolean {
		if (Build.VERSION.SDK_INT < 28) return false
		val activity = this.activity ?: return false
		val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		try {
			val dualCamera = findMainCameraPair(manager, CameraCharacteristics.LENS_FACING_BACK)
				?: return false
			// Dual camera found
			Log.d(TAG, "Found dual camera: "
					+ dualCamera.logicalId + ", "
					+ dualCamera.physicalId1 + ", "
					+ dualCamera.physicalId2)
			// The requested view size is the lower bound and 1920x1080 is the upper bound; a null
			// result makes the caller fall back to openCamera.
			previewSize = getDualCameraPreviewSize(
				manager, dualCamera, Size(width, height), Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)) ?: return false
			photoSize = getDualCameraPhotoSize(manager, dualCamera) ?: return false
			previewReader = ImageReader.newInstance(
				previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).also {
					it.setOnImageAvailableListener(previewAvailableListener, previewHandler)
			}
			photoReader = ImageReader.newInstance(
				photoSize.width, photoSize.height, ImageFormat.JPEG, 2).also {
					it.setOnImageAvailableListener(photoAvailableListener, previewHandler)
			}
			setUpPointSize()
			flashSupported = getDualCameraFlashSupport(manager, dualCamera)
			// Get exposure correction value information
			val (step, min, max) = getDualCameraExposureValue(manager, dualCamera)
			exposureStep = step
			exposureCorrectionMinValue = min
			exposureCorrectionMaxValue = max
			// A range with either end at zero counts as unsupported, which also blocks
			// changeExposureCorrectionValue.
			exposureCorrectionSupported = (
					exposureCorrectionMinValue != 0f &&
					exposureCorrectionMaxValue != 0f
				)
			val surfaces = mutableListOf(
				previewReader!!.surface,
				photoReader!!.surface
			)
			// The lambda runs once the session is ready. It takes the device from the session,
			// builds the preview request like createPreviewBuilder and onConfigured do, and starts
			// the repeating preview in STATE_PREVIEW.
			createDualCameraSession(manager, dualCamera, Triple(null, surfaces, null)) {
				cameraDevice = it.device
				captureSession = it
				try {
					previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
						?.also { requestBuilder ->
							previewReader?.let { reader ->
								requestBuilder.addTarget(reader.surface)
							}
						}
					previewRequest = previewBuilder?.let { requestBuilder ->
						requestBuilder.set(
							CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
						setNoFlash(requestBuilder)
						requestBuilder.build()?.also { request ->
							state = STATE_PREVIEW
							captureSession?.setRepeatingRequest(
								request, captureCallback, previewHandler)
						}
					}
				} catch (e: CameraAccessException) {
					Log.e(TAG, "openDualCamera()", e)
				} catch (e: IllegalStateException) {
					Log.e(TAG, "openDualCamera()", e)
				}
			}
			this.dualCamera = dualCamera
		} catch (e: CameraAccessException) {
			Log.e(TAG, "openDualCamera()", e)
			return false
		} catch (e: NullPointerException) {
			Log.e(TAG, "openDualCamera()", e)
			return false
		} catch (e: RuntimeException) {
			Log.e(TAG, "openDualCamera()", e)
			return false
		}
		return true
	}

	/**
	 * Selects the first camera that is not front facing and has a stream map and a sensor
	 * orientation. It sizes the preview and photo readers for it and reads its flash and
	 * exposure-compensation limits into the fields. Any exception, including the one
	 * setUpPreviewOutput throws, is logged and gives false.
	 */
	private fun setUpCameraOutputs(width: Int, height: Int): Boolean {
		val activity = this.activity ?: return false
		val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		try {
			for (id in manager.cameraIdList) {
				val characteristics = manager.getCameraCharacteristics(id)
				// We don't use a front facing camera in this app
				val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
				if (facing == null || facing == CameraCharacteristics.LENS_FACING_FRONT) {
					continue
				} else {
					val map =
						characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
					if (map == null) continue
					else {
						// These calls run before the orientation check. If a camera is skipped at
						// that check, its readers stay in the fields until the next camera's setup
						// replaces them.
						setUpPreviewOutput(map, width, height)
						setUpPhotoOutput(map)
						setUpPointSize()

						val displayRotation = activity.windowManager.defaultDisplay.rotation
						val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
						if (sensorOrientation == null) continue
						else {
							this.sensorOrientation = sensorOrientation
						}
						val displayPoint = Point()
						activity.windowManager.defaultDisplay.getSize(displayPoint)

						// Check if the flash is supported
						flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
						// Get exposure correction value information
						val exposureRange = characteristics.get(
							CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
						val exposureStepRational = characteristics.get(
							CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
						exposureStep = exposureStepRational?.toFloat() ?: 0f
						if (exposureRange != null && exposureStep != 0f) {
							// Compensation range is in steps, so it is scaled to EV; for example a
							// range of -12..12 with a step of 1/6 gives -2.0..2.0.
							exposureCorrectionMinValue = exposureRange.lower * exposureStep
							exposureCorrectionMaxValue = exposureRange.upper * exposureStep
						}
						// When the range or step is missing, min and max keep whatever values they
						// had before, and that decides support.
						exposureCorrectionSupported = (
								exposureCorrectionMinValue != 0f &&
								exposureCorrectionMaxValue != 0f
							)

						this.cameraId = id
						Log.d(TAG, "Found camera: $id")
					}
					// Reached only after cameraId is set, so a true result always leaves a chosen
					// camera and both readers.
					return true
				}
			}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "setUpCameraOutputs()", e)
		} catch (e: NullPointerException) {
			Log.e(TAG, "setUpCameraOutputs()", e)
		} catch (e: RuntimeException) {
			Log.e(TAG, "setUpCameraOutputs()", e)
		}
		return false
	}

	/**
	 * Picks the smallest YUV_420_888 size that covers the requested size and fits in 1920x1080.
	 * For example, request 1280x720 with choices 1920x1080, 1280x960 and 640x480 keeps the first
	 * two and picks 1280x960, the smaller area.
	 */
	private fun setUpPreviewOutput(map: StreamConfigurationMap, width: Int, height: Int) {
		// Set up output for preview image
		val outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888)
		previewSize = chooseOptimalSize(
			outputSizes, width, height, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
		// chooseOptimalSize returns 0x0 when nothing fits, so this check also catches the empty
		// case.
		if (previewSize.width < width || previewSize.height < height) {
			// No preview output high enough for desired preview size
			Log.e(TAG, "Can't find desired preview size: ${previewSize.width}x${previewSize.height}")
			throw RuntimeException("Can't find desired preview size")
		}
		// Two buffers: with acquireLatestImage in the listener, one frame can be processed while
		// the next one is written.
		previewReader = ImageReader.newInstance(
			previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).also {
				it.setOnImageAvailableListener(previewAvailableListener, previewHandler)
			}
	}

	private fun setUpPhotoOutput(map: StreamConfigurationMap) {
		// Set up output for color still image
		val outputSizes = map.getOutputSizes(ImageFormat.JPEG)
		// Collections.max throws on an empty array, which setUpCameraOutputs catches as a
		// RuntimeException.
		val largest = Collections.max(outputSizes.toList(), CompareSizesByArea())
		// Asks for the smallest JPEG size with at least half the width and half the height of the
		// largest; for 4032x3024 the bound is 2016x1512 and the largest size always qualifies.
		photoSize = chooseOptimalSize(
			outputSizes, largest.width / 2, largest.height / 2, largest.width, largest.height)
		photoReader = ImageReader.newInstance(
			photoSize.width, photoSize.height, ImageFormat.JPEG, 2).also {
				it.setOnImageAvailableListener(photoAvailableListener, previewHandler)
			}
	}

	private fun setUpPointSize() {
		val activity = this.activity ?: return
		val displayPoint = Point()
		activity.windowManager.defaultDisplay.getSize(displayPoint)
		// Scales the point size with display height against a 720-pixel base: a height of 1080
		// gives ceil(3.0) = 3, and 2340 gives ceil(6.5) = 7.
		ScanLib.setPointSize(ceil(displayPoint.y / 720.0f * 2.0f))
	}

	/**
	 * Stays empty on the dual-camera path, which opens its camera through its own session helper.
	 */
	private var cameraId: String = ""
	private var cameraDevice: CameraDevice? = null
	/**
	 * One builder is shared by preview, focus, flash, exposure and trigger requests; each key set
	 * on it stays in every request built from it afterwards.
	 */
	private var previewBuilder: CaptureRequest.Builder? = null
	/**
	 * The last built preview request; unlockFocus restarts the repeating preview with it after a
	 * photo.
	 */
	private var previewRequest: CaptureRequest? = null
	private var photoReader: ImageReader? = null
	private var previewReader: ImageReader? = null
	private var captureSession: CameraCaptureSession? = null
	private var previewThread: HandlerThread? = null
	private var previewHandler: Handler? = null

	/**
	 * Photo state machine, one of the STATE_ constants; changeExposureCorrectionValue only works
	 * while it is STATE_PREVIEW.
	 */
	private var state = STATE_PREVIEW

	private val cameraOpenCloseLock = Semaphore(1)

	private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

		// Advances the photo state machine from each result. In STATE_PREVIEW and
		// STATE_PHOTO_TAKEN results are ignored, so repeating preview frames do nothing here.
		private fun process(result: CaptureResult) {
			when (state) {
				STATE_WAITING_LOCK -> {
					val afState = result.get(CaptureResult.CONTROL_AF_STATE)
					Log.d(TAG, "Waiting lock: afState = $afState")
					// A missing AF state means the device reports no autofocus, so the photo is
					// taken at once.
					if (afState == null) {
						state = STATE_PHOTO_TAKEN
						capturePhoto()
					} else if (
						afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
						afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
						afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
					) {
						// Once focus has settled, exposure is checked: converged or unreported
						// gives an immediate capture, anything else runs precapture first.
						val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
						if (aeState == null ||
							aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
							Log.d(TAG, "AF locked, AE converged, take picture")
							state = STATE_PHOTO_TAKEN
							capturePhoto()
						} else {
							runPrecaptureSequence()
						}
					}
				}
				STATE_WAITING_PRECAPTURE -> {
					val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
					// First waits for the precapture metering to start (or flash to be flagged as
					// needed), then STATE_WAITING_NON_PRECAPTURE waits for it to end.
					if (aeState == null ||
						aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
						aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
						state = STATE_WAITING_NON_PRECAPTURE
					}
				}
				STATE_WAITING_NON_PRECAPTURE -> {
					val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
					// Any AE state other than PRECAPTURE means metering has finished, so the photo
					// is taken.
					if (aeState == null ||
						aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
						state = STATE_PHOTO_TAKEN
						capturePhoto()
					}
				}
			}
		}

		override fun onCaptureProgressed(
			session: CameraCaptureSession,
			request: CaptureRequest,
			partialResult: CaptureResult) {
			// Partial results are processed too, so the state machine can move on before the full
			// result arrives.
			process(partialResult)
		}

		override fun onCaptureCompleted(
			session: CameraCaptureSession,
			request: CaptureRequest,
			result: TotalCaptureResult) {
			process(result)
		}
	}

	private val cameraStateCallback = object : CameraDevice.StateCallback() {

		override fun onOpened(cameraDevice: CameraDevice) {
			// This method is called when the camera is opened.  We start camera preview here.
			cameraOpenCloseLock.release()
			this@CameraFragment.cameraDevice = cameraDevice
			// The builder must exist before the session is configured, because onConfigured builds
			// the first preview request from it.
			createPreviewBuilder()
			createCameraSession()
		}

		override fun onDisconnected(cameraDevice: CameraDevice) {
			cameraOpenCloseLock.release()
			cameraDevice.close()
			this@CameraFragment.cameraDevice = null
		}

		override fun onError(cameraDevice: CameraDevice, error: Int) {
			cameraOpenCloseLock.release()
			cameraDevice.close()
			this@CameraFragment.cameraDevice = null
		}
	}

	/**
	 * Targets only the preview reader; photoReader gets its own request in capturePhoto.
	 */
	private fun createPreviewBuilder() {
		try {
			previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
				?.also { requestBuilder ->
					previewReader?.also { reader ->
						requestBuilder.addTarget(reader.surface)
					}
				}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "createPreviewBuilder()", e)
		}
	}


	/**
	 * Creates a new [CameraCaptureSession] for camera preview.
	 */
	private fun createCameraSession() {
		// Both reader surfaces must be in the session, since a capture request can only target
		// surfaces that were configured here.
		try {
			val surfaces = ArrayList<Surface>()
			// For preview
			previewReader?.also { surfaces.add(it.surface) }
			// For still image captures
			photoReader?.also { surfaces.add(it.surface) }
			// Here, we create a CameraCaptureSession for camera preview.
			if (surfaces.isNotEmpty()) {
				cameraDevice?.createCaptureSession(
					surfaces, sessionStateCallback, previewHandler)
			}
		} catch (e: CameraAccessException) {
			e.printStackTrace()
			return
		}
	}

	private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {

		// Starts the continuous-focus repeating preview on a new session. If the camera was closed
		// while the session was being configured, the session is dropped.
		override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {

			// The camera is already closed
			if (cameraDevice == null) return

			// When the session is ready, we start displaying the preview.
			captureSession = cameraCaptureSession
			try {
				// Auto focus should be continuous for camera preview.
				previewRequest = previewBuilder?.let { requestBuilder ->
					requestBuilder.set(
						CaptureRequest.CONTROL_AF_MODE,
						CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
					setNoFlash(requestBuilder)
					// Finally, we start displaying the camera preview.
					requestBuilder.build()?.also { request ->
						state = STATE_PREVIEW
						captureSession?.setRepeatingRequest(
							request, captureCallback, previewHandler)
					}
				}
			} catch (e: CameraAccessException) {
				Log.e(TAG, "captureStateCallback.onConfigured()", e)
			} catch (e: IllegalStateException) {
				Log.e(TAG, "start capture session failed", e)
			}
		}

		override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
			showToast("Start capture session failed")
		}
	}

	/**
	 * Switches between auto focus (locked) and continuous focus for the preview.
	 */
	private fun toggleFocusLock(lockOn: Boolean): Boolean {
		// AUTO holds focus until a trigger is sent; CONTINUOUS_PICTURE keeps refocusing on its
		// own.
		val lockValue = if (lockOn) CaptureRequest.CONTROL_AF_MODE_AUTO
		else CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
		try {
			// The AF mode stays in the shared builder, so later requests, including the
			// focus-trigger ones, keep the locked mode.
			previewRequest = previewBuilder?.let { requestBuilder ->
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, lockValue)
					requestBuilder.build()?.also { request ->
						captureSession?.setRepeatingRequest(
							request, captureCallback, previewHandler)
						Log.d(TAG, "toggleFocusLock(): ${if (lockOn) "On" else "Off"}")
					}
				}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "toggleFocusLock()", e)
			return false
		} catch (e: IllegalStateException) {
			Log.e(TAG, "toggleFocusLock()", e)
			return false
		}
		return true
	}

	private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
		if (flashSupported) {
			requestBuilder.set(
				CaptureRequest.CONTROL_AE_MODE,
				CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
		}
	}

	/**
	 * Like setAutoFlash, this changes nothing on a camera without a flash.
	 */
	private fun setAlwaysOnFlash(requestBuilder: CaptureRequest.Builder) {
		if (flashSupported) {
			requestBuilder.set(
				CaptureRequest.CONTROL_AE_MODE,
				CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
		}
	}

	/**
	 * Plain auto exposure with the flash unit left to FLASH_MODE, which toggleFlash uses to switch
	 * the torch.
	 */
	private fun setNoFlash(requestBuilder: CaptureRequest.Builder) {
		if (flashSupported) {
			requestBuilder.set(
				CaptureRequest.CONTROL_AE_MODE,
				CaptureRequest.CONTROL_AE_MODE_ON)
		}
	}

	/**
	 * Turns the torch on or off in the repeating preview. It returns false without a flash, and
	 * true when no request was sent because there was no builder.
	 */
	fun toggleFlash(flashOn: Boolean): Boolean {
		if (!flashSupported) return false
		val flashValue = if (flashOn) { CaptureRequest.FLASH_MODE_TORCH }
						 else { CaptureRequest.FLASH_MODE_OFF }
		try {
			previewRequest = previewBuilder?.let { requestBuilder ->
				requestBuilder.set(CaptureRequest.FLASH_MODE, flashValue)
				requestBuilder.build()?.also { request ->
					captureSession?.setRepeatingRequest(
						request, captureCallback, previewHandler)
					Log.d(TAG, "toggleFlash(): ${if (flashOn) "On" else "Off"}")
				}
			}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "toggleFlash()", e)
			return false
		} catch (e: IllegalStateException) {
			Log.e(TAG, "toggleFlash()", e)
			return false
		}
		return true
	}

	/**
	 * While locked, auto exposure holds its current values; the flag stays in the builder for
	 * every later request.
	 */
	fun toggleExposureLock(lockOn: Boolean): Boolean {
		try {
			previewRequest = previewBuilder?.let { requestBuilder ->
				requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lockOn)
				requestBuilder.build()?.also { request ->
					captureSession?.setRepeatingRequest(
						request, captureCallback, previewHandler)
					Log.d(TAG, "toggleExposureLock(): ${if (lockOn) "On" else "Off"}")
				}
			}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "toggleExposureLock()", e)
			return false
		} catch (e: IllegalStateException) {
			Log.e(TAG, "toggleExposureLock()", e)
			return false
		}
		return true
	}

	/**
	 * Takes an EV value, clamps it to the supported range and sends it as a step index. With step
	 * 1/6, an input of -2 gives index -12 and 0.3 gives 1.8, which rounds to 2.
	 */
	fun changeExposureCorrectionValue(value: Float): Boolean {
		// We don't allow operations on exposure correction parameters when sth happening
		if (!exposureCorrectionSupported || state != STATE_PREVIEW) { return false }
		exposureCorrectionValue =
			Math.min(Math.max(value, exposureCorrectionMinValue), exposureCorrectionMaxValue)
		val index = (exposureCorrectionValue / exposureStep).roundToInt()
		try {
			previewRequest = previewBuilder?.let { requestBuilder ->
				requestBuilder.set(
					CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, index
				)
				requestBuilder.build()?.also { request ->
					captureSession?.setRepeatingRequest(request, captureCallback, previewHandler)
					Log.d(TAG, "setExposureCorrectionValue(): ${exposureCorrectionValue}")
				}
			}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "changeExposureCorrectionValue()", e)
			return false
		} catch (e: IllegalStateException) {
			Log.e(TAG, "changeExposureCorrectionValue()", e)
			return false
		}
		return true
	}

	/**
	 * Starts the sequence lockFocus, captureCallback, optional runPrecaptureSequence,
	 * capturePhoto, unlockFocus; the JPEG itself arrives through photoAvailableListener.
	 */
	fun takePhoto() {
		if (cameraDevice == null) {
			return
		}
		lockFocus()
	}

	private fun lockFocus() {
		try {
			// Sent once with capture, not as repeating; the state is set before sending so the
			// first result is already handled in STATE_WAITING_LOCK.
			previewBuilder?.let { requestBuilder ->
					// This tells the camera to trigger.
					requestBuilder.set(
						CaptureRequest.CONTROL_AF_TRIGGER,
						CaptureRequest.CONTROL_AF_TRIGGER_START)
					// Tell #captureCallback to wait for the lock.
					requestBuilder.build()?.also { request ->
						state = STATE_WAITING_LOCK
						captureSession?.capture(request, captureCallback, previewHandler)
						Log.d(TAG, "lockFocus()")
					}
				}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "lockFocus()", e)
		}
	}

	private fun runPrecaptureSequence() {
		try {
			// This is how to tell the camera to trigger.
			previewBuilder?.let { requestBuilder ->
					requestBuilder.set(
						CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
						CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
					// Tell #captureCallback to wait for the precapture sequence to be set.
					requestBuilder.build()?.also { request ->
						state = STATE_WAITING_PRECAPTURE
						captureSession?.capture(request, captureCallback, previewHandler)
						Log.d(TAG, "runPrecaptureSequence()")
					}
				}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "runPrecaptureSequence()", e)
		}
	}

	/**
	 * Builds a separate still request that targets only photoReader, with continuous AF and AE on
	 * as in the preview.
	 */
	private fun capturePhoto() {
		try {
			val photoReader = this.photoReader ?: return
			val requestBuilder = cameraDevice
				?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
				?.also { requestBuilder ->
					requestBuilder.addTarget(photoReader.surface)
					// Use the same AE and AF modes as the preview.
					requestBuilder.set(
						CaptureRequest.CONTROL_AF_MODE,
						CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
					setNoFlash(requestBuilder)
				}
			requestBuilder?.build()?.also { request ->
				// Stop the repeating request
				captureSession?.stopRepeating()
				captureSession?.capture(request, object : CameraCaptureSession.CaptureCallback() {
					override fun onCaptureCompleted(
						session: CameraCaptureSession,
						request: CaptureRequest,
						result: TotalCaptureResult) {
						showToast("One picture captured")
						unlockFocus()
					}
				}, previewHandler)
				Log.d(TAG, "captureStillPicture()")
			}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "capturePhoto()", e)
		}
	}

	/**
	 * Unlock the focus. This method should be called when still image capture sequence is
	 * finished.
	 */
	private fun unlockFocus() {
		// Sends a one-shot AF cancel, returns the state to preview and resumes the stored
		// previewRequest. The cancel trigger stays in the builder until lockFocus sets START
		// again.
		try {
			// Reset the auto-focus trigger
			previewBuilder?.let { requestBuilder ->
					requestBuilder.set(
						CaptureRequest.CONTROL_AF_TRIGGER,
						CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
					requestBuilder.build()?.also { request ->
						captureSession?.capture(request, captureCallback, previewHandler)
						// After this, the camera will go back to the normal state of preview.
						state = STATE_PREVIEW
						previewRequest?.also { request ->
							// Finally, we start displaying the camera preview again.
							captureSession?.setRepeatingRequest(
								request, captureCallback, previewHandler)
							Log.d(TAG, "unlockFocus()")
						}
					}
				}
		} catch (e: CameraAccessException) {
			Log.e(TAG, "unlockFocus()", e)
		}
	}

	private fun startPreviewThread() {
		previewThread = HandlerThread("CameraPreview").also {
			it.start()
			previewHandler = Handler(it.looper)
		}
	}

	private fun stopPreviewThread() {
		// quitSafely lets messages that are already due still run, such as posted PreviewSaver
		// jobs, before join waits for the thread to end.
		previewThread?.also { thread ->
			thread.quitSafely()
			try {
				thread.join()
				previewThread = null
				previewHandler = null
			} catch (e: InterruptedException) {
				Log.e(TAG, "stopPreviewThread()", e)
			}
		}
	}

	private var imageWorker: Thread? = null
	/**
	 * Bounded to 5 frames: PreviewSaver uses offer, so frames are dropped rather than blocking the
	 * camera handler when the worker falls behind.
	 */
	private val imageQueue: BlockingQueue<ByteArray> = LinkedBlockingQueue(5)
	private var enableImageWorker: Boolean = true

	private fun startImageWorker() {
		enableImageWorker = true
		imageWorker = Thread(Runnable {
			while (enableImageWorker) {
				// take blocks while the queue is empty; the empty array from stopImageWorker wakes
				// it so it can see the cleared flag.
				val image = imageQueue.take()
				if (image.isEmpty()) { continue }
				Log.d(TAG, "imageQueue.take(), ${imageQueue.size}")
				val activity = this.activity as MainActivity
				// Only modes 1 and 3 do work here; frames in any other mode are discarded.
				when (activity.mode) {
					1 -> { processScan(image) }
					3 -> { processCalib(image) }
					else -> { continue }
				}
			}
		}).also { it.start() }
	}

	private fun stopImageWorker() {
		enableImageWorker = false
		// Force wake-up
		imageQueue.put(ByteArray(0))
		imageWorker?.join()
		// Drops frames still queued, so the next start does not process old images.
		clearImageQueue()
	}

	fun clearImageQueue() {
		imageQueue.clear()
	}

	private var beanWorker: Thread? = null
	private val beanQueue: BlockingQueue<FloatArray> = LinkedBlockingQueue(5)
	private var enableBeanWorker: Boolean = true

	/**
	 * Second pipeline stage: takes the point arrays that processScan queues in stage 9 and only
	 * works in mode 1 and stage 9, skipping anything queued under other modes or stages.
	 */
	private fun startBeanWorker() {
		enableBeanWorker = true
		beanWorker = Thread(Runnable {
			while (enableBeanWorker) {
				val beans = beanQueue.take()
				if (beans.isEmpty()) { continue }
				Log.d(TAG, "beanQueue.take(), ${beanQueue.size}")
				val activity = this.activity as MainActivity
				if (activity.mode != 1) { continue }
				if (activity.stage != 9) { continue }
				val info = ScanLib.buildPoints(beans) ?: continue
				Log.d(TAG, "buildPoints(), " +
						"${info[0]}, " + "${info[1]}, " + "${info[2]}, "
						+ "${info[3]}, " + "${info[4]}, " + "${info[5]}")
				var tips = getString(R.string.main_tips_scan_scanning)
				// A positive info[0] counts as a successful build; info[3..5] are divided by 1000
				// for display.
				if (info[0] > 0) {
					tips = getString(R.string.main_tips_scan_build_points_info,
						info[0].format(3), info[1].format(3), info[2].format(3),
						(info[3] / 1000f).format(2), (info[4] / 1000f).format(2), (info[5] / 1000f).format(2)
					)
				}
				activity.setMainTips(tips)
				if (info[0] > 0) {
					val accumulators = ScanLib.getAccumulators() ?: continue
					// Handed on to the accumulator worker with offer, so a full queue drops this
					// set instead of stalling the bean worker.
					if (accQueue.offer(accumulators)) {
						Log.d(TAG, "accQueue.offer(), ${accumulators.size}")
					} else {
						Log.d(TAG, "accQueue offer failed, ${accumulators.size}")
					}
				}
			}
		}).also { it.start() }
	}

	private fun stopBeanWorker() {
		enableBeanWorker = false
		// Force wake-up
		beanQueue.put(FloatArray(0))
		beanWorker?.join()
		clearBeanQueue()
	}

	fun clearBeanQueue() {
		beanQueue.clear()
	}

	private var accWorker: Thread? = null
	private val accQueue: BlockingQueue<FloatArray> = LinkedBlockingQueue(5)
	private var enableAccWorker: Boolean = true

	/**
	 * Last pipeline stage: each accumulator set counts as one frame for the FPS display, then goes
	 * to ScanLib.buildNormals, but only in mode 1 and stage 9.
	 */
	private fun startAccWorker() {
		enableAccWorker = true
		accWorker = Thread(Runnable {
			while (enableAccWorker) {
				val accumulators = accQueue.take()
				if (accumulators.isEmpty()) { continue }
				Log.d(TAG, "pointAccQueue.take()")
				// Runs before the mode and stage checks, so sets that are skipped still count
				// toward the rate.
				showScanFPS()
				val activity = this.activity as MainActivity
				if (activity.mode != 1) { continue }
				if (activity.stage != 9) { continue }
				ScanLib.buildNormals(accumulators)
			}
		}).also { it.start() }
	}

	private fun stopAccWorker() {
		enableAccWorker = false
		// Force wake-up
		accQueue.put(FloatArray(0))
		accWorker?.join()
		clearAccQueue()
	}

	fun clearAccQueue() {
		accQueue.clear()
	}

	private var numOfStamps: Int = 0
	/**
	 * Holds the last 10 arrival times in milliseconds, oldest at index 0.
	 */
	private val timeStamps: LongArray = LongArray(10)

	private fun addTimeStamp() {
		// Shifts every entry one slot toward the front and writes the newest time at the end, so
		// the array always holds the latest 10 times.
		val lastIndex = timeStamps.lastIndex
		if (lastIndex > 0) {
			for (i in 0 until lastIndex) {
				timeStamps[i] = timeStamps[i + 1]
			}
		}
		timeStamps.set(timeStamps.size - 1, System.currentTimeMillis())
		numOfStamps++
	}

	private fun clearTimeStamps() {
		numOfStamps = 0
	}

	private fun estimateFPS(): Float {
		// Gives 0 until 10 stamps have been taken since the last clear, so the window never mixes
		// times from an earlier scan.
		if (numOfStamps < timeStamps.size) { return 0f }
		// Ten stamps span nine intervals: if they cover 450 ms, the result is 9000 / 450 = 20
		// frames per second.
		return (9000f / (timeStamps.last() - timeStamps.first()))
	}

	private fun showScanFPS() {
		addTimeStamp()
		val activity = this.activity as MainActivity
		if (activity.mode != 1) { return }
		val tips = estimateFPS().format(1)
		activity.setTopRightInfo(tips)
	}

	/**
	 * Checks one frame against the current calibration target, colours the target overlay by
	 * distance on a miss, and on a hit stores the corners and moves the index on. An index of -1
	 * means calibration is finished and frames are ignored.
	 */
	private fun processCalib(image: ByteArray) {
		val activity = this.activity as MainActivity
		val numOfImages = ScanLib.getNumOfCalib()
		val current = ScanLib.getCalibIndex()
		if (current == -1) { return }
		val minTagsFound =
			if (Constants.calibEasy) { Constants.CALIB_NUM_TAG_FOUND[1] }
			else { Constants.CALIB_NUM_TAG_FOUND[0] }
		val maxDist =
			if (Constants.calibEasy) { Constants.CALIB_MATCH_DIST[1] }
			else { Constants.CALIB_MATCH_DIST[0] }
		// Process calibration image with ScanLib
		val tagsFound = ScanLib.findTags(image)
		val matchDist = ScanLib.matchCalib(maxDist)
		Log.d(TAG, "ScanLib.matchCalib(): found $tagsFound tags, dist = $matchDist")
		if (activity.mode == 3) {
			var tips = getString(R.string.main_tips_calib_hint)
			if (tagsFound > 0) {
				tips = getString(R.string.main_tips_calib_tags_info,
					tagsFound.format(3), matchDist.format(1))
			}
			activity.setMainTips(tips)
		}
		if (matchDist > maxDist || tagsFound < minTagsFound) {
			// No detected board or board not in range
			ScanLib.setCalibColor(getRampColor(matchDist, maxDist, 5f))
			return
		}
		// Calibration success
		var next = current + 1
		// In easy mode an index that is a multiple of 4 jumps ahead by 3: 0 goes to 3, then 3 goes
		// to 4, then 4 goes to 7.
		if (Constants.calibEasy) {
			if (current % 4 == 0) { next = current + 3 }
		}
		// Only an exact match with the image count ends calibration, by setting -1.
		if (next == numOfImages) { next = -1 }
		ScanLib.setCalibIndex(next)
		ScanLib.setCalibColor(Constants.MATCH_COLOR_RED)
		activity.setTopLeftInfo("${current + 1}/${numOfImages}")
		ScanLib.acceptCalibCorners(image)
		// Focus is locked once, after the first accepted image in normal mode. In easy mode index
		// 0 jumps to 3, so next is never 1 and focus stays continuous.
		if (next == 1) {
			if (!Constants.calibEasy) {
				toggleFocusLock(true)
			}
		}
		if (next == -1) {
			// Calibration completed
			toggleFlash(false)
			ScanLib.getCalibImages()?.also {
				activity.calibOnCloud(it)
			}
		}
	}

	/**
	 * Advances the scan by activity.stage: 1 waits for both boards to match, 5 locates the boards,
	 * 6 takes the texture, 8 takes the reference, and 9 extracts points into beanQueue. Frames in
	 * any other stage are ignored.
	 */
	private fun processScan(image: ByteArray) {
		val activity = this.activity as MainActivity
		when (activity.stage) {
			1 -> {
				val minTagsFound =
					if (Constants.scanEasy) { Constants.SCAN_NUM_TAG_FOUND[1] }
					else { Constants.SCAN_NUM_TAG_FOUND[0] }
				val maxDist =
					if (Constants.scanEasy) { Constants.SCAN_MATCH_DIST[1] }
					else { Constants.SCAN_MATCH_DIST[0] }
				// Process scan image with ScanLib
				val tagsFound = ScanLib.findTags(image)
				val detLeft = ScanLib.matchBoard(maxDist, true)
				val detRight = ScanLib.matchBoard(maxDist, false)
				Log.d(TAG, "ScanLib.matchBoard(): found $tagsFound tags, left = $detLeft, right = $detRight")
				if (activity.mode == 1) {
					var tips = getString(R.string.main_tips_scan_hint)
					if (tagsFound > 0) {
						tips = getString(R.string.main_tips_scan_tags_info,
							tagsFound.format(3), detLeft.format(1), detRight.format(2))
					}
					activity.setMainTips(tips)
				}
				// Both boards must be within maxDist and enough tags must be found; otherwise each
				// board is coloured by its own distance and the frame is dropped.
				if (detLeft > maxDist || detRight > maxDist ||
					tagsFound < minTagsFound) {
					ScanLib.setBoardColor(getRampColor(detLeft, maxDist, 5f), true)
					ScanLib.setBoardColor(getRampColor(detRight, maxDist, 5f), false)
					return
				}
				// Tracking success
				activity.changeScanStage(2)
				ScanLib.enableBoards(false)
				// Focus is locked once the boards are tracked, so later stages work at a fixed
				// focus.
				toggleFocusLock(true)
				if (activity.mode == 1) {
					val tips = getString(R.string.main_tips_scan_place_object)
					activity.setMainTips(tips)
				}
			}

			5 -> {
				val tagsFound = ScanLib.findTags(image)
				if (activity.mode == 1) {
					val tips = if (tagsFound > -1) {
							getString(R.string.main_tips_scan_locate_info, tagsFound.format(3))
						} else {
							getString(R.string.main_tips_scan_need_locate)
						}
					activity.setMainTips(tips)
				}
				val minTagsFound =
					if (Constants.scanEasy) { Constants.LOCATE_NUM_TAG_FOUND[1] }
					else { Constants.LOCATE_NUM_TAG_FOUND[0] }

				// The test is strictly greater than the minimum, unlike the at-least test in stage
				// 1.
				if (tagsFound > minTagsFound) {
					val points = ScanLib.getBoardObjPos()
					val boardPos = ScanLib.getBoardImgPos()
					if (points == null || boardPos == null) return
					val info = ScanLib.locateBoards(points, boardPos, image)
					// Stage 6 is reached only when both info[0] and info[1] are positive.
					if (info != null && info[0] > 0 && info[1] > 0) {
						if (activity.mode == 1) {
							getString(R.string.main_tips_scan_locate_result,
								info[0], info[1],
								(info[2] / 1000f).format(2), (info[3] / 1000f).format(2)
							).also {
								activity.setMainTips(it)
							}
						}
						activity.changeScanStage(6)
					}
				}
			}
			6 -> {
				ScanLib.getImageU8C3()?.also { texture ->
					ScanLib.setScanTexture(texture)
					activity.changeScanStage(7)
					// The torch is turned off and exposure lowered to -2 EV (clamped to the
					// supported range) before the reference frame is taken.
					toggleFlash(false)
					changeExposureCorrectionValue(-2f)
					// Stage 7 has no branch here, so frames during this 2 second delay are
					// dropped; then stage 8 takes the next frame as the reference.
					Handler(activity.mainLooper).postDelayed({
						activity.changeScanStage(8)
					}, 2000L)
				}
			}
			8 -> {
				ScanLib.setScanReference(image)
				ScanLib.setYReference(image)
				activity.changeScanStage(9)
				ScanLib.enableScan(true)
				// Restarts the FPS window, so the rate shown counts only frames from this scan.
				clearTimeStamps()
				if (activity.mode == 1) {
					val tips = getString(R.string.main_tips_scan_scanning)
					activity.setMainTips(tips)
				}
			}
			9 -> {
				val numOfFiltered = ScanLib.extractBeans(image)
				Log.d(TAG, "extractBeans(), $numOfFiltered")
				// Frames yielding no points are not queued, which keeps beanQueue for frames with
				// data.
				if (numOfFiltered <= 0) { return }
				ScanLib.getBeans()?.also {
					if (beanQueue.offer(it)) {
						// The array holds two floats per point, so half its size is logged as the
						// count.
						Log.d(TAG, "beanQueue.offer(), ${it.size / 2}")
					} else {
						Log.d(TAG, "beanQueue offer failed, ${it.size / 2}")
					}
				}
			}
		}
	}

	/**
	 * Blends from green to red by how far dist exceeds ref. With ref 10 and ratio 5, dist 10 or
	 * less gives pure green, 30 gives w = (3 - 1) / 4 = 0.5, and 50 or more gives pure red.
	 */
	private fun getRampColor(dist: Float, ref: Float, ratio: Float): FloatArray {
		val color = FloatArray(4)
		var w = ((dist / ref) - 1f) / (ratio - 1)
		// Clamping keeps distances under ref green and those past ratio times ref fully red.
		w = Math.max(Math.min(w, 1.0f), 0.0f)
		for (i in 0..3) {
			color[i] = Constants.MATCH_COLOR_RED[i] * w +
				Constants.MATCH_COLOR_GREEN[i] * (1.0f - w)
		}
		return color
	}

	private fun showToast(text: String) {
		val activity: Activity? = activity
		// Callbacks run on the preview thread, so the toast is posted to the UI thread; with no
		// activity nothing is shown.
		activity?.runOnUiThread {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * Compares two `Size`s based on their areas.
	 */
	private class CompareSizesByArea : Comparator<Size> {
		/**
		 * Returns only -1, 0 or 1, taken from the sign of the area difference.
		 */
		override fun compare(lhs: Size, rhs: Size): Int {
			// We cast here to ensure the multiplications won't overflow
			return java.lang.Long.signum(
				lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height
			)
		}
	}

	/**
	 * Converts a preview [Image] to YUV data and hands it to [ScanLib].
	 */
	private inner class PreviewSaver(private val image: Image) : Runnable {

		override fun run() {
			try {
				// In mode 2 the frame is closed and dropped; in modes 0 and 4 it is only shown;
				// other modes also send the ScanLib image to imageQueue.
				val activity = this@CameraFragment.activity as MainActivity
				if (activity.mode == 2) {
					image.close()
					return
				}
				val width = image.width
				val height = image.height
				// A 4:2:0 frame needs 1.5 bytes per pixel: 1280x720 gives 1,382,400 bytes.
				val data = ByteArray(width * height * 3 / 2)
				var format = ImageHelper.convertToYUVPlane(image, data, 1)
				// A zero result from convertToYUVPlane means it did not fill the buffer, so the
				// NV21 copy is used and tagged with format 2.
				if (format == 0) {
					// Fall back to NV21 layout
					ImageHelper.convertToNV21(image, data, 1)
					format = 2
				}
				// Closed as soon as the bytes are copied, which frees a slot in the two-image
				// reader before the slower ScanLib work.
				image.close()
				ScanLib.putYUVData(data, format, width, height)
				activity.updateView()
				if (activity.mode == 0 ||
					activity.mode == 4) {
					return
				}
				ScanLib.getImageU8()?.also {
					if (imageQueue.offer(it)) {
						Log.d(TAG, "imageQueue.offer()")
					} else {
						Log.d(TAG, "imageQueue offer failed")
					}
				}
			} catch (e: AssertionError) {
				Log.e(TAG, "PreviewSaver.run()", e)
			}
		}
	}

	/**
	 * Decodes a JPEG [Image] and hands its RGB pixels to [ScanLib].
	 */
	private inner class PhotoSaver(private val image: Image) : Runnable {

		override fun run() {
			Log.d(TAG, "PhotoSaver.run()")
			// JPEG data comes in a single plane; the bytes are copied so the image can be closed
			// at once.
			val buffer = image.planes[0].buffer
			val bytes = ByteArray(buffer.remaining())
			buffer.get(bytes)
			image.close()
			// Decoding is posted as a separate job on the same thread, so it runs after the jobs
			// already queued there.
			previewHandler?.post {
				val rgbImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
				val width = rgbImage.width
				val height = rgbImage.height
				val data = IntArray(width * height)
				// Fills one packed ARGB int per pixel, row by row, with the bitmap width as
				// stride.
				rgbImage.getPixels(data, 0, width, 0, 0, width, height)
				ScanLib.saveRGBData(data, width, height)
			}
		}
	}

	/**
	 * Every photo is taken with acquireNextImage, so none is skipped, and each one plays the
	 * shutter sound.
	 */
	private val photoAvailableListener = ImageReader.OnImageAvailableListener { reader ->
		previewHandler?.post(PhotoSaver(reader.acquireNextImage()))
		mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
		Log.d(TAG, "photoAvailableListener")
	}

	/**
	 * acquireLatestImage drops older frames waiting in the reader and gives null when none is
	 * ready.
	 */
	private val previewAvailableListener = ImageReader.OnImageAvailableListener { reader ->
		reader.acquireLatestImage()?.also { image ->
			previewHandler?.post(PreviewSaver(image))
		}
	}

	/**
	 * Set only after openDualCamera has requested its session; it stays null on the single-camera
	 * path.
	 */
	private var dualCamera: DualCamera? = null

	companion object {

		private const val TAG = "CameraFragment"

		/**
		 * Request code for camera permissions.
		 */
		private const val REQUEST_CAMERA_PERMISSION = 1

		private const val ARG_WIDTH = "Width"
		private const val ARG_HEIGHT = "Height"

		/**
		 * Camera state: Showing camera preview.
		 */
		private const val STATE_PREVIEW = 0

		/**
		 * Camera state: Waiting for the focus to be locked.
		 */
		private const val STATE_WAITING_LOCK = 1

		/**
		 * Camera state: Waiting for the exposure to be precapture state.
		 */
		private const val STATE_WAITING_PRECAPTURE = 2

		/**
		 * Camera state: Waiting for the exposure state to be something other than precapture.
		 */
		private const val STATE_WAITING_NON_PRECAPTURE = 3

		/**
		 * Camera state: Picture was taken.
		 */
		private const val STATE_PHOTO_TAKEN = 4

		/**
		 * Max preview width that is guaranteed by Camera2 API
		 */
		private const val MAX_PREVIEW_WIDTH = 1920

		/**
		 * Max preview height that is guaranteed by Camera2 API
		 */
		private const val MAX_PREVIEW_HEIGHT = 1080

		/**
		 * The size is stored in the arguments, so startCameraPreview can read it on every resume.
		 */
		private fun newInstance(width: Int, height: Int): CameraFragment {
			return CameraFragment().also {
				it.arguments = Bundle().apply {
					putInt(ARG_WIDTH, width)
					putInt(ARG_HEIGHT, height)
				}
			}
		}

		fun attach(fragmentManager: FragmentManager, width: Int, height: Int): CameraFragment {
			// Reuses a fragment already registered under TAG; commit is asynchronous, so a new
			// fragment only runs onResume after the transaction is executed.
			var fragment = fragmentManager.findFragmentByTag(TAG) as CameraFragment?
			if (fragment == null) {
				fragment = newInstance(width, height)
				fragmentManager.beginTransaction().add(fragment, TAG).commit()
			}
			return fragment
		}

		/**
		 * Choose the optimal size for preview from a list of possible supported sizes.
		 */
		private fun chooseOptimalSize(
			choices: Array<Size>,
			requestWidth: Int, requestHeight: Int,
			maxPreviewWidth: Int, maxPreviewHeight: Int
		): Size {
			// Collect the supported resolutions
			val bigEnough = ArrayList<Size>()
			// A size qualifies only if it is at least the requested size and at most the maximum
			// in both width and height.
			for (option in choices) {
				if (option.width <= maxPreviewWidth &&
					option.height <= maxPreviewHeight &&
					option.width >= requestWidth &&
					option.height >= requestHeight) {
					bigEnough.add(option)
				}
			}

			if (bigEnough.isNotEmpty()) {
				// Pick the smallest of those big enough
				return Collections.min(bigEnough, CompareSizesByArea())
			} else {
				Log.e(TAG, "Couldn't find any suitable preview size")
			}
			// 0x0 marks that no size fitted; setUpPreviewOutput turns it into an exception.
			return Size(0, 0)
		}
	}
}
