/*
 * Runs the screen for adding or editing a one-time-password account, where the secret comes either
 * from a QR code read by the camera or from text typed in manual mode. onCreate, onViewCreated and
 * onResume set things up; restoreState then fills the fields from the fragment arguments and
 * starts or stops the camera. The barcode processor writes scannedCode, the secret without
 * hyphens, and fills the form. Save and Send validate the form with the AccountUtils helpers, then
 * store the account or send a colon-separated payload to the connected watch. Migration QR codes
 * bypass the form and import every account they hold.
 */
package app.accounts

import android.Manifest
import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import androidx.preference.PreferenceManager
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.switchmaterial.SwitchMaterial
import databinding.AddAccountBinding
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.App.ToastType
import app.accounts.SecuritySettingsFragment.Companion.dpToPx
import info.altezo.gac.mobile.OtpMigrationParser
import info.altezo.gac.mobile.ServiceCompanion
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Uses root, model and tabs from BaseTabFragment; root supplies the handler, the progress spinner,
 * the toolbar and the watch send calls used throughout.
 */
class AddAccountFragment : BaseTabFragment() {
    /**
     * Set in onCreate and used only by vibrate, which buzzes when the scanned secret changes.
     */
    private lateinit var vibrator: Vibrator
    lateinit var binding: AddAccountBinding
    lateinit var app: App
    lateinit var ctx: Context
    /**
     * Filled once by the first startCameraScan and reused afterwards; both the preview surface and
     * the framing bkg surface are sized from it.
     */
    var previewSize: PreviewSize? = null
        private set
    /**
     * Replaced by every startCameraScan, which releases the old one first; stopCamera only stops
     * it so startCamera can restart it on the same holder.
     */
    var cameraSource: CameraSource? = null
        private set
    /**
     * Secret without hyphens that save and send use; null means nothing is scanned or typed yet.
     * In manual mode validateCode rebuilds it from the typed text each time.
     */
    var scannedCode: String? = null
    /**
     * Built by animateBackground and started by the barcode processor on a detection;
     * animStartColor keeps the colour returned at start so App.tintAnimatedView can restore it.
     */
    private var animator: ObjectAnimator? = null
    private var animStartColor = 0
    /**
     * Ratio of horizontal to vertical display dpi from onCreate; choosePreviewSize picks the
     * camera size whose width/height ratio is closest to it.
     */
    private var aspectRatio: Float = 0f
    private var autoIcon: Boolean = false
    /**
     * Preference "scan_over" (default true); passed to saveAccount and sent as "1" or "0" in the
     * watch payload.
     */
    private var scanOver = true
    /**
     * Compared by identity in restoreState so the fields are filled from the arguments once per
     * created view, not on every resume.
     */
    private var filledView: View? = null
    /**
     * Holds the icon bitmap and domain for the form; restoreState replaces it, and the domain
     * watcher and onEvent update its bitmap.
     */
    var account: AccountModel = AccountModel(false, "", "")

    /**
     * Stateless string helpers for otpauth-style QR text and for form validation; the validators
     * return an error message, or null when the value is accepted.
     */
    companion object AccountUtils {
        fun extractAccountName(encoded: String): String {
            var account = ""

            var decoded: String
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8")
            } catch (ignored: UnsupportedEncodingException) {
                decoded = ""
            }

            val totp = decoded.indexOf("//totp/")
            if (totp != -1) {
                var end = decoded.indexOf(':', totp)
                if (end == -1) {
                    end = totp + 7 - 1
                }
                val queryStart = decoded.indexOf('?', end)
                if (queryStart != -1) {
                    val start = end + 1
                    account = decoded.substring(start, queryStart)
                }
            }
            return sanitizeAccount(account)
        }

        // Substring match against the spinner titles, first match wins: "HmacSHA256" and "SHA256"
        // both give 1, "SHA512" gives 2. Unknown names return def.
        fun indexOfAlgo(algo: String, def: Int = 0): Int {
            algorithms.forEachIndexed { ind, it ->
                if (it.contains(algo)) {
                    return ind
                }
            }
            return def
        }

        // "8" matches "Token len: 8" and returns 2. Only 6 to 9 are listed, so "10" returns def.
        fun indexOfTokenLength(len: String, def: Int = 0): Int {
            tokenLengths.forEachIndexed { ind, it ->
                if (it.contains(len)) {
                    return ind
                }
            }
            return def
        }

        // Skips the 11-character "Token len: " prefix of a tokenLengths title, so "Token len: 8"
        // gives 8. A non-numeric rest gives 0.
        fun parseTokenLength(lengthTitle: String): Int {
            val tlen = lengthTitle.substring(11)
            try {
                return tlen.toInt()
            } catch (ignored: Exception) {
            }
            return 0
        }

        fun extractIssuer(encoded: String): String {
            var decoded: String
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8")
            } catch (ignored: UnsupportedEncodingException) {
                decoded = ""
            }

            var result: String?
            val regIssuer = "//totp/([^?:]+):".toRegex()
            result = regIssuer.find(decoded)?.groupValues?.getOrNull(1)
            if (result == null) {
                result = extractParam(decoded, "issuer", false)
                App.logInfo("GAC-SCAN", "PR S: $result")
            }

