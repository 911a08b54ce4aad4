/*
 * Robolectric tests of the add-account page and of the parsing helpers behind it. Each test opens
 * the page through open, which saves any given accounts, sets scan_over, starts the root activity
 * and taps the list's refresh button to reach the page. The page is then driven by typing into its
 * fields, by Host.scan with an otpauth or export URL, or by delivering a permission result.
 * Results are checked in the page's field errors, in toasts and in the app's stored accounts. The
 * last tests call the companion validators, the URL extractors and OtpMigrationParser directly,
 * without any UI.
 */
package app.accounts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import androidx.preference.PreferenceManager
import com.google.protobuf.ByteString
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.Host
import info.altezo.gac.mobile.OtpMigrationParser
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import proto.MigrationPayload
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AddAccountTest {
    private val app get() = Host.app
    private lateinit var root: RootActivity

    private fun open(vararg stored: AccountModel, scanOver: Boolean = true): AddAccountFragment {
        // scan_over is written before the page opens; tests that need a duplicate name refused
        // pass false here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_over", scanOver).commit()
        stored.forEach { app.saveAccount(it, true) }
        root = Host.open()
        (root.getCurrentFragment() as AccountListFragment).binding.refreshButton.performClick()
        // Idle lets the page switch finish before getCurrentFragment is read.
        Host.idle(300)
        return root.getCurrentFragment() as AddAccountFragment
    }

    private fun AddAccountFragment.type(name: String, secret: String, step: String = "30", domain: String = "") {
        // Checks the box only when it is unchecked, because clicking it again would undo manual
        // mode.
        if (!binding.manual.isChecked) binding.manual.performClick()
        binding.accountName.setText(name)
        binding.code.setText(secret)
        binding.step.setText(step)
        binding.domain.setText(domain)
    }

    @Test
    fun manualEntrySavesAndClosesBackToTheList() {
        val page = open()
        // The secret is typed with spaces; it must be stored without them.
        page.type("Work", "JBSW Y3DP EHPK 3PXP", "60", "example.com")
        // The spinner indexes 1 and 2 are expected to save HmacSHA256 and 8 digits.
        page.binding.algo.setSelection(1)
        page.binding.tokenLen.setSelection(2)
        // another tab and back pauses and resumes the page: what was typed stays
        root.tabs.selectTab(root.tabs.getTabAt(2))
        Host.idle(200)
        root.tabs.selectTab(root.tabs.getTabAt(0))
        Host.idle(200)
        page.binding.saveButton.performClick()
        Host.idle(500)
        assertEquals("Account Work saved.", ShadowToast.getTextOfLatestToast())
        // Saving returns to the list and clears scannerActive; the new account is the only row.
        val saved = app.findAccount("Work")!!
        assertEquals(listOf("JBFHX9CSUMMI2IFV", "HmacSHA256", 8, 60, "example.com"),
            listOf(saved.code, saved.algo, saved.len, saved.step, saved.domain))
        val list = root.getCurrentFragment() as AccountListFragment
        assertFalse(root.model.scannerActive.value!!)
        assertEquals("Work", list.binding.accountList.getChildAt(0).findViewById<android.widget.TextView>(R.id.txtAccount).text.toString())
    }

    @Test
    fun saveShowsEveryFieldsErrorAtOnce() {
        val page = open()
        // Every field is invalid at once, and one click must set all four errors rather than
        // stopping at the first.
        page.type("bad:name", "ABC1", "20", "no domain")
        page.binding.saveButton.performClick()
        // startsWith is used because the message goes on past the offending character.
        assertTrue(page.binding.accountName.error.startsWith("Illegal character in account: ':'"))
        assertEquals("Code is too short. Min length is 16", page.binding.code.error)
        assertEquals("Invalid step 20, must be in 30s to 120s range", page.binding.step.error)
        assertEquals("Invalid format", page.binding.domain.error)
        assertNull(app.findAccount("bad:name"))
    }

    @Test
    fun anExistingNameIsRefusedWithoutOverwrite() {
        // With overwrite off, the stored account is left untouched and only a toast reports the
        // clash.
        val page = open(AccountModel(false, "Mail", "JBFHX9CSUMMI2IFV"), scanOver = false)
        page.type("Mail", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        page.binding.saveButton.performClick()
        Host.idle(100)
        assertEquals("Account exists. Use Overwrite in Settings", ShadowToast.getTextOfLatestToast())
        assertEquals("JBFHX9CSUMMI2IFV", app.findAccount("Mail")!!.code)
    }

    @Test
    fun overwriteKeepsThePlaceAndRenameRemovesTheOldEntry() {
        val page = open(AccountModel(false, "A", "JBFHX9CSUMMI2IFV", 0), AccountModel(false, "B", "JBFHX9CSUMMI2IFV", 1))
        // Overwrite is on by default in open, so saving "A" again replaces its secret and keeps it
        // at position 0.
        page.type("A", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        page.binding.saveButton.performClick()
        Host.idle(500)
        assertEquals(listOf("A" to "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "B" to "JBFHX9CSUMMI2IFV"), app.loadAccounts().map { it.account to it.code })
        // edit A and rename it: it keeps its row
        val list = root.getCurrentFragment() as AccountListFragment
        list.binding.accountList.getChildAt(0).findViewById<android.view.View>(R.id.btn_edit).performClick()
        Host.idle(300)
        val edit = root.getCurrentFragment() as AddAccountFragment
        assertEquals("A", edit.binding.accountName.text.toString())
        // Renaming on the edit page removes "A" and puts "C" in its place, ahead of "B".
        edit.binding.accountName.setText("C")
        edit.binding.saveButton.performClick()
        Host.idle(300)
        assertEquals(listOf("C", "B"), app.loadAccounts().map { it.account })
    }

    @Test
    fun aTypedNameFillsTheDomainAndItsStoredIcon() {
        val page = open()
        val until = System.currentTimeMillis() + 5000
        // Waits up to 5 seconds for the seeded icon, so the icon assertion doesn't race the
        // background work.
        while (app.getStoredBitmap("dropbox.com") == null && System.currentTimeMillis() < until) Thread.sleep(20)
        page.binding.manual.performClick()
        // The typed name alone fills the domain field and loads its stored icon.
        page.binding.accountName.setText("My Dropbox")
        assertEquals("dropbox.com", page.binding.domain.text.toString())
        assertEquals(16, (page.binding.icon.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aDeniedCameraSwitchesToManualEntry() {
        val page = open()
        // Gives the page time to ask for the camera, which it does by starting an activity for
        // result.
        Host.idle(1500)
        val request = shadowOf(root).nextStartedActivityForResult
        assertEquals(root.getString(R.string.perm_intent), request.intent.action)
        assertTrue(request.intent.getStringArrayExtra("perm")!!.contains(Manifest.permission.CAMERA))
        // The reply carries request code 100 and a denied grant for CAMERA, the extras the page
        // reads.
        shadowOf(root).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("code", 100)
            .putExtra("permissions", arrayOf(Manifest.permission.CAMERA)).putExtra("grants", intArrayOf(PackageManager.PERMISSION_DENIED)))
        Host.idle(100)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission denied"))
        // After a denial the page falls back to manual entry on its own.
        assertTrue(page.binding.manual.isChecked)
    }

    /**
     * Builds an export URL from a protobuf payload; the Base64 text is URL-encoded because '+',
     * '/' and '=' would be misread in a query string, and with no parameters it gives an empty
     * payload.
     */
    private fun exportUrl(vararg params: MigrationPayload.OtpParameters) = "otpauth-migration://offline?data=" +
        URLEncoder.encode(Base64.encodeToString(MigrationPayload.newBuilder().addAllOtpParameters(params.toList()).build().toByteArray(), Base64.NO_WRAP), "UTF-8")

    /**
     * The secret is stored as the raw UTF-8 bytes of the given string, as the export format
     * expects.
     */
    private fun otp(name: String, issuer: String, secret: String, algo: MigrationPayload.Algorithm, digits: MigrationPayload.DigitCount) =
        MigrationPayload.OtpParameters.newBuilder().setName(name).setIssuer(issuer).setSecret(ByteString.copyFromUtf8(secret))
            .setAlgorithm(algo).setDigits(digits).build()

    @Test
    fun aScannedSiteCodeFillsThePageAndSaveStoresIt() {
        val page = open()
        // The issuer, not the label before the colon, becomes the name, and SHA256, 8 digits and
        // 60 s map onto the spinners and the step field.
        Host.scan(root, "otpauth://totp/GitHub:alice%40mail.com?secret=JBFHX9CSUMMI2IFV&issuer=GitHub&digits=8&algorithm=SHA256&period=60")
        assertEquals(listOf("GitHub", "Algo: HmacSHA256", "Token len: 8", "60"), listOf(page.binding.accountName.text.toString(),
            page.binding.algo.selectedItem.toString(), page.binding.tokenLen.selectedItem.toString(), page.binding.step.text.toString()))
        page.binding.saveButton.performClick()
        Host.idle(500)
        assertEquals("Account GitHub saved.", ShadowToast.getTextOfLatestToast())
        val saved = app.findAccount("GitHub")!!
        assertEquals(listOf("JBFHX9CSUMMI2IFV", "HmacSHA256", 8, 60), listOf(saved.code, saved.algo, saved.len, saved.step))
    }

    @Test
    fun aScannedExportCodeSavesEveryAccount() {
        open()
        // Two accounts arrive in one scan and both are saved without further input.
        Host.scan(root, exportUrl(otp("me", "Example", "Hello!", MigrationPayload.Algorithm.ALGORITHM_SHA256, MigrationPayload.DigitCount.DIGIT_COUNT_EIGHT),
            otp("", "Solo", "12345678901234567890", MigrationPayload.Algorithm.ALGORITHM_SHA1, MigrationPayload.DigitCount.DIGIT_COUNT_SIX)))
        assertEquals("Google Export Found\nAccts proccessed: 2, Errors: 0", ShadowToast.getTextOfLatestToast())
        // A named account is saved as name@issuer; the secret bytes are stored as Base32, and for
        // "Hello!" that gives "JBSWY3DPEE".
        val first = app.findAccount("me@Example")!!
        assertEquals(listOf("JBSWY3DPEE", "HmacSHA256", 8), listOf(first.code, first.algo, first.len))
        // With an empty name the issuer alone is used as the account name.
        assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", app.findAccount("Solo")!!.code)
    }

    @Test
    fun badExportUrlsGiveTheParsersMessage() {
        // The callback is empty, so only the returned message is checked.
        fun import(url: String) = OtpMigrationParser(url) { }.importFromUrl()
        assertEquals("Invalid scheme", import("otpauth://offline?data=AAAA"))
        assertEquals("Invalid host", import("otpauth-migration://online?data=AAAA"))
        assertEquals("Empty list", import("otpauth-migration://offline?x=1"))
        // A single character can't be valid Base64.
        assertEquals("Not Base64 encoded", import("otpauth-migration://offline?data=A"))
        // Valid Base64 with no accounts in it is reported separately from bytes that fail to
        // parse.
        assertEquals("Empty input received", import(exportUrl()))
        assertEquals("Corrupted input", import("otpauth-migration://offline?data=CgP%2F%2F%2F%2F"))
        // the parser is free again after each error
        assertEquals("Invalid host", import("otpauth-migration://online?data=AAAA"))
    }

    @Test
    fun validatorsRefuseEachBadValue() {
        with(AddAccountFragment) {
            // Names allow 1 to 25 characters, including '@', '.', '-' and '_', and reserved words
            // such as Help are refused.
            assertEquals("Account name is empty", validateAccount(""))
            assertEquals("Account name is too long", validateAccount("a".repeat(26)))
            assertEquals("Account name is a reserved word", validateAccount("Help"))
            assertNull(validateAccount("me@example.com-1_2"))
            assertEquals("Code is empty", validateSecret(""))
            assertEquals("Code is too long. Max length is 128", validateSecret("A".repeat(129)))
            // '1' is outside the Base32 alphabet, while lower case, '-', spaces and '=' padding
            // are accepted.
            assertEquals("Illegal character in code: '1'", validateSecret("ABCDEFGHIJKLMNO1"))
            assertNull(validateSecret("abcd-efgh ijkl mnop=="))
            assertEquals("Empty step, must be in 30s to 120s range", validateStep(null))
            assertEquals("Invalid step 30, must be in 30s to 120s range", validateStep("x"))
            // The step range includes both ends, so 120 passes and 121 fails.
            assertEquals("Invalid step 121, must be in 30s to 120s range", validateStep("121"))
            assertNull(validateStep("120"))
            // An empty domain is allowed, but a name without a dot is not.
            assertNull(validateDomain(""))
            assertEquals("Invalid format", validateDomain("example"))
            assertEquals("Invalid token length: 11", validateTokenLength(11))
            assertEquals("Algo not supported: MD5", validateAlgo("MD5"))
        }
    }

    @Test
    fun otpauthUrlsGiveTheirFields() {
        with(AddAccountFragment) {
            val labelled = "otpauth://totp/Example:alice%40mail.com?secret=JBFHX9CSUMMI2IFV%3D%3D&issuer=Example&digits=8&algorithm=SHA256&period=60"
            // The URL-encoded '=' padding is stripped from the secret.
            assertEquals("JBFHX9CSUMMI2IFV", extractSecret(labelled, false))
            assertEquals("Example", extractIssuer(labelled))
            assertEquals("alice@mail.com", extractAccountName(labelled))
            assertEquals("8", extractParam(labelled, "digits", false))
            assertEquals("", extractParam(labelled, "counter", false))
            val issuerOnly = "otpauth://totp/bob?secret=GEZDGNBVGY3TQOJQ&issuer=Acme%20Inc"
            assertEquals("Acme Inc", extractIssuer(issuerOnly))
            assertEquals("bob", extractAccountName(issuerOnly))
            // Passing true groups the secret into blocks of four joined by dashes.
            assertEquals("GEZD-GNBV-GY3T-QOJQ", extractSecret(issuerOnly, true))
            // Empty and reserved names are replaced with underscore-wrapped forms, so the result
            // always passes name validation.
            assertEquals("_NO_NAME_", sanitizeAccount(""))
            assertEquals("_Help_", sanitizeAccount("Help"))
            // '/' becomes '_' but ':' is kept, and long names are cut to 25 characters.
            assertEquals("a_b:c", sanitizeAccount("a/b:c"))
            assertEquals(25, sanitizeAccount("x".repeat(30)).length)
            // Lower case is kept; dashes, spaces and '=' are removed.
            assertEquals("abcdefgh2345", normalizeBase32("abcd-efgh 2345=="))
        }
    }
}
