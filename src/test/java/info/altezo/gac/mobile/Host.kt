package info.altezo.gac.mobile

import android.content.ComponentName
import android.content.Intent
import info.altezo.gac.mobile.fragments.RootActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * What the phone does around the app under Robolectric: binds MigrationService as Android would
 * (Robolectric hands bindService no component otherwise), starts RootActivity, runs the main
 * looper with frames paced as on a screen.
 */
object Host {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun launch(): ActivityController<RootActivity> {
        // Frames come each 16 ms of the looper's clock, as on a screen, so the Accounts tab's
        // endless countdown animation doesn't keep an idle looper busy
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val intent = Intent(app, MigrationService::class.java)
        val service = Robolectric.buildService(MigrationService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MigrationService::class.java), service.onBind(intent))
        val controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        idle(1000)
        return controller
    }

    /** Starts the app, closes the watch status alert that the Accounts tab opens with, shows tab. */
    fun open(tab: Int = 0): RootActivity {
        val root = launch().get()
        ShadowDialog.getLatestDialog()?.dismiss()
        if (tab != 0) {
            root.tabs.selectTab(root.tabs.getTabAt(tab))
            idle(200)
        }
        return root
    }

    /** Runs the main looper for about ms of real time, so background work can post back. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