            return result
        }

        // Adds a hyphen after every fourth character but never at the end: "ABCDEFGH" gives
        // "ABCD-EFGH", and "ABCDE" gives "ABCD-E".
        fun groupCode(code: String): String {
            val buf = StringBuilder()
            var i = 0
            while (i < code.length) {
                buf.append(code[i])
                if ((i + 1) % 4 == 0 && i + 1 < code.length) {
                    buf.append("-")
                }
                i++
            }
            return buf.toString()
        }

        // Keeps visible/2 characters at each end and stars the rest, skipping hyphens so the
        // grouping stays readable. With visible 8, "ABCD-EFGH-IJKL" gives "ABCD-****-IJKL".
        // Strings of at most visible characters come back unchanged because the range is empty.
        fun maskSecret(url: String, visible: Int): String {
            val sb = StringBuffer(url)
            val mlen = visible / 2
            for (i in mlen until url.length - mlen) {
                if (sb[i] != '-') {
                    sb.setCharAt(i, '*')
                }
            }
            return sb.toString()
        }

        // Unlike validateAccount, this always turns the name into one it accepts, instead of
        // reporting an error. Empty or null becomes "_NO_NAME_", reserved names are wrapped
        // ("Help" gives "_Help_"), the result is cut to 25 characters, and then an illegal
        // character is replaced.
        fun sanitizeAccount(acct: String?): String {
            var name = acct
            if (name == null || name.isEmpty()) {
                name = "_NO_NAME_"
            }
            if (reservedWords.asList().contains(name)) {
                name = "_${name}_"
            }
            if (name.length > 25) {
                name = name.substring(0, 25)
            }
            val chars = name.toCharArray()
            // only the first illegal character is replaced
            run outer@{
                chars.forEachIndexed { ind, charAt ->
                    val sa = charAt.toString()
                    if (!sa.matches("[0-9a-zA-Z\\s\\-\\_\\@\\.]".toRegex())) {
                        chars[ind] = '_'
                        return@outer
                    }
                }
            }
            return chars.joinToString("");
        }

        // Reads the value after the first "secret=", stopping at '&', '%' or '=', so base32
        // padding and percent-escaped text are left out. With hyphen set, "secret=ABCDEFGH&x=1"
        // gives "ABCD-EFGH"; without it, "ABCDEFGH". A missing marker gives "".
        fun extractSecret(codeUrl: String, hyphen: Boolean): String {
            val startMark = "secret="
            val start = codeUrl.indexOf(startMark)
            var group = 0
            val r = StringBuilder()
            if (start != -1) {
                run outer@{
                    var i = start + startMark.length
                    while (i < codeUrl.length && codeUrl[i] != '&' && codeUrl[i] != '%' && codeUrl[i] != '=') {
                        r.append(codeUrl[i])
                        group++
                        if (group % 4 == 0 && i + 1 < codeUrl.length && codeUrl[i + 1] != '&' && hyphen) {
                            r.append("-")
                        }
                        i++
                    }
                }
            }
            return r.toString()
        }

        // Same scan as extractSecret for any parameter name, but it stops only at '&' or the end:
        // in "...&digits=8&period=30", "digits" gives "8". A missing parameter gives "".
        fun extractParam(codeUrl: String, param: String, hyphen: Boolean): String {
            val startMark = "$param="
            val start = codeUrl.indexOf(startMark)
            var group = 0
            val r = StringBuilder()
            if (start != -1) {
                run outer@{
                    var i = start + startMark.length
                    while (i < codeUrl.length && codeUrl[i] != '&') {
                        r.append(codeUrl[i])
                        group++
                        if (group % 4 == 0 && i + 1 < codeUrl.length && codeUrl[i + 1] != '&' && hyphen) {
                            r.append("-")
                        }
                        i++
                    }
                }
            }
            return r.toString()
        }

        // Keeps only base32 letters (either case) and the digits 2 to 7, dropping hyphens, spaces
        // and '=': "ABCD-EFGH ==" gives "ABCDEFGH".
        fun normalizeBase32(txt: String): String {
            val sc = StringBuffer("")
            for (i in txt) {
                val letter = i.toString()
                if (letter.matches("[2-7a-zA-Z]".toRegex())) {
                    sc.append(letter)
                }
            }
            return sc.toString()
        }

        // Checks run in this order: empty, longer than 25, reserved word, then each character
        // against letters, digits, whitespace, '-', '_', '@' and '.'. The first failure is the
        // message returned.
        fun validateAccount(acct: String): String? {
            if (acct.isEmpty()) {
                return "Account name is empty"
            } else if (acct.length > 25) {
                return "Account name is too long"
            }

            if (reservedWords.asList().contains(acct)) {
                return "Account name is a reserved word"
            }

            for (i in acct) {
                val txt = i.toString()
                if (!txt.matches("[0-9a-zA-Z\\s\\-\\_\\@\\.]".toRegex())) {
                    return "Illegal character in account: '$txt'. Allowed [0-9a-zA-Z\\s\\-\\_\\@\\.]"
                }
            }
            return null
        }

        // Accepts a name that ends one of the titles, so "HmacSHA256" and "SHA256" pass; null
        // always fails.
        fun validateAlgo(algo: String?): String? {
            if (algo != null) {
                for (i in algorithms) {
                    if (i.endsWith(algo)) {
                        return null
                    }
                }
            }
            return "Algo not supported: $algo"
        }

        // Length is measured on the raw text, hyphens and spaces included, and must be 16 to 128.
        // In scan mode the caller passes scannedCode.toString(), so a null secret arrives as the
        // 4-character text "null" and fails as too short.
        fun validateSecret(code: String): String? {
            if (code.isEmpty()) {
                return "Code is empty"
            } else if (code.length < 16) {
                return "Code is too short. Min length is 16"
            } else if (code.length > 128) {
                return "Code is too long. Max length is 128"
            }

            for (i in code) {
                val txt = i.toString()
                if (!txt.matches("[2-7a-zA-Z\\s\\-=]".toRegex())) {
                    return "Illegal character in code: '$txt'"
                }
            }
            return null
        }

        // Accepts 6 to 10 inclusive; null is rejected.
        fun validateTokenLength(len: Int?): String? {
            return if (len == null || len < 6 || len > 10) "Invalid token length: $len" else null
        }

        // Accepts whole seconds from 30 to 120 inclusive: "60" passes, "15" gives "Invalid step
        // 15...". Null and non-numeric text return their own fixed messages before the range
        // check.
        fun validateStep(stepStr: String?): String? {
            var sect: Int

            if (stepStr == null) {
                return "Empty step, must be in 30s to 120s range"
            } else {
                try {
                    sect = stepStr.toInt()
                } catch (ignored: Exception) {
                    return "Invalid step 30, must be in 30s to 120s range"
                }
            }

            return if (sect < 30 || sect > 120) "Invalid step $sect, must be in 30s to 120s range" else null
        }

        // Keeps the ':' and '|' payload separators out of an account name; names that pass
        // validateAccount come back unchanged.
        fun encodeAccount(acct: String): String {
            return acct.replace(':', '_').replace('|', '_')
        }

        // Drops the 6-character "Algo: " prefix, so "Algo: HmacSHA256" gives "HmacSHA256".
        fun algoFromTitle(algoTitle: String): String {
            return algoTitle.substring(6)
        }

        // Looks up the length as text, e.g. 8 gives 2; lengths missing from the list, such as 10,
        // give index 0.
        fun tokenLenIndex(len: Int, def: Int = 0): Int {
            return indexOfTokenLength(len.toString(), 0);
        }

        // Domain is optional: null or empty passes. Otherwise it needs 1 to 62 word characters or
        // dots, a dot, and a suffix of at least 2 word characters, so "example.com" passes and
        // "localhost" fails. The domain TextWatcher uses the same pattern.
        fun validateDomain(dom: String?): String? {
            if (dom != null && !dom.isEmpty() && !dom.matches("^[\\w\\d.]{1,62}\\.[\\w]{2,}$".toRegex())) {
                return "Invalid format"
            }
            return null
        }

        // Spinner titles; algoFromTitle relies on the 6-character prefix, and sendAccount treats
        // index 2 as SHA512.
        private val algorithms = arrayOf("Algo: HmacSHA1", "Algo: HmacSHA256", "Algo: HmacSHA512")
        // Spinner titles; parseTokenLength relies on the 11-character prefix.
        private val tokenLengths = arrayOf("Token len: 6", "Token len: 7", "Token len: 8", "Token len: 9")
        // Names that validateAccount rejects and sanitizeAccount wraps in underscores.
        private val reservedWords = arrayOf(
            "__last__",
            "New Account",
            "Help",
            "Init from File",
            "Init from Phone",
            "Scan on Phone"
        )
    }

    /**
     * Mutable so choosePreviewSize can overwrite the surface size in place with the chosen camera
     * size.
     */
    inner class PreviewSize {
        var width: Int = 0
        var height: Int = 0

        constructor(mW: Int, mH: Int) {
            width = mW
            height = mH
        }
    }

    fun showMessage(message: String, type: ToastType) {
        app.showToast(message, type)
    }

    /**
     * Validates name, step, secret and domain together, so every failing field gets its error at
     * once. requestFocus runs for account, then step, then code, so the last failing one of those
     * keeps the focus. Only with a secret present does it build and save the model; it returns
     * true after saving and popping the back stack, and the save button then calls closePage.
     */
    private fun validateAndSave(): Boolean {
        val domain = binding.domain.text.toString()
        val acctName = binding.accountName.text.toString().trim { it <= ' ' }

        val acctErr = validateAccount(acctName)
        val stepError = validateStep(binding.step?.text.toString() ?: "30")
        val codeError = validateCode()
        val domainError = validateDomain(domain)

        if (acctErr != null || stepError != null || codeError != null || domainError != null) {
            if (acctErr != null) {
                binding.accountName.error = acctErr
                binding.accountName.requestFocus()
            }

            if (stepError != null) {
                binding.step?.error = stepError
                binding.step?.requestFocus()
            }

            if (codeError != null) {
                binding.code?.error = codeError
                binding.code?.requestFocus()
            }

            if (domainError != null) {
                binding.domain?.error = domainError
            }

            return false
        }

        if (scannedCode != null) {
            // "ind" gives the account's position when editing; it falls back to NO_ORDER when
            // absent.
            val ind = arguments?.getInt("ind", AccountModel.NO_ORDER) ?: AccountModel.NO_ORDER
            val newAccount = AccountModel(
                false,
                acctName,
                scannedCode ?: "",
                ind,
                algoFromTitle(binding.algo.selectedItem.toString()),
                parseTokenLength(binding.tokenLen.selectedItem.toString()),
                Integer.parseInt(binding.step.text.toString()),
                domain
            )

            // Carries over the favicon already loaded for the domain, so the saved account keeps
            // its icon.
            account.bitmap?.also { newAccount.bitmap = it }
            // A non-null result is an error message: the toast shows it and the page stays open.
            val result = app.saveAccount(
                newAccount,
                scanOver
            )
            if (result != null) {
                showMessage(result, ToastType.ERROR)
                return false
            }

            showMessage("Account $acctName saved.", ToastType.INFO_LONG)

            // rename
            val oldAcct = arguments?.getString("acct")
            // restoreState stores the edited account's original name under "acct". If the user
            // changed the name, the old entry is removed only after the new one saved, so a failed
            // save leaves the original in place.
            if (oldAcct.isNullOrEmpty()) {
                // nothing
            } else {
                if (binding.accountName.text.toString() != oldAcct) {
                    app.removeAccount(oldAcct)
                }
            }

            root.popBackStackToRoot()
        } else {
            showMessage("No code was scanned yet or entered", ToastType.ERROR)
            return false
        }

        return true
    }

    /**
     * Same checks as validateAndSave except the domain, then sends the account to the connected
     * watch without storing it. The watch icon value in the model stands for both the connection
     * and the watch type; a null value means nothing is connected.
     */
    private fun sendAccount() {
        val acctName = binding.accountName.text.toString().trim { it <= ' ' }

        val acctErr = validateAccount(acctName)
        val stepError = validateStep(binding.step?.text.toString() ?: "30")
        // In manual mode this call also copies the typed secret into scannedCode, so it must run
        // before scannedCode is read.
        val codeError = validateCode()

        App.logInfo("GAC-SCAN", "acct " + acctName + " " + acctErr)
        if (acctErr != null || stepError != null || codeError != null) {
            if (acctErr != null) {
                binding.accountName.error = acctErr
                binding.accountName.requestFocus()
            }

            if (stepError != null) {
                binding.step?.error = stepError
                binding.step?.requestFocus()
            }

            if (codeError != null) {
                binding.code?.error = codeError
                binding.code?.requestFocus()
            }
            return
        }

        if (root.model.watchIcon.value == null) {
            App.getApp()?.showToast("Not connected to watch", ToastType.ERROR)
            return
        }

        App.logInfo("GAC-SCAN", "code " + (if (scannedCode == null) "null" else "***"))
        if (scannedCode != null) {
            val over = if (scanOver) "1" else "0"
            // The payload always carries NO_ORDER, never the position from the arguments.
            val order = AccountModel.NO_ORDER
            // Base message is "name:secret:over:1000000", where over is "1" when scanOver
            // is on. For example, with version "2.1", a wear watch, SHA1, 6 digits and 30 s it
            // becomes "alice:ABCD...:1:1000000:HmacSHA1:6:30".
            var payload = "$acctName:$scannedCode:$over:$order"
            App.logInfo("GAC-SCAN", "load $acctName")

            // The spinner adapters hold the String titles, so these casts hold for the shown
            // adapters.
            val algo = algoFromTitle(binding.algo?.selectedItem as String)
            val len = parseTokenLength(binding.tokenLen?.selectedItem as String)
            val tstepStr = binding.step?.text?.toString() ?: "30"
            // Falls back to 30 if the text does not parse, though validateStep has already
            // accepted it.
            val tstep = tstepStr.toIntOrNull() ?: 30

            // the extra fields depend on the watch type and the watch app version
            if (App.getWatchVersion() == "2.0") {
                if (root.model?.watchIcon?.value == R.drawable.gear) {
                    payload += ":$algo:$len"
                }
            }
            if (App.getWatchVersion() == "2.1") {
                if (root.model?.watchIcon?.value == R.drawable.gear) {
                    payload += ":$algo:$len:$tstep"
                } else if (root.model?.watchIcon?.value == R.drawable.wear) {
                    payload += ":$algo:$len:$tstep"
                }
            } else if (root.model?.watchIcon?.value == R.drawable.wear) {
                payload += ":$algo:$len:$tstep"
            }

            // Dispatch by watch type. Gear hands the payload to the message jobs, where a non-null
            // reply is an error and nothing is shown when the jobs object is null. Wear gets it
            // prefixed with "ScanCode ". Fitbit and Garmin do not use the payload and reject
            // SHA512 (algorithm index 2).
            val watchIcon = root.model.watchIcon.value
            if (watchIcon == R.drawable.gear) {
                if (app.getMessageJobs() != null) {
                    val res = app.getMessageJobs()?.onReceivedScan(payload)
                    if (res != null) {
                        showMessage(res, ToastType.ERROR)
                    } else {
                        showMessage("Account $acctName sent", ToastType.INFO_LONG)
                    }
                }
            } else if (watchIcon == R.drawable.wear) {
                root.sendToWear("ScanCode $payload")
                showMessage("Account $acctName sent", ToastType.INFO_LONG)
            } else if (watchIcon == R.drawable.fitbit) {
                if (AccountUtils.indexOfAlgo(algo) == 2) {
                    showMessage("Fitbit app doesn't support SHA512", ToastType.ERROR)
                } else {
                    root.sendToFitbit()
                    showMessage("Account $acctName sent to Fitbit", ToastType.INFO_LONG)
                }
            } else if (watchIcon == R.drawable.garmin) {
                // Garmin gets a one-account list converted to a JSON map through AccountExport,
                // with scanOver applied.
                val accts = ArrayList<AccountModel>()
                accts.add(
                    AccountModel(
                        false,
                        acctName,
                        scannedCode!!,
                        AccountModel.NO_ORDER,
                        algo,
                        len,
                        tstep,
                        ""
                    )
                )
                if (AccountUtils.indexOfAlgo(algo) == 2) {
                    showMessage("Garmin app doesn't support SHA512", ToastType.ERROR)
                } else {
                    showMessage("Account $acctName sent to Garmin", ToastType.INFO_LONG)
                    val json = AccountExport.toJsonObject(accts, scanOver)
                    val map = json.toMap()
                    root.sendToGarmin(map)
                }
            }
        } else {
            showMessage("No code was scanned yet or entered", ToastType.ERROR)
        }
    }

    /**
     * Runs on every resume. The close button pops to the root and, 10 ms later, clears
     * model.scannerActive. Delete, copy and show are disabled and their icons cleared, since they
     * have no meaning on this page.
     */
    private fun setupToolbar() {
        val toolbar = root.binding.toolbar
        toolbar.setNavigationIcon(R.drawable.close)
        toolbar.setNavigationOnClickListener {
            root.popBackStackToRoot()
            root.handler.postDelayed({
                AccountViewModel.setIfChanged(model.scannerActive, false)
            }, 10)
        }

        val deleteMenu = toolbar.menu?.findItem(R.id.delete)
        deleteMenu?.also {
            it.isEnabled = false
            it.icon = null
        }

        val copyMenu = toolbar.menu?.findItem(R.id.copy)
        copyMenu?.also {
            it.isEnabled = false
            it.icon = null
        }

        val showItem = toolbar.menu?.findItem(R.id.show)
        showItem?.also {
            it.isEnabled = false
            it.icon = null
        }
    }

    /**
     * Switching to manual forces unmask on, opens the code field for typing, stops the camera and
     * clears scannedCode, so only typed text counts. Switching back clears and locks the field and
     * restarts the camera.
     */
    private fun onManualToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Checking unmask calls onUnmaskToggled, which writes the grouped scannedCode into the
            // field; the setText("") below runs afterwards and so leaves the field empty.
            binding.unmask.isChecked = true
            binding.code.isEnabled = true
            binding.code.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            binding.code.setText("")
            binding.code.isEnabled = true
            binding.accountName.requestFocus()
            stopCamera()
            scannedCode = null
        } else {
            binding.accountName.requestFocus()
            binding.code.setText("")
            binding.code.isEnabled = false
            try {
                startCamera(false)
            } catch (err: IOException) {
                showMessage("Can't start camera. Try again from Gear", ToastType.ERROR)
            }
        }
    }

    /**
     * In manual mode the switch is forced back on, so a typed secret stays visible, and the field
     * is set to the grouped scannedCode. Otherwise on shows the full grouped secret and off masks
     * all but 4 characters at each end, e.g. "ABCD-****-****-MNOP".
     */
    private fun onUnmaskToggled(button: CompoundButton, isChecked: Boolean) {
        if (binding.manual.isChecked) {
            (view?.findViewById<SwitchMaterial>(R.id.unmask) as SwitchMaterial).isChecked = true
            binding.code?.setText(AccountUtils.groupCode(scannedCode ?: ""))
        } else {
            if (isChecked) {
                if (scannedCode != null) {
                    binding.code?.setText(AccountUtils.groupCode(scannedCode ?: ""))
                }
            } else {
                if (scannedCode != null) {
                    binding.code?.setText(
                        AccountUtils.maskSecret(
                            AccountUtils.groupCode(scannedCode ?: ""), 8
                        )
                    )
                }
            }
        }
    }

    /**
     * Always stops the source and restores the scan tint first. With cancel (after a refused
     * permission) it falls back to manual entry; setting manual fires onManualToggled.
     */
    @SuppressLint("MissingPermission")
    private fun startCamera(cancel: Boolean) {
        App.logInfo("GAC-SCAN", "Starting camera " + cancel)
        stopCamera()
        if (animator?.isStarted == true) {
            App.tintAnimatedView(animator, animStartColor)
        }

        if (cancel) {
            binding.manual.isChecked = true
            binding.unmask.isChecked = true
            binding.code.isEnabled = true
        } else {
            binding.code.isEnabled = false
            // With no source or holder yet, the full setup in startCameraScan runs 1 s later under
            // the progress spinner. Otherwise the existing source is restarted on the preview
            // holder.
            if (cameraSource == null || binding.preview.holder == null) {
                root.setProgressVisible(true)
                root.handler.postDelayed({
                        startCameraScan()
                        root.setProgressVisible(false)
                        binding.accountName.requestFocus()
                }, 1000)
            } else {
                try {
                    cameraSource?.start(binding.preview.holder)
                } catch (err: Exception) {
                    App.getApp()?.showToast("Can't start camera: " + err.message + "\nClose and open this page again", ToastType.ERROR)
                }
            }
        }
    }

    /**
     * In manual mode scannedCode is cleared first, so a failed check leaves no secret behind; on
     * success it keeps only the base32 characters. For example, typed "abcd efgh ijkl mnop" is 19
     * characters, passes, and becomes "abcdefghijklmnop". In scan mode the stored secret is
     * checked as it is.
     */
    private fun validateCode(): String? {
        var codeError: String?
        if (binding.manual.isChecked) {
            scannedCode = null
            val code = binding.code?.text.toString().trim { it <= ' ' }
            App.logInfo("GAC-SCAN", "Validating code")

            codeError = AccountUtils.validateSecret(code)
            if (codeError != null) {
                binding.code?.error = codeError
                binding.code?.requestFocus()
                return codeError
            } else {
                scannedCode = AccountUtils.normalizeBase32(code)
            }
        } else {
            codeError = AccountUtils.validateSecret(scannedCode.toString())
        }

        return codeError
    }

    /**
     * Restores the tint if a flash is running, then builds a fresh animator that the next
     * detection starts.
     */
    fun resetScanAnimation() {
        if (animator?.isStarted == true) {
            App.tintAnimatedView(animator, animStartColor)
        }

        animateBackground(binding.bkg)
    }

    /**
     * Builds but does not start a flash of the bkg view: green, red, white, green, 10 ms per run,
     * repeated 3 times in reverse. The ArgbEvaluator blends the colour channels instead of the raw
     * integers.
     */
    fun animateBackground(view: View) {
        val color = resources.getColor(android.R.color.holo_green_light, root.theme)

        animator = ObjectAnimator.ofInt(
            view, "backgroundColor", color, Color.RED, Color.WHITE, color
        )

        animator?.also {
            it.duration = 10
            it.setEvaluator(ArgbEvaluator())
            it.repeatMode = ValueAnimator.REVERSE
            it.repeatCount = 3
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(mAnimation: Animator) {}

                override fun onAnimationEnd(mAnimation: Animator) {}

                override fun onAnimationCancel(mAnimation: Animator) {}

                override fun onAnimationRepeat(mAnimation: Animator) {
                }
            })
        }
    }

    /**
     * Keeps only sizes strictly smaller than the surface on both axes: for 800x600, 640x480 stays
     * and 800x600 is dropped.
     */
    fun filterSizes(x: Int, y: Int, sizes: Array<Size>): ArrayList<Size> {
        val res = ArrayList<Size>()
        for (s in sizes) {
            App.logInfo("GAC-SCAN", "FIT: " + s.width + " " + s.height)
            if (x - s.width > 0 && y - s.height > 0) {
                res.add(s)
            }
        }
        return res
    }

    /**
     * Starts wsize at the surface size, then takes the back-facing camera's characteristics; if
     * none faces back, the last camera listed is used. Among the sizes that fit, the one whose w/h
     * is closest to aspectRatio wins, and ties keep the first. With ratio 1.0, 480x480 beats
     * 640x480 (1.33). If nothing fits, wsize keeps the surface size. It returns an error text on
     * failure and null on success.
     */
    fun choosePreviewSize(x: Int, y: Int, wsize: PreviewSize): String? {
        wsize.width = x
        wsize.height = y

        val camManager = root.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        var characteristics: CameraCharacteristics? = null
        try {
            for (cameraId in camManager.cameraIdList) {
                characteristics = camManager.getCameraCharacteristics(cameraId)
                if (characteristics != null) {
                    // use the back facing one.
                    val cOrientation = characteristics[CameraCharacteristics.LENS_FACING]
                    if (cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
                        break
                    }
                }
            }
        } catch (err: Exception) {
            App.logInfo("GAC-SCAN", "getPreviewSize, Can't get list: " + err.message)
            return "Can't get camera properties"
        }

        if (characteristics == null) {
            App.logInfo("GAC-SCAN", "getPreviewSize, Can't get back camera")
            return "Can't access back facing camera"
        }

        val configs = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        val sizes: Array<Size>? = configs?.getOutputSizes(SurfaceTexture::class.java)

        if (sizes == null) {
            return "Can't get supported camera sizes"
        }

        val ratio = aspectRatio
        // choose size with closest aspect ratio fitting in surface view
        var bestDiff = 10000000f
        var bestSize: Size? = null

        for (s in filterSizes(x, y, sizes)) {
            val rS = s.width.toFloat() / s.height
            val rX = Math.abs(ratio - rS)
            if (rX < bestDiff) {
                bestDiff = rX
                bestSize = s
            }
        }

        if (bestSize != null) {
            wsize.width = bestSize.width
            wsize.height = bestSize.height
        }

        return null
    }

    /**
     * Called from onResume. It reads the unmask switch and both preferences on every resume, fills
     * the form only for a newly created view, and then starts or stops the camera according to the
     * manual switch.
     */
    @SuppressLint("MissingPermission")
    fun restoreState() {
        model.navIconVisible.value = true

        app.restoreSwitch("scanner.unmask", binding.unmask)

        val isChecked = binding.manual.isChecked
        App.logInfo("GAC-SCAN", "Scanner Resumed " + tabs.selectedTabPosition + " " + isChecked + " " + lifecycle.currentState + " ")

        val prefs = PreferenceManager.getDefaultSharedPreferences(root.baseContext)
        scanOver = prefs.getBoolean("scan_over", true)
        autoIcon = prefs.getBoolean("auto_icon", false)

        // A new view is filled from the arguments. A resume of the same view, e.g. after the user
        // left the app for a moment, keeps the typed fields and the account model.
        if (filledView !== view) {
            filledView = view
            account = AccountModel(false, "", "")
            val accountIndex = arguments?.get("ind")
            // A missing index or -1 means a new account; an index outside the list also gives a
            // blank model through getOrNull.
            if (accountIndex is Int && accountIndex != -1) {
                val accounts = root.model.accounts.value
                account = accounts?.getOrNull(accountIndex) ?: AccountModel(false, "", "")
            }
            App.logInfo("GAC-SCAN", "ACCT " + account.account)

            if (account.bitmap == null) {
                binding.icon.setImageDrawable(root.getWatchIcon(R.drawable.favicon))
                binding.icon.setColorFilter(root.getThemeColor());
            } else {
                binding.icon.clearColorFilter()
                binding.icon.setImageBitmap(account.bitmap)
            }
            val restored = !account.account.isNullOrEmpty() && !account.code.isNullOrEmpty()
            if (restored) {
                // Saves the original name for the rename step in validateAndSave.
                arguments?.putString("acct", account.account)

                // Turning manual on fires onManualToggled, which clears the field and scannedCode,
                // so both are assigned after it. Turning unmask on then writes the grouped secret,
                // and setText below replaces it with the stored text.
                binding.manual?.isChecked = true
                scannedCode = account.code
                binding.unmask?.isChecked = true
                binding.code?.setText(account.code)
                binding.code?.isEnabled = true
                binding.accountName.setText(account.account)
                binding.accountName.requestFocus()

                val spinner = view?.findViewById<View>(R.id.algo)
                if (spinner != null) {
                    binding.algo.setSelection(
                        AccountUtils.indexOfAlgo(
                            account.algo!!, 0
                        )
                    )
                }

                binding.tokenLen.setSelection(AccountUtils.tokenLenIndex(account.len))
                binding.step.setText(account.step.toString())
                binding.domain.setText(account.domain)
            } else {
                binding.code.setText("")
                binding.accountName.setText("")
                binding.domain.setText("")
                binding.algo.setSelection(0)
                binding.tokenLen.setSelection(0)
                binding.step.setText("30")
            }
        }

        if (!binding.manual.isChecked) {
            startCamera(false)
        } else {
            stopCamera()
        }
    }

    /**
     * Copies the bitmap of the first model account with the current name, and only while the form
     * has no icon yet. It updates the model only, not the icon view. Other notification types are
     * ignored.
     */
    override fun onEvent(type: RootActivity.NotificationType, data: Any?) {
        // account name is used to identify it
        when (type) {
            RootActivity.NotificationType.AccountUpdated -> {
                val name = data as? String
                if (name != account.account || account.bitmap != null) {
                    return
                }
                val accounts = root.model.accounts.value

                var target: AccountModel? = null
                if (accounts != null) {
                    for (a in accounts) {
                        if (a.account == name) {
                            target = a
                            break
                        }
                    }
                }
                if (target == null) {
                    return
                }
                account.bitmap = target.bitmap
            }
            else -> {
            }
        }
    }

    /**
     * Receives the camera permission outcome as extras (code, permissions, grants). When granted,
     * the scan setup is retried after 100 ms. When refused or cancelled, a toast explains and
     * startCamera(true) switches to manual entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        App.logInfo("GAC-SCAN", "onActivityResult " + resultCode + " " + requestCode)
        if (requestCode == ServiceCompanion.getCameraCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val code = data.getIntExtra("code", 0)
                val permissions = data.getStringArrayExtra("permissions") ?: arrayOf()
                val grantResults = data.getIntArrayExtra("grants")

                if (permissions.isNotEmpty() && grantResults != null && grantResults.isNotEmpty()
                    && code == ServiceCompanion.getCameraCode()
                    && ServiceCompanion.isPermissionGranted(code, permissions, grantResults)) {
                    root.setProgressVisible(true)
                    root.handler.postDelayed({
                            startCameraScan()
                            root.setProgressVisible(false)
                    }, 100)
                } else {
                    showMessage("Camera permission denied\nYou can grant it manually in device Settings", ToastType.ERROR)
                    startCamera(true)
                }
            } else {
                App.logInfo("GAC-SCAN", "onActivityResult " + resultCode)
                showMessage("Could not get Camera permissions. Grant them through 'Settings' and try again", ToastType.ERROR)
                startCamera(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = App.getApp()!!

        // Vibrator service kept for vibrate.
        vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        ctx = requireActivity()

        // Physical pixel density ratio of the display; choosePreviewSize matches camera sizes
        // against it.
        aspectRatio = Resources.getSystem().displayMetrics.xdpi / Resources.getSystem().displayMetrics.ydpi
        App.logInfo("GAC-SCAN", "DPIS " + Resources.getSystem().displayMetrics.xdpi + " " + Resources.getSystem().displayMetrics.ydpi + " " + aspectRatio)
    }

    /**
     * Inflates the binding only; listeners are attached in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = AddAccountBinding.inflate(layoutInflater)

        App.logInfo("GAC-SCAN", "CVS  " + arguments?.getString("acct") + " " +
            arguments?.keySet()?.joinToString(",") + savedInstanceState?.keySet()?.joinToString(","))
        return binding.root
    }

    /**
     * Saves the switches and stops the camera; onResume restarts it through restoreState.
     */
    override fun onPause() {
        super.onPause()
        saveSwitchStates()
        stopCamera()
    }

    override fun onResume() {
        super.onResume()
        setupToolbar()
        restoreState()
    }

    override fun onStart() {
        super.onStart()
        App.logInfo("GAC-SCAN", "Scanner Started " + this.isVisible + " " + lifecycle.currentState + " ")
    }

    /**
     * Attaches the listeners and spinner adapters and sets the defaults (first algorithm, first
     * length, step "30"). Manual is set off last, after the listeners exist, so if the layout had
     * it on, the change goes through onManualToggled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.manual.setOnCheckedChangeListener(this::onManualToggled)
        binding.unmask?.setOnCheckedChangeListener(this::onUnmaskToggled)

        binding.algo?.adapter = ArrayAdapter(ctx, R.layout.spinner_item, algorithms)
        binding.algo?.setSelection(0)
        binding.step?.setText("30")

        binding.tokenLen.adapter = ArrayAdapter(ctx, R.layout.spinner_item, tokenLengths)
        binding.tokenLen.setSelection(0)

        binding.sendButton.compatElevation = 10f
        binding.sendButton.setOnClickListener { sendAccount() }

        binding.saveButton.compatElevation = 10f
        binding.saveButton.setOnClickListener {
            if (validateAndSave()) {
                closePage()
            }
        }

        // Clears the error, then skips the lookup when the domain is unchanged and an icon is
        // already loaded. A valid domain takes its cached bitmap, or else the result of
        // loadFavicon, whose success is cached and whose failure resets the domain, the bitmap and
        // the placeholder icon. Invalid or empty text leaves the model as it is.
        binding.domain.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                binding.domain.error = null
                val domain = binding.domain.text.toString()
                if (account.domain == domain && account.bitmap != null) {
                    return
                }

                if (!domain.isNullOrEmpty() && domain.matches("^[\\w\\d.]{1,62}\\.[\\w]{2,}$".toRegex())) {
                    account.bitmap = App.getApp()?.getStoredBitmap(domain)
                    account.domain = domain
                    if (account.bitmap != null) {
                        binding.icon.clearColorFilter()
                        binding.icon.setImageBitmap(account.bitmap)
                    } else {
                        App.getApp()?.loadFavicon(account.domain) { bitmap: Bitmap? ->
                            if (bitmap != null) {
                                account.bitmap = bitmap
                                binding.icon.clearColorFilter()
                                binding.icon.setImageBitmap(bitmap)
                                App.getApp()?.storeBitmap(account.domain, bitmap)
                            } else {
                                account.domain = ""
                                account.bitmap = null
                                binding.icon.setImageDrawable(root.getWatchIcon(R.drawable.favicon))
                                binding.icon.setColorFilter(root.getThemeColor())
                            }
                        }
                    }

                }
            }
        })

        // Only in manual mode, and only for a valid name with auto_icon on, does it look up a
        // domain for the name; setting the domain text then fires the domain watcher, which loads
        // the favicon.
        binding.accountName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                binding.accountName.error = null

                if (!binding.manual.isChecked) {
                    return
                }

                val text = binding.accountName.text.toString()
                var err = AccountUtils.validateAccount(text)
                if (err == null && autoIcon) {
                    val domain = App.findDomainIcon(text)
                    if (domain != null) {
                        binding.domain.setText(domain)
                    }
                }
            }
        })

        binding.code?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                binding.code.error = null
            }
        })

        // Makes the bkg surface 4 dp wider and taller than the chosen preview size, so the
        // flashing colour frames the preview.
        binding.bkg.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val size = previewSize
                if (size != null) {
                    val pl = binding.bkg.layoutParams

                    pl.width = size.width + 4F.dpToPx()
                    pl.height = size.height + 4F.dpToPx()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })

        binding.manual.isChecked = false
        App.logInfo("GAC-SCAN", "SC View created")
    }

    /**
     * Stops the camera and shows progress, then sets model.scannerActive false after 100 ms, which
     * closes the page.
     */
    fun closePage() {
        stopCamera()
        root.setProgressVisible(true)
        root.handler.postDelayed({
            AccountViewModel.setIfChanged(model.scannerActive, false)
        }, 100)
    }

    /**
     * Stops the current source, then asks for the camera permission; false means the request is in
     * progress and the setup continues in onActivityResult. The preview size is chosen only on the
     * first successful call, and a failure there shows a toast and returns before any source is
     * built.
     */
    @SuppressLint("MissingPermission")
    fun startCameraScan() {
        stopCamera()
        if (!ServiceCompanion.requestPermission(this, ServiceCompanion.getCameraCode(), Manifest.permission.CAMERA)) {
            App.logInfo("GAC-SCAN", "Waiting for Camera permissions")
            return
        }

        resetScanAnimation()
        val barcodeDetector = BarcodeDetector.Builder(ctx).setBarcodeFormats(Barcode.QR_CODE).build()

        val surfWidth = binding.preview.layoutParams.width
        val surfHeight = binding.preview.layoutParams.height

        if (previewSize == null) {
            previewSize = PreviewSize(surfWidth, surfHeight)
            val msg = choosePreviewSize(surfWidth, surfHeight, previewSize!!)
            if (msg != null) {
                App.logError("GAC-SCAN", msg)
                app.showToast(msg, ToastType.ERROR)
                return
            }
        }

        App.logInfo("GAC-SCAN", "original camera x,y " + surfWidth + " " + surfHeight)
        App.logInfo("GAC-SCAN", "new camera x,y " + previewSize?.width + " " + previewSize?.height)

        // Each new preview surface is resized to the chosen camera size, and the source restarts
        // on it unless manual mode is on.
        binding.preview.holder.addCallback(object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (previewSize != null) {
                    val pl = binding.preview.layoutParams
                    pl.width = previewSize!!.width
                    pl.height = previewSize!!.height
                    binding.preview.layoutParams = pl
                }

                try {
                    App.logInfo("GAC-SCAN", "SURF CREATED")
                    if (!binding.manual.isChecked) {
                        cameraSource?.stop()
                        cameraSource?.start(binding.preview.holder)
                    } else {
                        cameraSource?.stop()
                    }
                } catch (err: Exception) {
                    App.logInfo("CAMERA SOURCE", err.message ?: "NONE")
                    err.message?.also { app.showToast(it, ToastType.ERROR) }
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                App.logInfo("GAC-SCAN", "SURF CHANGED" + width + " " + height)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource?.stop()
            }
        })

        // UI changes from this processor are posted to the code view so they run on the main
        // thread. Migration QR codes go to checkUrl; other codes replace scannedCode, and the
        // phone vibrates only when the secret differs from the last one, so repeated frames of the
        // same code stay quiet.
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems

                if (barcodes.size() != 0) {
                    if (animator?.isStarted == false) {
                        animStartColor = App.startAnimatorAndGetColor(animator)
                    }

                    val txt = barcodes.valueAt(0).displayValue
                    if (OtpMigrationParser.isMigrationUrl(txt)) {
                        checkUrl(txt)
                        return
                    }
                    App.logInfo("BARCODE ", "scanned")

                    val oldval = scannedCode
                    scannedCode = AccountUtils.extractSecret(txt, false)
                    if (!scannedCode.equals(oldval)) {
                        vibrate(500)
                        App.logInfo("GAC-SCAN", "VIBRATE")
                    }

                    val issuer = AccountUtils.sanitizeAccount(AccountUtils.extractIssuer(txt))
                    val accountName = if (issuer.isNotEmpty() && issuer != "_NO_NAME_") issuer
                        else AccountUtils.extractAccountName(txt)
                        binding.code.post {
                            binding.code?.error = null

                            // Shown with hyphens and, unless unmask is on, masked:
                            // "ABCDEFGHIJKLMNOP" shows as "ABCD-****-****-MNOP".
                            var secretTxt = AccountUtils.extractSecret(txt, true)
                            if (!binding.unmask.isChecked) {
                                secretTxt = AccountUtils.maskSecret(secretTxt, 8)
                            }
                            binding.code.setText(secretTxt)

                            if (accountName.isNotEmpty()) {
                                binding.accountName.setText(accountName)
                            }

                            val domain = App.findDomainIcon(issuer)
                            if (domain != null) {
                                binding.domain.setText(domain)
                            }

                            // Missing parameters default to HmacSHA1, 6 digits and 30 s. "SHA256"
                            // selects index 1 through the substring match, and digits "10" falls
                            // back to index 0. The period is not checked here; validateStep checks
                            // it on save or send.
                            var digits = AccountUtils.extractParam(txt, "digits", false)
                            var algo = AccountUtils.extractParam(txt, "algorithm", false)
                            var period = AccountUtils.extractParam(txt, "period", false)

                            if (algo.isNullOrEmpty()) {
                                algo = "HmacSHA1"
                            }

                            if (digits.isNullOrEmpty()) {
                                digits = "6"
                            }

                            if (period.isNullOrEmpty()) {
                                period = "30"
                            }

                            binding.algo?.setSelection(AccountUtils.indexOfAlgo(algo, 0))
                            binding.tokenLen?.setSelection(AccountUtils.indexOfTokenLength(digits, 0))

                            binding.step?.setText(period)
                        }
                    }
            }

            // Each account the parser hands back gets a domain from its name when auto_icon is on,
            // and is saved with the current scan_over preference, counting successes and failures.
            // A "busy" status returns at once and any other status is only logged. On success the
            // counts are shown and the page closes, both posted to the handler.
            fun checkUrl(txt: String) {
                val prefs =
                    PreferenceManager.getDefaultSharedPreferences(ctx)
                val scanSaver = prefs.getBoolean("scan_over", true)

                var errs = 0
                var procs = 0
                val status: String? = OtpMigrationParser(txt) {
                    if (autoIcon) {
                        val domain = App.findDomainIcon(it.account)
                        it.domain = domain ?: ""
                    }
                    val result = app.saveAccount(it, scanSaver)
                    if (result != null) {
                        errs++
                    } else {
                        procs++
                    }
                }.importFromUrl()

                if (status == "busy") {
                    return
                }
                if (status != null) {
                    App.logInfo("GAC-SCAN", "GP ERR $status")
                    return
                }

                root.handler.post {
                    app.showToast("Google Export Found\nAccts proccessed: $procs, Errors: $errs", ToastType.INFO_LONG)
                    closePage()
                }
            }
        })

        // Releases the previous source before replacing it; the new one asks for the chosen
        // preview size with autofocus, and a start failure only shows a toast.
        cameraSource?.release()
        cameraSource = CameraSource.Builder(ctx, barcodeDetector)
            .setRequestedPreviewSize(previewSize!!.width, previewSize!!.height).setAutoFocusEnabled(true)
            .build()

        try {
            cameraSource?.start(binding.preview.holder)
        } catch (err: Exception) {
            App.getApp()?.showToast("Can't start camera", ToastType.ERROR)
        }
    }

    /**
     * Writes both switches; restoreState reads back only "scanner.unmask".
     */
    fun saveSwitchStates() {
        app.putSwitchSetting("scanner.manual", binding.manual)
        app.putSwitchSetting("scanner.unmask", binding.unmask)
    }

    /**
     * Frees the camera held by the last source built.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.release()
    }

    /**
     * API 26 and later use a one-shot VibrationEffect at default amplitude; older versions use the
     * deprecated duration call.
     */
    fun vibrate(duration: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }

    /**
     * Keeps the source so it can be restarted; does nothing before the first startCameraScan.
     */
    private fun stopCamera() {
        cameraSource?.stop()
    }
}
