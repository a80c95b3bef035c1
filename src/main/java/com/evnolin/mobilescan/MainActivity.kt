/*
 * Runs the scanner's single screen: menu buttons switch the shared mode and stage, and each stage
 * change shows only the menu buttons valid in it. Mode and stage are volatile because coroutines
 * on Dispatchers.IO write them while the UI thread reads them, and every text, visibility and
 * progress setter posts through runOnUiThread so any thread can call it. Models are stored as
 * model/<name>.dat and the scanned sheets as scan/scan.dat under the app's external files folder,
 * and the recent-model buttons are built from the model folder. onCreate binds the views before
 * wiring the menus, since the click handlers and setters use those lateinit fields.
 */
package com.evnolin.mobilescan

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evnolin.mobilescan.camera.CameraFragment
import com.evnolin.mobilescan.graphic.GraphicalFragment
import com.evnolin.mobilescan.utils.Constants
import com.evnolin.mobilescan.utils.uploadFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FragmentActivity() {

    /** 0 preview only, 1 scan, 2 model (camera frames dropped), 3 calibration. */
    @Volatile var mode: Int = 0
    /** Scan stages 1 to 10, model stages 11 (built from the sheets) and 13 (saved). */
    @Volatile var stage: Int = 0
    /**
     * Empty while the model is unnamed; saveModel then names it after the current date and time,
     * and openModel sets it to the opened file's name.
     */
    var modelName: String = ""
    /**
     * Set back to 0 each time Scan is clicked.
     */
    var totalAngle: Int = 0
    var cameraFragment: CameraFragment? = null

    private lateinit var graphicalFragment: GraphicalFragment
    private lateinit var mainTips: TextView
    private lateinit var topLeftInfo: TextView
    private lateinit var topRightInfo: TextView
    private lateinit var centerInfo: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recentMenus: LinearLayout
    /**
     * Flips only when toggleExposureLock reports success, so it follows what the camera accepted
     * rather than the number of clicks.
     */
    private var exposureLocked = false

    /** Where ScanLib keeps its files: the path GraphicalView hands to ScanLib.init. */
    private val storage: File
        get() = getExternalFilesDir(null)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainTips = requireViewById(R.id.main_tips)
        topLeftInfo = requireViewById(R.id.top_left_info)
        topRightInfo = requireViewById(R.id.top_right_info)
        centerInfo = requireViewById(R.id.center_info)
        progressBar = requireViewById(R.id.progress_bar)
        recentMenus = requireViewById(R.id.recent_menus)

        // After a recreation the fragment manager already holds the restored GraphicalFragment, so
        // it is reused instead of a second one being added to the container.
        graphicalFragment = supportFragmentManager.findFragmentById(R.id.graphical_container)
                as GraphicalFragment?
            ?: GraphicalFragment().also {
                supportFragmentManager.beginTransaction().add(R.id.graphical_container, it).commit()
            }
        cameraFragment = CameraFragment.attach(supportFragmentManager, 960, 720)

        initScanMenu()
        initModelMenu()
        initCameraMenu()
        // Buttons are added before their texts are set, because setRecentMenus only fills buttons
        // that already exist; with no model folder the list is null and no button is made.
        getRecentList()?.let {
            extendRecentMenus(it.size)
            setRecentMenus(it)
        }

        // The bar stays visible and indeterminate while the update check runs; AppTest.launch
        // takes its hiding as the end of that check.
        enableProgressBar(true)
        enableProgressBarIndeterminate(true)
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val dest = getExternalFilesDir("update")!!.absolutePath
        // The check gets the update server settings, the download folder and the current version,
        // and runs on an IO coroutine, off the UI thread.
        launchInBackground {
            checkUpdate(Constants.updateServer, Constants.updatePort, Constants.updateUser,
                Constants.updatePath, dest, Constants.updateBaseName, version)
        }
    }

    private fun initScanMenu() {
        onClick(R.id.menu_scan) {
            mode = 1
            totalAngle = 0
            ScanLib.enableBoards(true)
            changeScanStage(1)
        }
        onClick(R.id.menu_start) {
            // Start is accepted only in stages 2 and 3, the stages in which changeStage shows it;
            // stage 4 is set at once, so a second click is ignored while the countdown from 3 runs
            // in the background.
            if (stage == 2 || stage == 3) {
                setCenterInfo("3")
                enableCenterInfo(true)
                changeScanStage(4)
                launchInBackground { runScanCountdown() }
            }
        }
        // These guards repeat the visibility rules of changeStage: Add and Discard act only in
        // stage 9, and Save acts only in stage 10.
        onClick(R.id.menu_add) {
            if (stage == 9) launchInBackground { addSheetAndRotate() }
        }
        onClick(R.id.menu_discard) {
            if (stage == 9) launchInBackground { discardScan() }
        }
        onClick(R.id.menu_save) {
            if (stage == 10) launchInBackground { saveSheetsInBackground() }
        }
    }

    private fun initModelMenu() {
        onClick(R.id.menu_model) {
            // Mode 2 drops camera frames, and the camera is turned off while the model is built in
            // stage 11.
            mode = 2
            ScanLib.enableCamera(false)
            changeModelStage(11)
        }
        onClick(R.id.menu_save_model) {
            // The bar is shown before the save starts; ModelTest waits for it to hide before
            // reading the result tip.
            enableProgressBar(true)
            enableProgressBarIndeterminate(true)
            launchInBackground { saveModelAndUpdateMenus() }
        }
        onClick(R.id.menu_close_model) {
            // Mode, camera and stage are reset only after removeModelData has returned, on the
            // same background coroutine; stage 0 hides both model buttons.
            launchInBackground {
                removeModelData()
                mode = 0
                ScanLib.enableCamera(true)
                changeModelStage(0)
            }
        }
    }

    private fun initCameraMenu() {
        onClick(R.id.menu_calibrate) {
            // Calibration restarts from image 0 with no corners kept, whatever an earlier run
            // collected.
            mode = 3
            ScanLib.clearCalibCorners()
            ScanLib.setCalibIndex(0)
            setMainTips(getString(R.string.main_tips_calib_hint))
        }
        onClick(R.id.menu_photo) { cameraFragment?.takePhoto() }
        onClick(R.id.menu_ae_lock) {
            // With no camera fragment the call yields null, which is not true, so the flag stays
            // as it was.
            if (cameraFragment?.toggleExposureLock(!exposureLocked) == true) {
                exposureLocked = !exposureLocked
            }
        }
    }

    private fun onClick(id: Int, action: () -> Unit) {
        requireViewById<Button>(id).setOnClickListener { action() }
    }

    /**
     * Blocks run on Dispatchers.IO within lifecycleScope, so they stop with the activity and reach
     * the views only through the runOnUiThread setters.
     */
    private fun launchInBackground(block: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(Dispatchers.IO, block = block)
    }

    /**
     * Scan and model stages share one field and one menu rule; the two names only mark which flow
     * calls them.
     */
    fun changeScanStage(stage: Int) = changeStage(stage)

    fun changeModelStage(stage: Int) = changeStage(stage)

    /** Sets the stage and shows just the menu buttons that apply to it. */
    private fun changeStage(stage: Int) {
        // The field is written on the caller's thread before the menus change on the UI thread, so
        // the click guards see the new stage at once; for example, stage 9 shows Add and Discard
        // and hides Start, Save and both model buttons.
        this.stage = stage
        runOnUiThread {
            showMenu(R.id.menu_start, stage == 2 || stage == 3)
            showMenu(R.id.menu_add, stage == 9)
            showMenu(R.id.menu_discard, stage == 9)
            showMenu(R.id.menu_save, stage == 10)
            showMenu(R.id.menu_save_model, stage == 11)
            // Close Model shows both for a freshly built model (11) and for a saved or opened one
            // (13).
            showMenu(R.id.menu_close_model, stage == 11 || stage == 13)
        }
    }

    private fun showMenu(id: Int, show: Boolean) = requireViewById<View>(id).show(show)

    private fun View.show(show: Boolean) {
        visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Each setter posts to the UI thread, so the background coroutines can call it directly.
     */
    fun setMainTips(tips: String) = runOnUiThread { mainTips.text = tips }

    fun setTopLeftInfo(info: String) = runOnUiThread { topLeftInfo.text = info }

    fun setTopRightInfo(info: String) = runOnUiThread { topRightInfo.text = info }

    fun setCenterInfo(info: String) = runOnUiThread { centerInfo.text = info }

    fun enableCenterInfo(enable: Boolean) = runOnUiThread { centerInfo.show(enable) }

    fun enableProgressBar(enable: Boolean) = runOnUiThread { progressBar.show(enable) }

    fun enableProgressBarIndeterminate(enable: Boolean) = runOnUiThread {
        progressBar.isIndeterminate = enable
    }

    fun updateView() {
        // Nothing is rendered while the fragment has no view yet, since graphicalView is then
        // null.
        graphicalFragment.graphicalView?.requestRender()
    }

    /**
     * The download path for a version: with base name mobilescan and version 1.2 it is
     * mobilescan-1.2.apk in the update folder, matching the names findUpdateVersion writes into
     * its dest folder.
     */
    fun expandVersionName(version: String): String =
        File(getExternalFilesDir("update"), "${Constants.updateBaseName}-$version.apk").absolutePath

    fun expandModelName(): String = modelFile(modelName).absolutePath

    private fun modelFile(name: String) = File(storage, "model/$name.dat")

    /** Writes the model's archive to its file, naming it from the date and time when unnamed. */
    fun saveModel(): Boolean {
        // An empty archive means there is nothing to save, so false is returned and modelName is
        // left unchanged; ModelTest checks this through the failure tip.
        val data = ScanLib.archiveModel()
        if (data.isEmpty()) return false
        if (modelName.isEmpty()) modelName = timestamp()
        return writeFile(modelFile(modelName), data)
    }

    /**
     * Each save overwrites scan/scan.dat with the current sheets.
     */
    fun saveSheets(): Boolean = writeFile(File(storage, "scan/scan.dat"), ScanLib.archiveSheets())

    private fun writeFile(file: File, data: ByteArray): Boolean = try {
        // The parent folder is made on first use; only IOException is caught, logged and turned
        // into false.
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        true
    } catch (e: IOException) {
        Log.e(TAG, "writeFile(): $file", e)
        false
    }

    /**
     * Returns false when the file does not exist or cannot be removed.
     */
    fun deleteFile(dir: String, name: String): Boolean = File(File(storage, dir), name).delete()

    /** The saved model names, newest first; null when there is no model folder. */
    fun getRecentList(): List<String>? = File(storage, "model").listFiles()
        ?.filter { it.name.endsWith(".dat") }
        ?.sortedByDescending { it.lastModified() }
        ?.map { it.name.removeSuffix(".dat") }

    fun extendRecentMenus(size: Int) {
        // The list only grows: extra buttons stay in place and setRecentMenus hides them. Each
        // button opens the model named by its text at click time.
        while (recentMenus.childCount < size) {
            recentMenus.addView(Button(this).apply {
                setOnClickListener { openModel(text.toString()) }
            })
        }
    }

    fun setRecentMenus(names: List<String>) {
        for (i in 0 until recentMenus.childCount) {
            val button = recentMenus.getChildAt(i) as Button
            // Buttons beyond the list get empty text and are hidden, while names beyond the
            // buttons are dropped, so extendRecentMenus must run first.
            button.text = names.getOrElse(i) { "" }
            button.show(i < names.size)
        }
    }

    fun focusRecentMenus() {
        // Does nothing when there is no button.
        recentMenus.getChildAt(0)?.requestFocus()
    }

    private fun openModel(name: String) {
        val file = modelFile(name)
        // A missing file, or an archive that ScanLib refuses, leaves the mode, stage and name
        // unchanged; on success the model shows as saved in stage 13, as ModelTest checks.
        if (!file.exists() || !ScanLib.unarchiveModel(file.readBytes())) return
        modelName = name
        mode = 2
        ScanLib.enableCamera(false)
        changeModelStage(13)
    }

    /** Uploads the calibration images to the update server, then returns to preview. */
    fun calibOnCloud(images: ByteArray) {
        // The name is calib- plus the timestamp, so it changes every second; the login uses an
        // empty password.
        val name = "calib-${timestamp()}.dat"
        val uploaded = uploadFile(TAG, Constants.updateServer, Constants.updatePort,
            Constants.updateUser, "", Constants.updatePath, name, images)
        setMainTips(
            if (uploaded) getString(R.string.main_tips_calib_uploaded, name)
            else getString(R.string.main_tips_offline)
        )
        // Mode returns to 0 whether or not the upload worked, which ends calibration;
        // CalibrationTest waits for this.
        mode = 0
    }

    /**
     * Locale.US keeps the digits ASCII under any device locale; the result is eight date digits, a
     * dash and six time digits, as CalibrationTest's pattern expects.
     */
    private fun timestamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    companion object {
        private const val TAG = "MainActivity"
    }
}
