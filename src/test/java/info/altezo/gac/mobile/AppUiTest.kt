/*
 * Covers app-wide UI: tip alerts with a "don't show again" checkbox, the ServiceCompanion activity
 * that shows dialogs and requests permissions for intents addressed to this package, exit, toasts,
 * the mapping of permission codes, and the code and domain helpers. Companion tests build the
 * activity from an intent, either the one MessageJobs started or one assembled by hand with an
 * action, extras and owner.
 */
package info.altezo.gac.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.Toast
import info.altezo.gaservices.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUiTest {
    private val app get() = Host.app

    /**
     * Casts the latest dialog to the platform AlertDialog, which is what showAlert shows.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun alertsCanBeTurnedOffUnlessShownAlways() {
        val root = Host.launch().get()
        // the Accounts tab opened with the watch status
        val status = latestAlert()
        assertEquals("Smartwatch Status Page", shadowOf(status).title)
        // The tip's HTML is read from whichever WebView load call was used.
        val html = shadowOf(status.findViewById<WebView>(R.id.txtTip)).lastLoadDataWithBaseURL?.data
            ?: shadowOf(status.findViewById<WebView>(R.id.txtTip)).lastLoadData.data
        assertTrue(html, "Install Samsung Wear App" in html && "Install Fitbit App" in html && "Install Garmin Connect App" in html)
        // Ticking chkNoTip and pressing OK turns off later tips, so the next plain showAlert shows
        // nothing new.
        status.findViewById<CheckBox>(R.id.chkNoTip).isChecked = true
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        app.showAlert("Tip", "<p>later</p>", root)
        assertEquals(status, latestAlert())
        // Passing true shows the alert anyway and disables the checkbox.
        app.showAlert("Forced", "<p>always</p>", root, true)
        assertEquals("Forced", shadowOf(latestAlert()).title)
        assertFalse(latestAlert().findViewById<CheckBox>(R.id.chkNoTip).isEnabled)
    }

    @Test
    fun theCompanionShowsTheJobsDialogUntilOk() {
        Host.launch()
        // showDlg starts ServiceCompanion, and its intent is taken from the shadow to build the
        // activity.
        MessageJobs(app).showDlg("Watch says hi")
        val intent = shadowOf(app).nextStartedActivity
        val companion = Robolectric.buildActivity(ServiceCompanion::class.java, intent).setup().get()
        val dialog = companion.getDialog()!!
        assertEquals("Watch says hi", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        assertTrue(companion.isFinishing)
    }

    @Test
    fun theCompanionAsksForAPermissionAndReturnsTheAnswer() {
        Host.launch()
        // A permission request asks for CAMERA under code 100 with this package as owner.
        val intent = Intent(app, ServiceCompanion::class.java).setAction(app.getString(R.string.perm_intent))
            .putExtra("perm", arrayOf(Manifest.permission.CAMERA)).putExtra("code", 100)
            .putExtra("owner", app.packageName).putExtra("activity", true)
        val companion = Robolectric.buildActivity(ServiceCompanion::class.java, intent).setup().get()
        assertEquals(100, shadowOf(companion).lastRequestedPermission.requestCode)
        companion.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(companion.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(companion).resultCode)
        // The result carries code, permissions and grants, and these satisfy isPermissionGranted.
        val data = shadowOf(companion).resultIntent
        assertTrue(ServiceCompanion.isPermissionGranted(data.getIntExtra("code", 0), data.getStringArrayExtra("permissions")!!, data.getIntArrayExtra("grants")!!))
    }

    @Test
    fun theCompanionIgnoresAnotherOwner() {
        Host.launch()
        // With another package as owner, the companion finishes at once without a dialog.
        val intent = Intent(app, ServiceCompanion::class.java).setAction(app.getString(R.string.dlg_intent))
            .putExtra("msg", "x").putExtra("owner", "com.other.app")
        val companion = Robolectric.buildActivity(ServiceCompanion::class.java, intent).setup().get()
        assertTrue(companion.isFinishing)
        assertNull(companion.getDialog())
    }

    @Test
    fun exitFinishesTheApp() {
        val root = Host.launch().get()
        // After exit the activity finishes and isAdFree reports true.
        root.binding.toolbar.menu.performIdentifierAction(R.id.exit, 0)
        assertTrue(root.isFinishing)
        assertTrue(app.isAdFree())
    }

    @Test
    fun toastsGoToTheMainThreadAndOnlyTheLatestStays() {
        Host.launch()
        // A toast from a worker thread appears once the main looper idles. INFO gives a short
        // toast.
        val worker = Thread { app.showToast("first", App.ToastType.INFO) }.apply { start() }
        worker.join()
        Host.idle(50)
        val first = ShadowToast.getLatestToast()
        assertEquals(Toast.LENGTH_SHORT, first.duration)
        // An ERROR toast is long and cancels the previous toast.
        app.showToast("failed", App.ToastType.ERROR)
        Host.idle(50)
        assertEquals("failed", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertTrue(shadowOf(first).isCancelled)
    }

    @Test
    fun permissionCodesMapToTheirPermissions() {
        // Code 100 pairs with CAMERA in any letter case, 101 with read storage and 103 with write
        // storage. A mismatched code, a denial or an unknown code gives false.
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        assertTrue(ServiceCompanion.isPermissionGranted(100, arrayOf("ANDROID.PERMISSION.CAMERA"), granted))
        assertTrue(ServiceCompanion.isPermissionGranted(101, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), granted))
        assertTrue(ServiceCompanion.isPermissionGranted(103, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted))
        assertFalse(ServiceCompanion.isPermissionGranted(102, arrayOf(Manifest.permission.CAMERA), granted))
        assertFalse(ServiceCompanion.isPermissionGranted(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertFalse(ServiceCompanion.isPermissionGranted(99, arrayOf(Manifest.permission.CAMERA), granted))
    }

    @Test
    fun codesAreGroupedAndDomainsMatchLongestNameFirst() {
        // formatCode groups digits in threes from the right with commas, so "1234567" becomes
        // "1,234,567", and empty input stays empty.
        assertEquals("", App.formatCode(""))
        assertEquals("123,456", App.formatCode("123456"))
        assertEquals("1,234,567", App.formatCode("1234567"))
        // Matching ignores case, a name that fits two known entries gets the longer domain, and an
        // unknown name gives null.
        assertEquals("cloud.google.com", App.findDomainIcon("My Google Cloud"))
        assertEquals("google.com", App.findDomainIcon("GOOGLE mail"))
        assertNull(App.findDomainIcon("nothing known"))
    }
}
