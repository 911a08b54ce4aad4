/*
 * Exercises the settings tab at index 2 and the app lock at launch: preference screens, validation
 * of typed values, encrypted storage of the PIN and backup password, the biometrics switch and the
 * PIN dialog. nested() opens the "security" sub-screen and returns the fragment on top. enter()
 * drives an edit dialog through its OK button and hands back its field for checks. Launch tests
 * start the activity with Host.launch and then answer either the PIN dialog, found by title, or
 * the biometric prompt through Robolectric's shadow.
 */
package app.accounts

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import devicekeystore.AndroidKeyStoreStandIn
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.Host
import info.altezo.gac.mobile.PasswordFragment
import info.altezo.gac.mobile.fragments.RootActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = Host.app
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var root: RootActivity

    /**
     * Registers the AndroidKeyStoreStandIn provider before each test, so that values can be
     * encrypted with a keystore key.
     */
    @Before
    fun keystore() { Security.addProvider(AndroidKeyStoreStandIn()) }

    /**
     * Providers are JVM-wide, so removing it by the name AndroidKeyStore keeps its keys out of the
     * next test.
     */
    @After
    fun noKeystore() { Security.removeProvider("AndroidKeyStore") }

    private fun settings(): SecuritySettingsFragment {
        root = Host.open(2)
        return root.getCurrentFragment() as SecuritySettingsFragment
    }

    /**
     * Clicking "security" adds another SecuritySettingsFragment, and after idling it is the last
     * one in the fragment manager.
     */
    private fun SecuritySettingsFragment.nested(): SecuritySettingsFragment {
        findPreference<Preference>("security")!!.performClick()
        Host.idle(200)
        return root.supportFragmentManager.fragments.filterIsInstance<SecuritySettingsFragment>().last()
    }

    /** Opens the preference's dialog, types value and presses OK. */
    private fun SecuritySettingsFragment.enter(key: String, value: String): EditText {
        findPreference<Preference>(key)!!.performClick()
        Host.idle(100)
        // The dialog comes from the last DialogFragment. The EditText is returned so callers can
        // still check its input type and error after OK closes the dialog.
        val dialog = root.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog!!
        val edit = dialog.findViewById<EditText>(android.R.id.edit)
        edit.setText(value)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        return edit
    }

    @Test
    fun showsThePreferencesAndANestedScreenUntilBack() {
        val top = settings()
        // Each key must exist on the top screen, including keys such as backup_pwd that are also
        // shown on the nested screen.
        listOf("scan_over", "auto_icon", "clip_token", "real_time", "ntp_host", "ntp_period", "no_real_time_msg", "use_app_pin",
            "app_pin", "use_bio", "backup_pwd", "backup_file").forEach { assertTrue(it, top.findPreference<Preference>(it) != null) }
        val nested = top.nested()
        // The nested screen is a separate fragment instance and is the resumed one.
        assertTrue(nested !== top && nested.isResumed)
        assertTrue(nested.findPreference<Preference>("backup_pwd")!!.isShown)
        root.onBackPressed()
        Host.idle(200)
        // Back removes the nested fragment and resumes the top one.
        assertFalse(nested.isAdded)
        assertTrue(top.isResumed)
    }

    @Test
    fun backupPasswordIsCheckedMaskedAndStoredEncrypted() {
        val screen = settings().nested()
        // "weak" is rejected, and the field uses the password variation so the text is masked.
        val edit = screen.enter("backup_pwd", "weak")
        assertTrue(edit.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
        assertEquals("Password too short (min: 7 chars)", ShadowToast.getTextOfLatestToast())
        // Pressing done on the keyboard puts the same message on the field as its error.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Password too short (min: 7 chars)", edit.error)
        // A valid password is accepted, and the summary shows asterisks instead of the text.
        screen.enter("backup_pwd", "Secret12")
        assertEquals("********", screen.findPreference<Preference>("backup_pwd")!!.summary)
        // The value is stored encrypted under backup_pwd_enc with version "1.0". The plain key is
        // left unset, and getBackupPassword decrypts it back.
        assertEquals("1.0", prefs.getString("backup_pwd_enc_ver", null))
        assertFalse(prefs.getString("backup_pwd_enc", "")!!.contains("Secret12"))
        assertNull(prefs.getString("backup_pwd", null))
        assertEquals("Secret12", app.getBackupPassword(prefs))
        // opened again, the screen shows it decrypted
        root.onBackPressed()
        val again = settings()
        assertEquals("Secret12", again.findPreference<EditTextPreference>("backup_pwd")!!.text)
    }

    @Test
    fun appPinIsCheckedAndShownWhenUnmasked() {
        // With unmask_app_pin set, the PIN field is plain numeric input without the password
        // variation. "12" is refused as too short, and "4321" is stored and read back.
        prefs.edit().putBoolean("unmask_app_pin", true).commit()
        val screen = settings().nested()
        val edit = screen.enter("app_pin", "12")
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_NORMAL, edit.inputType)
        assertEquals("PIN is too short", ShadowToast.getTextOfLatestToast())
        screen.enter("app_pin", "4321")
        assertEquals("4321", app.getPinSetting(prefs))
    }

    @Test
    fun backupFileNameAndSyncPeriodAreChecked() {
        prefs.edit().putBoolean("real_time", true).putString("ntp_host", "[none").commit()
        val screen = settings()
        // 2000 lies outside 1-1440 and is refused. "0030" is accepted and shown as "30", so the
        // value is parsed as a number before display.
        screen.enter("ntp_period", "2000")
        assertEquals("Valid range: 1-1440", ShadowToast.getTextOfLatestToast())
        screen.enter("ntp_period", "0030")
        assertEquals("30", screen.findPreference<Preference>("ntp_period")!!.summary)
        val security = screen.nested()
        // The backup file name on the nested screen uses the same rule as the backup screen, so
        // the dot is refused and "mine" becomes the summary.
        security.enter("backup_file", "bad.name")
        assertEquals("Illegal char: '.'. Allowed [0-9a-zA-Z\\-\\_]", ShadowToast.getTextOfLatestToast())
        security.enter("backup_file", "mine")
        assertEquals("mine", security.findPreference<Preference>("backup_file")!!.summary)
    }

    @Test
    fun plainSecretsMoveIntoTheirEncryptedPreferences() {
        // Opening settings moves plain app_pin and backup_pwd values into their encrypted keys
        // with version "1.0" and removes the plain ones, and both getters still return the old
        // values.
        prefs.edit().putString("app_pin", "2468").putString("backup_pwd", "Legacy123").commit()
        settings()
        assertFalse(prefs.contains("app_pin") || prefs.contains("backup_pwd"))
        assertEquals("1.0", prefs.getString("app_pin_enc_ver", null))
        assertEquals("2468", app.getPinSetting(prefs))
        assertEquals("Legacy123", app.getBackupPassword(prefs))
    }

    @Test
    fun biometricsSwitchFollowsTheDevice() {
        // When the device cannot authenticate, a stored use_bio of true still shows the switch
        // off, and clicking it only raises a toast about biometrics.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        prefs.edit().putBoolean("use_bio", true).commit()
        val bio = settings().nested().findPreference<SwitchPreferenceCompat>("use_bio")!!
        assertFalse(bio.isChecked)
        bio.performClick()
        Host.idle(100)
        assertFalse(bio.isChecked)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("biometrics"))
        // enrolled meanwhile, on the same screen: the switch now turns on
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        bio.performClick()
        Host.idle(100)
        assertTrue(bio.isChecked)
    }

    @Test
    fun turningBiometricsOffNeedsAPrompt() {
        // Launching with biometrics on and no PIN opens a prompt first, and it must succeed before
        // the tabs can be used.
        prefs.edit().putBoolean("use_bio", true).putBoolean("use_app_pin", false).commit()
        root = Host.launch().get()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.idle(100)
        root.tabs.selectTab(root.tabs.getTabAt(2))
        Host.idle(200)
        val bio = (root.getCurrentFragment() as SecuritySettingsFragment).nested().findPreference<SwitchPreferenceCompat>("use_bio")!!
        // The switch stays on while the prompt is open and only turns off after a successful
        // match.
        bio.performClick()
        Host.idle(100)
        assertTrue(bio.isChecked)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.idle(100)
        assertFalse(bio.isChecked)
        // a failed match keeps the one prompt; the sixth failure in a row closes it
        bio.performClick()
        Host.idle(100)
        // After these two clicks a prompt is open, and the loop checks that each failure keeps
        // that same prompt.
        bio.performClick()
        Host.idle(100)
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        repeat(6) {
            assertSame(prompt, ShadowBiometricPrompt.getCurrentPrompt())
            ShadowBiometricPrompt.failCurrentSessionOnce()
            Host.idle(100)
        }
        // After the sixth failure the prompt is gone and the switch keeps its checked state,
        // because no match succeeded.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(bio.isChecked)
    }

    /**
     * Takes the last shown dialog titled "Enter PIN", so other dialogs shown during launch do not
     * match.
     */
    private fun pinDialog() = ShadowDialog.getShownDialogs().last { shadowOf(it as android.app.AlertDialog).title == "Enter PIN" } as android.app.AlertDialog

    private fun enterPin(pin: String) {
        val dialog = pinDialog()
        val edit = findEdit(dialog.window!!.decorView)!!
        edit.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null when there
     * is none.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test
    fun theRightPinShowsTheContent() {
        // The content stays invisible until the right PIN. A wrong one raises the failed-login
        // count to 1, and the right one resets it to 0.
        prefs.edit().putBoolean("use_app_pin", true).putString("app_pin", "1234").commit()
        root = Host.launch().get()
        val content = root.findViewById<View>(android.R.id.content)
        assertEquals(View.INVISIBLE, content.visibility)
        enterPin("0000")
        assertEquals(1, app.getFailedLogins())
        enterPin("1234")
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(0, app.getFailedLogins())
    }

    @Test
    fun wrongPinsWipeTheAccounts() {
        app.saveAccount(AccountModel(false, "a", "JBSWY3DPEHPK3PXP"), true)
        prefs.edit().putBoolean("use_app_pin", true).putString("app_pin", "1234").commit()
        root = Host.launch().get()
        // Five wrong PINs keep the account and warn that the next failure deletes the accounts.
        // The sixth deletes them, shows a toast and lets the content show.
        repeat(5) { enterPin("0000") }
        assertTrue(app.hasAccount("a"))
        assertTrue(shadowOf(pinDialog()).message.toString().contains("Accounts will be deleted next time"))
        enterPin("0000")
        assertFalse(app.hasAccount("a"))
        assertEquals("Accounts deleted due many failed logins", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, root.findViewById<View>(android.R.id.content).visibility)
    }

    @Test
    fun cancellingThePinExits() {
        prefs.edit().putBoolean("use_app_pin", true).putString("app_pin", "1234").commit()
        root = Host.launch().get()
        // Cancelling the PIN dialog finishes the root activity.
        pinDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle(100)
        assertTrue(root.isFinishing)
    }

    @Test
    fun biometricsComeBeforeThePin() {
        // With both locks on, a successful biometric prompt alone makes the content visible,
        // without the PIN.
        prefs.edit().putBoolean("use_bio", true).putBoolean("use_app_pin", true).putString("app_pin", "1234").commit()
        root = Host.launch().get()
        val content = root.findViewById<View>(android.R.id.content)
        assertEquals(View.INVISIBLE, content.visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.idle(100)
        assertEquals(View.VISIBLE, content.visibility)
    }

    @Test
    fun encryptedSettingsNeedVersion10AndPlainValuesComeFirst() {
        // The value is encrypted with the same ksCrypto the app uses. Under version "2.0"
        // decryptLegacy gives null, and only "1.0" is decrypted.
        val enc = App.ksCrypto.encrypt("9999").value as String
        prefs.edit().putString("app_pin_enc", enc).putString("app_pin_enc_ver", "2.0").commit()
        assertNull(app.decryptLegacy("app_pin_enc", prefs))
        prefs.edit().putString("app_pin_enc_ver", "1.0").commit()
        assertEquals("9999", app.getPinSetting(prefs))
        // A plain app_pin value is read before the encrypted one.
        prefs.edit().putString("app_pin", "1111").commit()
        assertEquals("1111", app.getPinSetting(prefs))
        assertEquals("PIN is empty", PasswordFragment.validatePin(""))
        assertNull(PasswordFragment.validatePin("1234"))
        // The sync period listener refuses 0 and non-numbers and accepts 1440, the top of the
        // range.
        val period = SecuritySettingsFragment.PeriodChangeListener()
        val p = Preference(app)
        assertFalse(period.onPreferenceChange(p, "0"))
        assertFalse(period.onPreferenceChange(p, "x"))
        assertTrue(period.onPreferenceChange(p, "1440"))
    }
}
