/*
 * Robolectric tests of the account list page. Each test first writes preferences and accounts into
 * the shared app through start, then opens the root activity and reads the list fragment's rows,
 * toolbar menu, dialogs, toasts and the app's store. Expected codes come from TotpGenerator run on
 * the same corrected clock the app uses. Some tests shift that clock through App's time delta or
 * answer a real SNTP request on the loopback port, so the delta is reset after every test.
 */
package app.accounts

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.Host
import info.altezo.gac.mobile.SntpClient
import info.altezo.gac.mobile.TotpGenerator
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AccountListTest {
    private val app get() = Host.app
    private lateinit var root: RootActivity

    /**
     * The time delta lives in App rather than in the test instance, so a delta left behind here
     * would shift the clock of the next test.
     */
    @After
    fun resetClock() = App.setTimeDelta(0)

    /**
     * The steps run in a fixed order: preferences and accounts must be in place before Host.open,
     * because the list fragment reads them when it is created.
     */
    private fun start(vararg accounts: AccountModel, prefs: Map<String, Any> = emptyMap()): AccountListFragment {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Booleans are written as booleans and everything else as its text, so a preference that
        // holds a number is stored as a string.
        prefs.forEach { (k, v) -> if (v is Boolean) edit.putBoolean(k, v) else edit.putString(k, v.toString()) }
        // commit writes synchronously, unlike apply, so the values are there before the activity
        // starts.
        edit.commit()
        // App seeds the built-in icons in the background when it is created
        val until = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds so that icon assertions don't race the background seeding;
        // after the time limit the test goes on without the icon.
        while (app.getStoredBitmap("google.com") == null && System.currentTimeMillis() < until) Thread.sleep(20)
        // saveAccount returns null on success, so any error text it returns fails the test here.
        accounts.forEach { assertNull(app.saveAccount(it, true)) }
        root = Host.open()
        return root.getCurrentFragment() as AccountListFragment
    }

    /**
     * Lists only the row views the RecyclerView has attached, in screen order, which is enough for
     * the few accounts used here.
     */
    private fun rows(f: AccountListFragment) = (0 until f.binding.accountList.childCount).map { f.binding.accountList.getChildAt(it) }
    private fun text(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /** The codes of this time window and the one before it, in case the window turned meanwhile. */
    private fun codes(secret: String, len: Int = 6, algo: String = "HmacSHA1", step: Int = 30) = (0..1).map {
        // The window counter is seconds divided by step, minus 0 or 1; at 95 s with a 30 s step
        // the two counters are 3 and 2.
        App.formatCode(TotpGenerator(secret, len, algo, step).generateToken(SntpClient.getCorrectedCurrentTime() / 1000 / step - it))
    }

    @Test
    fun listsStoredAccountsByOrderWithCodesAndIcons() {
        // The fourth argument is the order, so "second" with order 7 must sort after "first
        // google" with order 2; the rest are algorithm, digits and step.
        val f = start(AccountModel(false, "second", "JBSWY3DPEHPK3PXP", 7, "HmacSHA256", 8, 60),
            AccountModel(false, "first google", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 2))
        val rows = rows(f)
        assertEquals(listOf("first google", "second"), rows.map { text(it, R.id.txtAccount) })
        assertTrue(text(rows[1], R.id.txtCode) in codes("JBSWY3DPEHPK3PXP", 8, "HmacSHA256", 60))
        // An 8-digit code is shown as 10 characters, because formatCode adds two separators.
        assertEquals(10, text(rows[1], R.id.txtCode).length)
        // the name matches google.com, whose built-in icon App stored; "second" has the default
        // icon, tinted with the theme's colour
        val icon = rows[0].findViewById<ImageButton>(R.id.btn_edit)
        assertEquals(16, (icon.drawable as BitmapDrawable).bitmap.width)
        assertNull(icon.colorFilter)
        assertNotNull(rows[1].findViewById<ImageButton>(R.id.btn_edit).colorFilter)
        // Saving and reloading numbers the orders 0 and 1, whatever the 7 and 2 they started with.
        assertEquals(listOf(0, 1), app.loadAccounts().map { it.order })
    }

    @Test
    fun countdownShowsTheSecondsLeftAndRefreshesCodes() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"))
        // Seconds left in the current 30 s window, from 1 to 30; the 2 s tolerance covers time
        // that passes while the page starts.
        val left = 30 - System.currentTimeMillis() / 1000 % 30
        assertTrue(abs(f.binding.bkg.text.toString().toLong() - left) <= 2)
        // a boundary: the clock moves on 90 s, and the repeat's callback binds the new code
        App.setTimeDelta(90000)
        f.onDone()
        Host.idle(200)
        // Both the current and the previous window are accepted, in case the window turns during
        // idle.
        assertTrue(text(rows(f)[0], R.id.txtCode) in codes("JBSWY3DPEHPK3PXP"))
    }

    @Test
    fun selectingRowsCountsThemAndEnablesTheMenu() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), AccountModel(false, "b", "JBSWY3DPEHPK3PXP"))
        // Clicking the name toggles the row's selection rather than copying, and checks the card.
        rows(f)[0].findViewById<TextView>(R.id.txtAccount).performClick()
        Host.idle(100)
        assertTrue(rows(f)[0].findViewById<MaterialCardView>(R.id.card).isChecked)
        assertEquals("Selected 1", f.binding.txtSelected.text.toString())
        val menu = root.binding.toolbar.menu
        assertTrue(menu.findItem(R.id.delete).isEnabled)
        // The first click on checkAll selects every row, and the second click clears all of them,
        // which empties the count text and disables delete again.
        f.binding.checkAll.performClick()
        Host.idle(100)
        assertEquals("Selected 2", f.binding.txtSelected.text.toString())
        f.binding.checkAll.performClick()
        Host.idle(100)
        assertEquals("", f.binding.txtSelected.text.toString())
        assertFalse(menu.findItem(R.id.delete).isEnabled)
    }

    @Test
    fun deletesTheSelectedAccountsAfterConfirming() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), AccountModel(false, "b", "JBSWY3DPEHPK3PXP"))
        rows(f)[0].findViewById<TextView>(R.id.txtAccount).performClick()
        root.binding.toolbar.menu.performIdentifierAction(R.id.delete, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog title counts the selected accounts, not all of them.
        assertEquals("Delete 1 acct(s)?", org.robolectric.Shadows.shadowOf(dialog).title)
        // Nothing is removed until the positive button is pressed; after that both the list and
        // the store lose "a".
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        assertEquals("1 account(s) deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("b"), rows(f).map { text(it, R.id.txtAccount) })
        assertFalse(app.hasAccount("a"))
    }

    @Test
    fun copiesTheOneSelectedCodeWithoutCommas() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), AccountModel(false, "b", "JBSWY3DPEHPK3PXP"),
            prefs = mapOf("clip_token" to true))
        rows(f)[0].findViewById<TextView>(R.id.txtAccount).performClick()
        root.binding.toolbar.menu.performIdentifierAction(R.id.copy, 0)
        Host.idle(100)
        val clip = (root.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The displayed code contains separator commas, and the copied text must equal it with
        // those commas removed.
        assertEquals(text(rows(f)[0], R.id.txtCode).replace(",", ""), clip.getItemAt(0).text.toString())
        assertEquals("Token for a copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyWantsExactlyOneAccount() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), AccountModel(false, "b", "JBSWY3DPEHPK3PXP"),
            prefs = mapOf("clip_token" to true))
        // the item is only enabled for one selected account; its listener still checks the count
        f.binding.checkAll.performClick()
        // The item is forced on so that the listener runs with two accounts selected.
        root.binding.toolbar.menu.findItem(R.id.copy).isEnabled = true
        root.binding.toolbar.menu.performIdentifierAction(R.id.copy, 0)
        Host.idle(100)
        assertEquals("Select exactly one account to copy to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun draggingARowSwapsAndSavesTheOrder() {
        val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP", 0), AccountModel(false, "b", "JBSWY3DPEHPK3PXP", 1))
        val list = f.binding.accountList
        // Calls the adapter's move directly instead of simulating a drag gesture; the new order is
        // in the store as soon as the call returns.
        val moved = f.adapter!!.onItemMove(list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertTrue(moved)
        assertEquals(listOf("b", "a"), app.loadAccounts().map { it.account })
    }

    @Test
    fun editOpensTheAddPageWithTheAccount() {
        val f = start(AccountModel(false, "edited", "JBSWY3DPEHPK3PXP", 0, "HmacSHA256", 8, 60))
        // The icon button opens the add page for editing instead of toggling the selection, and
        // scannerActive turns true.
        rows(f)[0].findViewById<ImageButton>(R.id.btn_edit).performClick()
        Host.idle(500)
        assertTrue(root.model.scannerActive.value!!)
        val page = root.getCurrentFragment() as AddAccountFragment
        assertEquals("edited", page.binding.accountName.text.toString())
        assertEquals("JBSWY3DPEHPK3PXP", page.binding.code.text.toString())
        assertEquals("60", page.binding.step.text.toString())
    }

    @Test
    fun realTimeTakesTheDeltaFromTheNtpHost() {
        // The socket is bound on the loopback address before the page starts, so the app's request
        // to localhost on port 123 always finds a listener.
        val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))
        // The responder answers exactly one request on its own thread, with a clock 90 seconds
        // ahead.
        val responder = Thread { sntpReply(socket, 90_000) }.apply { start() }
        try {
            val f = start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"),
                prefs = mapOf("real_time" to true, "ntp_host" to "localhost", "no_real_time_msg" to false))
            // Waits for the reply to be sent, up to 5 seconds; idle then lets the app handle the
            // reply on the main thread.
            responder.join(5000)
            Host.idle(500)
            // The 2 s tolerance covers the round trip and the local clock moving on during the
            // exchange.
            assertTrue("delta ${App.getTimeDelta()}", abs(App.getTimeDelta() - 90_000) < 2000)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Got time from localhost"))
            f.onDone()
            Host.idle(200)
            assertTrue(text(rows(f)[0], R.id.txtCode) in codes("JBSWY3DPEHPK3PXP"))
        } finally {
            // Closing the socket in finally frees port 123 even when an assertion fails.
            socket.close()
        }
    }

    @Test
    fun realTimeGivesUpAfterRepeatedFailures() {
        // a host that can't be looked up fails at once each time
        start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), prefs = mapOf("real_time" to true, "ntp_host" to "[bad"))
        // The host can't be looked up, so every attempt fails at once; one second of idle is
        // enough for all the retries and the final toast.
        Host.idle(1000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't read time from [bad"))
        // After giving up, the delta stays 0, so codes keep following the device clock.
        assertEquals(0L, App.getTimeDelta())
    }

    @Test
    fun asksToEnableAnimationWhenAnimatorsAreOff() {
        // The setting must be 0 before start, because the check runs when the page opens.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        start(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"))
        val titles = ShadowDialog.getShownDialogs().map { org.robolectric.Shadows.shadowOf(it as android.app.AlertDialog).title }
        assertTrue(titles.toString(), "Enable Animation" in titles)
    }

    @Test
    fun nextSyncDelayNeverGoesBelow600ms() {
        val f = start()
        // This delta puts the corrected time 300 ms before the end of a 30 s window; that is below
        // the 600 ms floor, so the result is 600.
        App.setTimeDelta(29_700 - System.currentTimeMillis() % 30_000)
        assertEquals(600, f.nextSyncDelay(30_000))
        // Here the corrected time sits 10 s into the window, so about 20 000 ms remain and the
        // floor doesn't apply.
        App.setTimeDelta(10_000 - System.currentTimeMillis() % 30_000)
        assertTrue(abs(f.nextSyncDelay(30_000) - 20_000) < 100)
    }

    /** A one-shot SNTP server whose clock is ahead of this one by offsetMs. */
    private fun sntpReply(socket: DatagramSocket, offsetMs: Long) {
        // SNTP requests and replies are 48 bytes each.
        val buf = ByteArray(48)
        val req = DatagramPacket(buf, buf.size)
        socket.receive(req)
        val out = ByteArray(48)
        // The first header byte holds version 3 in bits 3 to 5 and mode 4, which marks the packet
        // as a server reply; the leap bits stay 0.
        out[0] = (4 or (3 shl 3)).toByte()
        // The request's transmit timestamp, at bytes 40 to 47, is copied to the originate field at
        // byte 24, which lets the client pair the reply with its request and time the round trip.
        System.arraycopy(buf, 40, out, 24, 8)
        val now = System.currentTimeMillis() + offsetMs
        // NTP seconds count from 1900, so the 2208988800 seconds between 1900 and 1970 are added
        // to Unix time.
        val secs = now / 1000 + 2208988800L
        // The milliseconds are scaled to a fraction in units of 2^-32 s; 500 ms gives 2^31.
        val frac = (now % 1000 shl 32) / 1000
        val ts = ByteBuffer.allocate(8).putInt(secs.toInt()).putInt(frac.toInt()).array()
        System.arraycopy(ts, 0, out, 32, 8)
        // The same timestamp is used as both receive and transmit time, which tells the client the
        // server answered instantly.
        System.arraycopy(ts, 0, out, 40, 8)
        socket.send(DatagramPacket(out, out.size, req.socketAddress))
    }
}
