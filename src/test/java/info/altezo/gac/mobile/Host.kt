/*
 * Drives the app under Robolectric the way a phone would. launch registers MigrationService's
 * binder for bindService and starts RootActivity; open builds on launch to dismiss the first
 * dialog and switch tabs; scan feeds one QR code to the Add page's barcode detector. The main
 * looper only moves when idle runs, so each of these ends with idle, letting posted work and
 * background replies land before the caller asserts. scan needs the Add page to be the current
 * fragment of the RootActivity it gets, and grantCamera and processorOf exist only to serve it.
 */
package info.altezo.gac.mobile

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SparseArray
import app.accounts.AddAccountFragment
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * What the phone does around the app under Robolectric: binds MigrationService as Android would
 * (Robolectric hands bindService no component otherwise), starts RootActivity, runs the main
 * looper with frames paced as on a screen.
 */
object Host {
    /**
     * Read on each access rather than stored, so every test sees the application of its own
     * Robolectric environment; the cast holds only while the manifest names App.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun launch(): ActivityController<RootActivity> {
        // Frames come each 16 ms of the looper's clock, as on a screen, so the Accounts tab's
        // endless countdown animation doesn't keep an idle looper busy
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val intent = Intent(app, MigrationService::class.java)
        // create() runs the service's onCreate, and the binder its onBind returns is what every
        // later bindService with this intent receives; it is registered before the activity is
        // built so a bind made during setup already finds it.
        val service = Robolectric.buildService(MigrationService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MigrationService::class.java), service.onBind(intent))
        // setup() takes the activity through create, start, resume and visible; the following
        // second of real idling lets startup work on other threads post back.
        val controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        idle(1000)
        return controller
    }

    /** Starts the app, closes the watch status alert that the Accounts tab opens with, shows tab. */
    fun open(tab: Int = 0): RootActivity {
        val root = launch().get()
        // If no dialog was shown, getLatestDialog is null and this does nothing.
        ShadowDialog.getLatestDialog()?.dismiss()
        // Tab 0 is left as launch shows it; any other tab is selected and given 200 ms of idling
        // for the fragment swap.
        if (tab != 0) {
            root.tabs.selectTab(root.tabs.getTabAt(tab))
            idle(200)
        }
        return root
    }

    /** Runs the main looper for about ms of real time, so background work can post back. */
    fun idle(ms: Long) {
        // Runs at least one pass even for ms of 0. Each pass runs what is due in the next 100 ms
        // of looper time, then sleeps 10 ms so other threads can post. idle(100) therefore makes
        // about ten passes, fewer if tasks are slow, and can move the looper clock up to 1000 ms,
        // well ahead of real time.
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Shows text as one QR code to the open Add page's camera: the phone gets a back camera, the
     * camera permission is granted through ServiceCompanion when the page asks for it, and the
     * code goes from the camera's thread to the processor that the page set on its detector.
     */
    fun scan(root: RootActivity, text: String) {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Cameras are added only when none exist, so a second scan in one test reuses them; both
        // the camera2 and the legacy Camera registry get a back camera, so the page finds one
        // through whichever API its CameraSource uses.
        if (cameras.cameraIdList.isEmpty()) {
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
            shadowOf(cameras).addCamera("0", back)
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        }
        val page = root.getCurrentFragment() as AddAccountFragment
        // Polls for up to 5 s of real time, each pass idling 100 ms, answering a pending camera
        // permission request and looking for the processor; if none appears in time, processor
        // stays null and the !! below throws NullPointerException.
        val until = System.currentTimeMillis() + 5000
        var processor: Detector.Processor<Barcode>? = null
        while (processor == null && System.currentTimeMillis() < until) {
            idle(100)
            val asked = shadowOf(root).peekNextStartedActivityForResult()
            // peek leaves the request queued; grantCamera then takes it off with
            // nextStartedActivityForResult.
            if (asked?.intent?.action == app.getString(R.string.perm_intent)) grantCamera(root)
            processor = page.cameraSource?.let { processorOf(it) }
        }
        val code = Barcode().apply { format = Barcode.QR_CODE; rawValue = text; displayValue = text }
        // receiveDetections runs on a fresh thread that is joined at once, so it happens off the
        // main thread as it would from the camera; whatever the processor posts to the main thread
        // is then run by idle(300).
        thread { processor!!.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, code) }, Frame.Metadata(), true)) }.join()
        idle(300)
    }

    /**
     * Opens ServiceCompanion with the intent RootActivity started, so it makes its own permission
     * request. It grants exactly those permissions in the shadow app before replaying
     * onRequestPermissionsResult with all granted, so any check inside the callback already sees
     * them. It then returns the companion's result code and intent to RootActivity as that
     * request's result.
     */
    private fun grantCamera(root: RootActivity) {
        val request = shadowOf(root).nextStartedActivityForResult
        val companion = Robolectric.buildActivity(ServiceCompanion::class.java, request.intent).setup().get()
        val asked = shadowOf(companion).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        companion.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(root).receiveResult(request.intent, shadowOf(companion).resultCode, shadowOf(companion).resultIntent)
    }

    /** The processor set on the source's detector (play-services keeps both in unnamed fields). */
    @Suppress("UNCHECKED_CAST")
    private fun processorOf(source: CameraSource): Detector.Processor<Barcode>? {
        // Walks the class and its superclasses and returns the value of the first declared field
        // whose type is assignable to type, or null if none matches.
        fun Any.fieldOf(type: Class<*>) = generateSequence<Class<*>>(javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .firstOrNull { type.isAssignableFrom(it.type) }?.also { it.isAccessible = true }?.get(this)
        // The holder is the first CameraSource field whose own type declares a Detector field; if
        // no field matches or its value is null, scan gets null and keeps polling.
        val frames = CameraSource::class.java.declaredFields.firstOrNull { f -> f.type.declaredFields.any { it.type == Detector::class.java } }
            ?.also { it.isAccessible = true }?.get(source) ?: return null
        // Takes the detector out of that holder and the processor out of the detector; either is
        // null until the page has set it up.
        return frames.fieldOf(Detector::class.java)?.fieldOf(Detector.Processor::class.java) as Detector.Processor<Barcode>?
    }
}
