/*
 * Exercises the watch integrations end to end under Robolectric. Each test installs companion
 * packages and stores accounts before opening RootActivity through Host, then drives a watch from
 * outside: SAPeerAgent connections and messages, ConnectIQ app events, or direct calls on
 * RootActivity and its fragments. After idling so replies land, assertions read peer.received,
 * iq.sent, the latest toast and root.model.watchIcon. The watch version and time delta are set on
 * App itself rather than on an instance, so forgetTheWatch resets them after every test.
 */
package info.altezo.gac.mobile

import android.content.pm.PackageInfo
import android.view.View
import app.accounts.AccountExport
import app.accounts.AccountListFragment
import app.accounts.AddAccountFragment
import app.accounts.BackupFragment
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.samsung.android.sdk.accessory.SAPeerAgent
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchesTest {
    /**
     * A getter, so each test reads the application of its own Robolectric environment.
     */
    private val app get() = Host.app
    /**
     * Set by start; any test using root or list() must call start, directly or through
     * samsungWatch, first.
     */
    private lateinit var root: RootActivity

    @After
    fun forgetTheWatch() {
        // These values are set on App itself rather than on an instance and would otherwise carry
        // into the next test.
        App.setWatchVersion(null)
        App.setTimeDelta(0)
    }

    private fun start(vararg packages: String, accounts: List<AccountModel> = emptyList()): RootActivity {
        // Packages and accounts are put in place before Host.open, so the app sees them at
        // startup.
        packages.forEach { p -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = p }) }
        accounts.forEach { app.saveAccount(it, true) }
        root = Host.open()
        return root
    }

    /** The Samsung accessory framework brings up MessageJobs; a watch app then connects. */
    private fun samsungWatch(appName: String = "GAClient", version: String = "2.1"): SAPeerAgent {
        // One account keeps the defaults and one sets HmacSHA256, 8 digits and 60 s; both shapes
        // show up in the payload assertions below.
        start("com.samsung.accessory", accounts = listOf(AccountModel(false, "Mail", "JBSWY3DPEHPK3PXP", 0),
            AccountModel(false, "Bank", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1, "HmacSHA256", 8, 60)))
        val until = System.currentTimeMillis() + 5000
        // Waits up to 5 s of real time for MessageJobs to come up; if it never does, the !! below
        // throws.
        while (app.getMessageJobs() == null && System.currentTimeMillis() < until) Host.idle(50)
        val peer = SAPeerAgent(appName, version, "Galaxy Watch", 7)
        // The connection result is ignored here; tests that expect a refusal call
        // requestConnection again themselves.
        peer.requestConnection(app.getMessageJobs()!!)
        return peer
    }

    /**
     * The cast holds only while the accounts tab is current.
     */
    private fun list() = root.getCurrentFragment() as AccountListFragment

    @Test
    fun aSamsungWatchConnectsAndItsCommandsArrive() {
        val peer = samsungWatch()
        // A connection records the peer's version on App.
        assertEquals("2.1", App.getWatchVersion())
        assertEquals(app.getJobs(), app.getMessageJobs())
        root.tabs.selectTab(root.tabs.getTabAt(1))
        Host.idle(200)
        // "GearCount 3" is answered with OK and its number appears on the Backup tab opened above.
        peer.send("GearCount 3")
        Host.idle(100)
        assertEquals(listOf("OK"), peer.received)
        assertEquals(R.drawable.gear, root.model.watchIcon.value)
        assertEquals("3", (root.getCurrentFragment() as BackupFragment).binding.txtGearAccts.text.toString())
        // The account's name comes from the text before the first ':', so "Watch" is what gets
        // stored.
        peer.send("GearAccounts Watch:JBSWY3DPEHPK3PXP:5")
        Host.idle(100)
        assertTrue(app.hasAccount("Watch"))
    }

    @Test
    fun otherAppsAndABusyIconAreRejected() {
        // samsungWatch connects once itself; the assertion is on a second request from the peer
        // named Other.
        assertFalse(samsungWatch(appName = "Other").requestConnection(app.getMessageJobs()!!))
        // With another watch's icon already showing, even a peer with the expected name is
        // refused.
        root.updateWatchIcon(R.drawable.garmin)
        assertFalse(SAPeerAgent("GAClient", "2.1", "Watch 2", 8).requestConnection(app.getMessageJobs()!!))
    }

    @Test
    fun sendingSelectedAccountsToTheSamsungWatch() {
        val peer = samsungWatch()
        peer.send("ScanCode")
        Host.idle(100)
        // The send panel stays hidden until accounts are checked.
        assertFalse(list().binding.sendPanel.isShown)
        list().binding.checkAll.performClick()
        Host.idle(100)
        assertTrue(list().binding.sendPanel.isShown)
        list().binding.sendButton.performClick()
        Host.idle(100)
        // The reply is the command, the version, then every selected account's fields joined by
        // ':'; the third field, 1 here, follows the boolean that buildSamsungPayload gets, as
        // payloadsFollowEachWatchsFormat shows.
        assertEquals("ScanCode 2.1 Mail:JBSWY3DPEHPK3PXP:1:0:HmacSHA1:6:30:Bank:GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ:1:1:HmacSHA256:8:60", peer.received.last())
        assertEquals("2 account sent to watch", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAddPageSendsItsAccountOrSaysThereIsNoChannel() {
        // Version 2.0 makes the reply leave out the period, as the expected string below shows.
        val peer = samsungWatch(version = "2.0")
        root.updateWatchIcon(R.drawable.gear)
        list().binding.refreshButton.performClick()
        Host.idle(300)
        val page = root.getCurrentFragment() as AddAccountFragment
        // a scanned code without a secret is refused, not sent
        Host.scan(root, "otpauth://totp/Solo?issuer=Solo")
        page.binding.sendButton.performClick()
        Host.idle(100)
        // The scanned URI carries no secret, so the code field is left empty and sending is
        // refused with this error.
        assertEquals("Code is empty", page.binding.code.error)
        page.binding.manual.performClick()
        page.binding.accountName.setText("Solo")
        page.binding.code.setText("JBSWY3DPEHPK3PXP")
        // the socket answers on the channel of the watch's last command
        peer.send("ScanCode")
        page.binding.sendButton.performClick()
        Host.idle(100)
        assertEquals("ScanCode 2.0 Solo:JBSWY3DPEHPK3PXP:1:1000000:HmacSHA1:6", peer.received.last())
        assertEquals("Account Solo sent", ShadowToast.getTextOfLatestToast())
        // With the socket cleared, the same send reports that no channel is left.
        app.setMessageSocket(null)
        page.binding.sendButton.performClick()
        Host.idle(100)
        assertEquals("Send failed: No channel", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGarminWatchIsLoadedAnswersAndGetsTheAccounts() {
        val device = IQDevice(42, "Fenix")
        val iq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS)
        iq.addDevice(device)
        start("com.garmin.android.apps.connectmobile", accounts = listOf(AccountModel(false, "Mail", "JBSWY3DPEHPK3PXP", 0),
            AccountModel(false, "Strong", "JBSWY3DPEHPK3PXP", 1, "HmacSHA512", 6, 30)))
        // A "hello" event from the watch app sets the icon and is answered with ["ok"].
        iq.raiseAppEvent(device, IQApp(RootActivity.GARMIN_ID), listOf("hello"))
        Host.idle(300)
        assertEquals(R.drawable.garmin, root.model.watchIcon.value)
        assertEquals(listOf("ok"), iq.sent.last())
        list().binding.checkAll.performClick()
        list().binding.sendButton.performClick()
        Host.idle(300)
        assertEquals("1 account(s) sent to Garmin", ShadowToast.getTextOfLatestToast())
        @Suppress("UNCHECKED_CAST") val sent = iq.sent.last() as Map<String, Any>
        // Only Mail arrives: Strong uses HmacSHA512, and the toast counts one account.
        assertEquals(listOf(listOf("Mail", "JBSWY3DPEHPK3PXP", 0, 0, 6, 30)), sent["ac"])
    }

    @Test
    fun fitbitSendsAtMost15AndTheWatchIconClearsWithoutPings() {
        // Seventeen accounts against a limit of 15 leave two unsent, as the toast says.
        val accounts = (1..17).map { AccountModel(false, "acct$it", "JBSWY3DPEHPK3PXP", it) }
        start(accounts = accounts)
        root.updateWatchIcon(R.drawable.fitbit)
        list().binding.checkAll.performClick()
        list().binding.sendButton.performClick()
        Host.idle(100)
        assertEquals("15 account(s) sent to Fitbit\n2 not sent due 15 max limit\nTap Send again to send remaining", ShadowToast.getTextOfLatestToast())
        // no ping for more than 3 s
        App.setTimeDelta(4000)
        Host.idle(1200)
        assertNull(root.model.watchIcon.value)
        assertEquals(View.GONE, list().binding.sendPanel.visibility)
    }

    @Test
    fun aFitbitPinRequestAsksForSixDigits() {
        start()
        // The FbPin event opens the PIN dialog and sets the icon asserted below.
        root.onEvent(RootActivity.NotificationType.FbPin, null)
        fun answer(pin: String) {
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            // Depth-first search for the dialog's first EditText, as StartApp.firstEdit does.
            fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
            edit(dialog.window!!.decorView)!!.setText(pin)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            Host.idle(300)
        }
        assertEquals(R.drawable.fitbit, root.model.watchIcon.value)
        answer("12")
        // "12" is refused and the dialog comes back with this title.
        assertEquals("Wrong input. Enter 6 digits again", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
        answer("123456")
        // Six digits are accepted and the progress view shows.
        assertTrue(root.binding.progress.isShown)
    }

    @Test
    fun payloadsFollowEachWatchsFormat() {
        start(accounts = listOf(AccountModel(false, "a", "JBSWY3DPEHPK3PXP", 0, "HmacSHA256", 8, 60),
            AccountModel(false, "b", "GEZDGNBVGY3TQOJQ", 1, "HmacSHA512", 6, 30), AccountModel(false, "c", "JBSWY3DPEHPK3PXP", 2)))
        val f = list()
        // Only a and b are selected, so c appears in no payload below.
        f.adapter!!.getAccount(0)!!.isClicked = true
        f.adapter!!.getAccount(1)!!.isClicked = true
        App.setWatchVersion("1.0")
        // Version 1.0 sends only four fields per account; 2.0 adds algorithm and digits, and 2.1
        // adds the period.
        assertEquals("a:JBSWY3DPEHPK3PXP:1:0:b:GEZDGNBVGY3TQOJQ:1:1", f.buildSamsungPayload(true))
        App.setWatchVersion("2.0")
        assertEquals("a:JBSWY3DPEHPK3PXP:0:0:HmacSHA256:8:b:GEZDGNBVGY3TQOJQ:0:1:HmacSHA512:6", f.buildSamsungPayload(false))
        App.setWatchVersion("2.1")
        assertEquals("a:JBSWY3DPEHPK3PXP:0:0:HmacSHA256:8:60:b:GEZDGNBVGY3TQOJQ:0:1:HmacSHA512:6:30", f.buildSamsungPayload(false))
        // The wear payload keeps the 2.1 fields but separates accounts with '|'.
        assertEquals("a:JBSWY3DPEHPK3PXP:1:0:HmacSHA256:8:60|b:GEZDGNBVGY3TQOJQ:1:1:HmacSHA512:6:30", f.buildWearPayload(true))
        // Fitbit leaves SHA512 out
        assertEquals("[\"\",0,[[\"a\",\"JBSWY3DPEHPK3PXP\",0,1,8,60]]]" to 1, f.buildFitbitPayload(false))
        // With both flags true the export has ov 1 and one account; with false it keeps both
        // selected accounts.
        val export = AccountExport.toJsonObject(f.adapter!!.getAccounts()!!, true, true)
        assertEquals(1, export.getInt("ov"))
        assertEquals(1, export.getJSONArray("ac").length())
        assertEquals(2, AccountExport.toJsonObject(f.adapter!!.getAccounts()!!, false).getJSONArray("ac").length())
    }

    @Test
    fun commandsAreDispatchedByPrefix() {
        start()
        // A separate MessageJobs built here, not the app's own, still reaches the RootActivity's
        // icon.
        val jobs = MessageJobs(app)
        jobs.commandHandler("ScanCode anything")
        Host.idle(100)
        assertEquals(R.drawable.gear, root.model.watchIcon.value)
        root.model.watchIcon.value = null
        // Neither a command that only starts with GearCount nor an unknown one changes the icon,
        // while "GearCount 4" below sets it.
        jobs.commandHandler("GearCountless")
        jobs.commandHandler("Unknown 1")
        Host.idle(100)
        assertNull(root.model.watchIcon.value)
        jobs.commandHandler("GearCount 4")
        Host.idle(100)
        assertEquals(R.drawable.gear, root.model.watchIcon.value)
    }
}
