/*
 * Exercises the backup screen under Robolectric by seeding preferences and two accounts, opening
 * the tab at index 1 and clicking the fragment's cards and buttons. saveThenRestore is the shared
 * round trip. It snapshots the accounts, saves, wipes storage, restores, asserts the snapshot is
 * back and then returns the latest toast, so each test can check both the data and the reported
 * counts. Host.idle after each click lets queued main-thread work finish before views, files or
 * toasts are read.
 */
package app.accounts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import androidx.preference.PreferenceManager
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.Host
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gac.mobile.fragments.RootActivity.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Getters rather than stored values, so every access reads the current Host application and
     * download directory instead of one captured when the test object is built.
     */
    private val app get() = Host.app
    private lateinit var root: RootActivity
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Boolean values go through putBoolean and anything else is written as its string, so
     * "scan_over" to false stays a Boolean. commit writes synchronously, so the screen sees the
     * values when it opens. The second account sets algorithm, length 8 and step 60, so the round
     * trip also compares non-default fields.
     */
    private fun open(vararg prefs: Pair<String, Any>): BackupFragment {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        prefs.forEach { (k, v) -> if (v is Boolean) edit.putBoolean(k, v) else edit.putString(k, v.toString()) }
        edit.commit()
        app.saveAccount(AccountModel(false, "Mail", "JBSWY3DPEHPK3PXP", 0), true)
        app.saveAccount(AccountModel(false, "Bank", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1, "HmacSHA256", 8, 60), true)
        root = Host.open(1)
        return root.getCurrentFragment() as BackupFragment
    }

    /**
     * Projects each account onto name, code, algorithm, length and step, so the before/after
     * comparison ignores every other field.
     */
    private fun accounts() = app.loadAccounts().map { listOf(it.account, it.code, it.algo, it.len, it.step) }

    private fun saveThenRestore(f: BackupFragment, card: android.view.View): String {
        val before = accounts()
        card.performClick()
        f.binding.save.performClick()
        Host.idle(100)
        // Wiping between save and restore makes the restore count come only from the backup, which
        // is why a round trip of the two seeded accounts reports "Added: 2, updated: 0".
        app.clearAccounts()
        f.binding.restore.performClick()
        Host.idle(100)
        assertEquals(before, accounts())
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun cardsEnableSaveAndRestore() {
        // Before a card is chosen, save is off and card, card2 and card3 are disabled. card0
        // enables both save and restore, while cardcp keeps save on, turns restore off and shows
        // selectOne.
        val f = open()
        assertFalse(f.binding.save.isEnabled)
        assertFalse(f.binding.card.isEnabled || f.binding.card2.isEnabled || f.binding.card3.isEnabled)
        f.binding.card0.performClick()
        Host.idle(50)
        assertTrue(f.binding.card0.isChecked && f.binding.save.isEnabled && f.binding.restore.isEnabled)
        f.binding.cardcp.performClick()
        Host.idle(50)
        assertTrue(f.binding.save.isEnabled)
        assertFalse(f.binding.restore.isEnabled)
        assertTrue(f.binding.selectOne.isShown)
        // The model keeps one flag per card, and after both clicks the first and the last of the
        // five are set.
        assertEquals(listOf(true, false, false, false, true), root.model.checkedFlags.value!!.toList())
    }

    @Test
    fun plainBackupGoesThroughTheLocalFile() {
        val f = open()
        // Without a password the backup goes to gac-codes.txt in Downloads as text that starts
        // with "[" and holds the code in clear, and the label shows the path relative to storage.
        assertEquals("Added: 2, updated: 0, ignored due errors: 0", saveThenRestore(f, f.binding.card0))
        val text = File(downloads, "gac-codes.txt").readText()
        assertTrue(text, text.startsWith("[") && "JBSWY3DPEHPK3PXP" in text)
        assertEquals("Download/gac-codes.txt", f.binding.txtLocalFile.text.toString())
    }

    @Test
    fun encryptedBackupNeedsTheSamePassword() {
        // With backup_pwd and backup_file set, the file is named mine.enc and does not hold the
        // code in clear. Restoring after the password changes fails with a toast and leaves
        // storage empty, because the accounts were wiped first.
        val f = open("backup_pwd" to "Secret12", "backup_file" to "mine")
        saveThenRestore(f, f.binding.card0)
        val file = File(downloads, "mine.enc")
        assertFalse(file.readText().contains("JBSWY3DPEHPK3PXP"))
        app.clearAccounts()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("backup_pwd", "Other123").commit()
        f.binding.restore.performClick()
        Host.idle(100)
        assertEquals("Can't decrypt backup. Check the backup password", ShadowToast.getTextOfLatestToast())
        assertTrue(app.loadAccounts().isEmpty())
    }

    @Test
    fun anExistingFileIsKeptWithoutOverwrite() {
        // With scan_over false, an existing file is left alone; mkdirs runs first so the file can
        // be written into a fresh Downloads directory.
        val f = open("scan_over" to false)
        File(downloads.apply { mkdirs() }, "gac-codes.txt").writeText("old")
        f.binding.card0.performClick()
        f.binding.save.performClick()
        Host.idle(100)
        assertEquals("Backup file exists. Use 'Overwrite' flag", ShadowToast.getTextOfLatestToast())
        assertEquals("old", File(downloads, "gac-codes.txt").readText())
    }

    @Test
    fun theClipboardWorksBothWays() {
        val f = open()
        // The clipboard round trip reports the same counts as the file. Clipboard text that is not
        // a plain backup is reported as encrypted and needing a password.
        assertEquals("Added: 2, updated: 0, ignored due errors: 0", saveThenRestore(f, f.binding.cardcp))
        (root.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("x", "not a backup"))
        f.binding.restore.performClick()
        Host.idle(100)
        assertEquals("Backup is encrypted. Set the backup password in Settings", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theWatchsAccountsAndCountArrive() {
        val f = open()
        // Lines are name and code separated by colons. The spaced code of the first line is stored
        // without its spaces, "Mail" already exists and so counts as updated, and "bad!" is
        // rejected and counted under errors.
        root.onEvent(NotificationType.GearAccounts, "Watch:JBSW Y3DP EHPK 3PXP:4\nMail:GEZDGNBVGY3TQOJQ\nbad!:JBSWY3DPEHPK3PXP")
        Host.idle(100)
        assertEquals("Added: 1, updated: 1, ignored due errors: 1", ShadowToast.getTextOfLatestToast())
        assertEquals("JBSWY3DPEHPK3PXP", app.findAccount("Watch")!!.code)
        // A count event from the watch is written straight into txtGearAccts.
        root.onEvent(NotificationType.GearCount, 3)
        assertEquals("3", f.binding.txtGearAccts.text.toString())
    }

    @Test
    fun askingTheWatchNeedsAChannel() {
        val f = open()
        // With no channel open to a watch, the request fails and the reason is shown in the toast.
        f.binding.fabFromWatch.performClick()
        Host.idle(100)
        assertEquals("Send failed: No channel", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun validatorsFollowTheOldScreensRules() {
        // File names are at most 25 characters of letters, digits, hyphen and underscore.
        // Passwords need at least 7 characters with a lower-case letter, an upper-case letter and
        // a digit, so "abcdefg1" fails and "Abcdefg1" passes.
        assertNull(BackupFragment.validateFileName("my-backup_1"))
        assertEquals("File name too long, max: 25", BackupFragment.validateFileName("a".repeat(26)))
        assertEquals("Illegal char: '.'. Allowed [0-9a-zA-Z\\-\\_]", BackupFragment.validateFileName("a.txt"))
        assertEquals("Password too short (min: 7 chars)", BackupFragment.validatePassword("Ab1"))
        assertEquals("Password should contain 1 lower, 1 upper case, and 1 digit", BackupFragment.validatePassword("abcdefg1"))
        assertNull(BackupFragment.validatePassword("Abcdefg1"))
    }
}
