/*
 * Holds the process-wide state of the app and the helpers other code reaches through App.getApp()
 * and the AppUtil companion. Accounts are stored as Gson JSON in the "gac_accounts_latest"
 * preferences, keyed by account name. Settings and cached icons (as Base64 strings under
 * "__domain__" keys) go in "gac_settings", and the PIN, backup password and auto_icon use the
 * default preferences. Loading an account parses its JSON, normalizes its fields, fills in a
 * domain and icon, and may start an asynchronous favicon download that later notifies the
 * RootActivity. onCreate must run before most members, because it sets the singleton instance,
 * ksCrypto and the lateinit mPrefMan.
 */
package info.altezo.gac.mobile

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.lifecycle.coroutineScope
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.samsung.android.sdk.SsdkUnsupportedException
import com.samsung.android.sdk.accessory.SA
import com.samsung.android.sdk.accessory.SAAgentV2
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import org.json.JSONObject
import app.accounts.AccountViewModel
import app.accounts.SecuritySettingsFragment
import crypto.KsCrypto
import icons.BitmapCache
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class App : Application() {

    /**
     * INFO shows a short toast. INFO_LONG and ERROR show long ones, and ERROR also tints the text
     * with errorColor.
     */
    enum class ToastType {
        INFO,
        INFO_LONG,
        ERROR
    }

    /**
     * Set asynchronously by agentCallback once the accessory agent becomes available. It is null
     * before that and after releaseAgent.
     */
    private var messageJobs: MessageJobs? = null
    private var toast: Toast? = null
    /**
     * Volatile so that an activity set on the main thread is seen by coroutine callbacks that may
     * read it from other threads.
     */
    @Volatile
    private var currentActivity: Activity? = null
    /**
     * licenseOk and integrityOk are computed once in onCreate from stored status strings. They are
     * not re-read later.
     */
    private var licenseOk: Boolean = false
    private var integrityOk: Boolean = false
    private var adFree: Boolean = false
    private var loggedIn: Boolean = false

    /**
     * Serializes every Bitmap as JSON null, and on read consumes one string token and returns
     * null. Account JSON therefore never carries image data; bitmaps come back from the
     * "__domain__" cache or a favicon download.
     */
    class BitmapTypeAdapter : TypeAdapter<Bitmap>() {
        override fun write(out: JsonWriter?, bmp: Bitmap?) {
            if (bmp != null && out != null) {
                out.value(null as String?)
            }
            if (bmp == null && out != null) {
                out.value(null as String?)
            }
        }

        override fun read(inp: JsonReader?): Bitmap? {
            inp?.nextString()
            return null
        }
    }

    /**
     * Copies each BitmapCache entry into gac_settings on an IO coroutine, using the same "__key__"
     * format that getStoredBitmap decodes. Existing keys are skipped, so icons stored later by
     * storeBitmap win over the built-in ones. Any exception other than IOException is swallowed by
     * the outer catch.
     */
    private fun createBitmaps() {
        GlobalScope.launch {
            try {
                val res = withContext(IO) {
                    try {
                        var cnt = 0
                        val prefs = this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)

                        BitmapCache.all().keys.forEach {
                            val nm = "__${it}__"
                            // Don't override the stored bitmaps
                            if (!prefs.contains(nm)) {
                                val bb = BitmapCache.all()[it]!!
                                // commit writes synchronously and returns whether the write
                                // succeeded. Only successful writes are counted in the log total.
                                val append = prefs?.edit()?.putString(nm, bb)?.commit()!!
                                if (append)
                                    cnt++
                            }
                        }

                        AppUtil.logInfo("GAC-APP", "BMP LOADED: $cnt")

                    } catch (ex: IOException) {
                        AppUtil.logInfo("GAC-APP", "CMBP failed: ${ex.message}")
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Order matters here. The singleton and ksCrypto must exist before removeOldPairing, which
     * encrypts through ksCrypto. mPrefMan must be assigned before anything calls applyAutoIcon or
     * getPrefs.
     */
    override fun onCreate() {
        super.onCreate()

        AppUtil.logInfo("GAC-APP", "APP OnCr")

        // Both colors resolve against the application theme. If the attribute is missing, the holo
        // colors are used as fallbacks.
        errorColor = resolveAttr(android.R.attr.colorActivatedHighlight, getColor(android.R.color.holo_orange_light))
        primaryColor = resolveAttr(android.R.attr.textColorPrimary, getColor(android.R.color.holo_blue_light))

        packageNameValue = applicationContext.packageName
        // getApp() returns null until this assignment. isPackageInstalled and showAlert then fall
        // back to their null paths.
        AppUtil.instance = this

        AppUtil.ksCrypto = KsCrypto()
        failedLogins = 0
        loggedIn = false
        // mPrefMan is lateinit. Reading it through getPrefs or getPinSetting before this line
        // throws UninitializedPropertyAccessException.
        mPrefMan = PreferenceManager.getDefaultSharedPreferences(this.baseContext)

        // Seeds auto_icon as true only on the first run. A value the user has changed is left
        // alone.
        if (!mPrefMan.contains("auto_icon"))
            mPrefMan.edit().putBoolean("auto_icon", true).commit()

        removeOldPairing()
        createBitmaps()

        putSetting("app.noad", "true")
        // Any stored value other than "green", including the "" returned for a missing key, leaves
        // the flag false.
        licenseOk = getStringSetting("l.status") == "green"
        integrityOk = getStringSetting("integrity.status") == "green"
    }

    /**
     * Receives showAlways as isWarning. The checkbox state is saved under pref_nowarning only for
     * alerts that can be suppressed; forced alerts just close.
     */
    private fun onWarningOk(
        isWarning: Boolean,
        context: App,
        noWarning: CheckBox,
        dlg: DialogInterface,
        id: Int
   ) {
        if (!isWarning)
            context.getSharedPreferences(
                "gac_settings",
                MODE_PRIVATE
            ).edit().putBoolean(getString(R.string.pref_nowarning), noWarning.isChecked)
                .apply()
        dlg.cancel()
    }

    /**
     * Static helpers and shared state. Callers reach the App instance only through getApp(), which
     * stays null until onCreate runs.
     */
    companion object AppUtil {

        private var errorColor: Int = 0
        private var primaryColor: Int = 0
        private var packageNameValue: String = ""
        private var instance: App? = null

        lateinit var ksCrypto: KsCrypto
        private var bridge: AccountViewModel? = null
        private val hashList = arrayListOf(
            "c5dbeab91e1e316e"
        )

        /**
         * mapOf with several pairs keeps declaration order, so find() tries longer names first.
         * For example, "Dropbox work" matches "dropbox" before "box", giving dropbox.com, and
         * "Google Cloud" matches "google cloud" before "google".
         */
        private val domainMap: Map<String, String> = mapOf(
            "google cloud platform" to "cloud.google.com",
            "amazon web services" to "aws.amazon.com",
            "keepersecurity" to "keepersecurity.com",
            "digitalocean" to "digitalocean.com",
            "google cloud" to "cloud.google.com",
            "humblebundle" to "humblebundle.com",
            "hivemanager" to "hivemanager.com",
            "kickstarter" to "kickstarter.com",
            "mercadolabs" to "mercadolabs.com",
            "cloudflare" to "cloudflare.com",
            "protonmail" to "protonmail.com",
            "teamviewer" to "teamviewer.com",
            "bitwarden" to "bitwarden.com",
            "experient" to "experient.com",
            "fastcomet" to "fastcomet.com",
            "forgerock" to "forgerock.com",
            "grammarly" to "grammarly.com",
            "hootsuite" to "hootsuite.com",
            "instagram" to "instagram.com",
            "mailchimp" to "mailchimp.com",
            "microsoft" to "microsoft.com",
            "namecheap" to "namecheap.com",
            "pinterest" to "pinterest.com",
            "wordpress" to "wordpress.com",
            "appfolio" to "appfolio.com",
            "coinloan" to "coinloan.io",
            "evernote" to "evernote.com",
            "facebook" to "facebook.com",
            "fastmail" to "fastmail.com",
            "fortnite" to "fortnite.com",
            "lastpass" to "lastpass.com",
            "linkedin" to "linkedin.com",
            "memoresa" to "memoresa.com",
            "nintendo" to "nintendo.com",
            "nordpass" to "nordpass.com",
            "snapchat" to "snapchat.com",
            "arduino" to "arduino.cc",
            "binance" to "binance.com",
            "bittrex" to "bittrex.com",
            "discord" to "discord.com",
            "dropbox" to "dropbox.com",
            "epicnpc" to "epicnpc.com",
            "hubspot" to "hubspot.com",
            "knowbe4" to "knowbe4.com",
            "realvnc" to "realvnc.com",
            "twitter" to "twitter.com",
            "amazon" to "amazon.com",
            "bomgar" to "bomgar.com",
            "buffer" to "buffer.com",
            "gemini" to "gemini.com",
            "google" to "google.com",
            "paxful" to "paxful.com",
            "paypal" to "paypal.com",
            "reddit" to "reddit.com",
            "redhat" to "redhat.com",
            "skrill" to "skrill.com",
            "sophos" to "sophos.com",
            "twitch" to "twitch.com",
            "apple" to "apple.com",
            "ifttt" to "ifttt.com",
            "slack" to "slack.com",
            "sonic" to "sonic.com",
            "yahoo" to "yahoo.com",
            "uber" to "uber.com",
            "xero" to "xero.com",
            "aws" to "aws.amazon.com",
            "box" to "box.com",
            "dhs" to "dhs.gov",
            "gcp" to "cloud.google.com",
            "npm" to "npm.com"
        )

        private var watchVersion: String? = null
        private var lastHost: String? = null
        private var timeDelta: Long = 0L


        fun getDomainMap(): Map<String, String> {
            return domainMap
        }

        fun getLastHost(): String? {
            return lastHost
        }

        fun getWatchVersion(): String? {
            return watchVersion
        }

        fun getTimeDelta(): Long {
            return timeDelta
        }

        fun getPackageNameValue(): String {
            return packageNameValue
        }

        fun getApp(): App? {
            return instance
        }

        @Synchronized
        fun setWatchVersion(x: String?) {
            watchVersion = x
        }

        @Synchronized
        fun setLastHost(x: String?) {
            lastHost = x
        }

        @Synchronized
        fun setTimeDelta(x: Long) {
            timeDelta = x
        }

        fun setBridge(x: AccountViewModel?) {
            bridge = x
        }

        fun logInfo(tag: String, msg: String) {
        }

        fun logError(tag: String, msg: String) {
        }

        /**
         * Renders the full stack trace, including causes, into a single string.
         */
        fun stackTraceToString(exp: Exception): String {
            val sw = StringWriter()
            exp.printStackTrace(PrintWriter(sw))
            return sw.toString()
        }

        /**
         * PNG is lossless, so the quality value 80 has no effect. The bytes are Base64 with
         * NO_WRAP, which matches decodeBitmap and gives a single-line string for preference
         * storage.
         */
        fun encodeBitmap(bmp: Bitmap): String {
            val byteArrayBitmapStream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArrayBitmapStream)
            val b = byteArrayBitmapStream.toByteArray()
            byteArrayBitmapStream.close()
            return Base64.encodeToString(b, Base64.NO_WRAP)
        }

        /**
         * Base64.decode throws IllegalArgumentException on malformed input. decodeStream returns
         * null when the bytes are not an image.
         */
        fun decodeBitmap(i: String): Bitmap? {
            val decodedByte = Base64.decode(i, Base64.NO_WRAP)
            return BitmapFactory.decodeStream(ByteArrayInputStream(decodedByte))
        }

        /**
         * Paints the animator's target view with the given color and then cancels the animation. A
         * null animator or a target that is not a View does nothing.
         */
        fun tintAnimatedView(animator: ObjectAnimator?, errColor: Int) {
            if (animator == null)
                return

            val view = animator.target

            (view as? View)?.setBackgroundColor(errColor)
            animator.cancel()
        }

        /**
         * Returns 0 for a null animator or one already started. Otherwise it queues start() on the
         * main looper and reads the view's current background color right away, so the value
         * returned is the color before the animation begins.
         */
        fun startAnimatorAndGetColor(animator: ObjectAnimator?): Int {
            if (animator == null)
                return 0

            if (animator.isStarted)
                return 0

            val view = animator.target

            Handler(Looper.getMainLooper()).post(Runnable {
                startAnimator(
                    animator
                )
            })
            // Precondition: the target must be a View whose background is a ColorDrawable.
            // Otherwise the cast or the !! throws.
            val color = (view as? View)!!.background as ColorDrawable

            return color.color
        }

        private fun startAnimator(animator: ObjectAnimator) {
            animator.start()
        }

        /**
         * Returns -1000 for a null context and below API 30. From API 30 on, it returns
         * BiometricManager.canAuthenticate for device credential or strong biometrics, for example
         * BIOMETRIC_SUCCESS (0).
         */
        fun getBiometricState(ctx: Context?): Int {
            if (ctx == null)
                return -1000

            var auth: Int = -1000
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val biometricManager = BiometricManager.from(ctx)
                auth = biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
            return auth
        }

        /**
         * Case-insensitive substring match of any domainMap key against the text. The first key in
         * declaration order wins, and null is returned when none matches.
         */
        fun findDomainIcon(domain: String): String? {
            val dm = getDomainMap().keys.find {
                domain.contains(it, true)
            } ?: return null

            return getDomainMap()[dm]
        }

        /**
         * getPackageUid throws NameNotFoundException for an absent package, which maps to false.
         * It is also false when the App instance or its package manager is unavailable.
         */
        fun isPackageInstalled(p: String): Boolean {
            val manager: PackageManager? = getApp()?.applicationContext?.packageManager
            var found = false
            if (manager != null) {
                try {
                    manager.getPackageUid(p, 0)
                    found = true
                } catch (e: PackageManager.NameNotFoundException) {
                    logInfo("GAC-APP", "$p was not found")
                }
            }
            return found
        }

        fun isFitbitInstalled(): Boolean {
            return isPackageInstalled("com.fitbit.FitbitMobile")
        }

        fun isGarminInstalled(): Boolean {
            return isPackageInstalled("com.garmin.android.apps.connectmobile")
        }

        fun isSamsungInstalled(): Boolean {
            return isPackageInstalled("com.samsung.accessory")
        }

        // Inserts a comma between every group of three characters, counting from the right
        fun formatCode(code: String): String {
            val last = code.length - 1
            var res = ""
            for (i in last downTo 0) {
                res = code[i].toString() + res
                // The character at i ends a group when the count taken so far, last - i + 1, is a
                // multiple of 3. For "123456": at i = 3 the count is 3, so ",456" is formed, and
                // the loop ends as "123,456". i > 0 prevents a leading comma, so "123" stays
                // "123".
                if (i > 0 && (last - i + 1) % 3 == 0)
                    res = ",$res"
            }
            return res
        }

    }

    /**
     * Returns null on success or a user-facing error string. The model is changed in place: order
     * may be filled in, and bitmap and domain may be set. code is restored before return.
     */
    fun saveAccount(
        d: AccountModel,
        override: Boolean
    ): String? {

        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_accounts_latest", MODE_PRIVATE)

        // Counts every key in the accounts file, so at 100 stored entries even an overwrite of an
        // existing account is refused.
        if (prefs.all.size >= 100)
            return "Too many accounts, max is 100"

        val ovr = findAccount(d.account)
        if (!override && ovr != null)
            return "Account exists. Use Overwrite in Settings"

        // NO_ORDER marks an unset order. On overwrite it takes the existing account's order, so the
        // list position is kept; with no existing account it stays NO_ORDER.
        if (override) {
            // For example, overwriting an account stored with order 4 while d.order is NO_ORDER
            // makes d.order 4. An explicitly set order is kept.
            var toAssign: Int = ovr?.order ?: AccountModel.NO_ORDER
            if (d.order == AccountModel.NO_ORDER)
                d.order = toAssign
        }

        val gson: Gson =
            GsonBuilder().registerTypeAdapter(Bitmap::class.java, BitmapTypeAdapter())
                .create()

        // The plain code is kept aside. When encodeCode produced ecode, code is blanked so only
        // ecode goes into the JSON, and it is put back before returning.
        val code: String = d.code
        d.encodeCode()
        if (d.ecode != null)
            d.code = ""

        // The JSON is built before applyAutoIcon and the bitmap lookup, so a domain or icon found
        // here changes only the in-memory model. loadAccountFromPrefs reapplies both on every
        // load.
        val json: String = gson.toJson(d as Any)
        applyAutoIcon(d)

        // A cached icon is used at once. If there is none, the favicon fetch completes later and
        // sets d.bitmap after this method has returned.
        if (d.bitmap == null && !d.domain.isNullOrEmpty()) {
            d.bitmap = getStoredBitmap(d.domain)
            if (d.bitmap == null) {
                loadFavicon(d.domain) {
                    if (it != null) {
                        this@App.storeBitmap(d.domain!!, it)
                        d.bitmap = it
                    }
                }
            }
        }

        // commit is synchronous, so the result reflects whether the write actually succeeded.
        val result = if (!prefs.edit().putString(d.account, json).commit())
            "Error while storing account. Try again"
        else null
        d.code = code

        return result
    }

    /**
     * Fills domain from domainMap when the account has none and auto_icon is on. An existing
     * domain is never replaced.
     */
    fun applyAutoIcon(d: AccountModel) {
        if (!d.domain.isNullOrEmpty())
            return

        val prefs = mPrefMan
        // The default here is false, but onCreate seeds auto_icon to true, so it is off only when
        // turned off explicitly.
        if (!prefs.getBoolean("auto_icon", false))
            return

        val lcName = d.account
        val dm = getDomainMap().keys?.find {
            lcName.contains(
                it,
                true
            )
        }
        if (dm == null)
            return
        val dv = getDomainMap()[dm]
        if (dv == null)
            return
        d.domain = dv
    }

    private lateinit var mPrefMan: SharedPreferences
    private var failedLogins: Int = 0
    private var jobs: MessageJobs? = null
    private var messageSocket: MessageSocket? = null

    /**
     * requestAgent reports back here asynchronously. A result that is not a MessageJobs leaves
     * messageJobs null.
     */
    private val agentCallback: SAAgentV2.RequestAgentCallback = object : SAAgentV2.RequestAgentCallback {
        override fun onAgentAvailable(agent: SAAgentV2) {
            messageJobs = agent as? MessageJobs
            AppUtil.logInfo("GAC-APP", "Agent $agent")
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            AppUtil.logInfo("GAC-APP", "Agent initialization error: $errorCode. ErrorMsg: $errorMsg")
        }
    }

    /**
     * true makes initSapAsync report "Samsung SDK not supported". false, for types 2–4, logs the
     * listed reason and lets initialization report no error. A message equal to R.string.nosap
     * counts as unsupported whatever its type.
     */
    private fun handleSapException(e: SsdkUnsupportedException): Boolean {
        // try to handle SsdkUnsupportedException
        return if (e.message == getString(R.string.nosap)) {
            true
        } else {
            when (e.type) {
                0, 1 -> true
                2 -> {
                    AppUtil.logError("GAC-APP", "You need to install Samsung Accessory SDK to use this application.")
                    false
                }
                3 -> {
                    AppUtil.logError("GAC-APP", "You need to update Samsung Accessory SDK to use this application.")
                    false
                }
                4 -> {
                    AppUtil.logError("GAC-APP", "We recommend that you update your Samsung Accessory SDK before using this application.")
                    false
                }
                else -> true
            }
        }
    }

    /**
     * Initializes the Samsung Accessory SDK and requests the MessageJobs agent on an IO coroutine.
     * afterSync then gets null on success or an error string, delivered on the main thread.
     */
    fun initSapAsync(afterSync: (err: String?) -> Unit) {

        // Returns without calling afterSync, so a caller waiting on the callback gets no result
        // when the accessory package is absent.
        if (!isSamsungInstalled()) {
            AppUtil.logInfo("GAC-APP", "initSapAsync: SAP not installed")
            return
        }
        GlobalScope.launch {

            val err = withContext(IO) {
                try {
                    samAccessory.initialize(applicationContext)
                    val ctx = AppUtil.getApp()
                    // Success here means only that the request was sent. The agent itself arrives
                    // later through agentCallback.
                    SAAgentV2.requestAgent(
                        ctx?.applicationContext,
                        MessageJobs::class.java.name,
                        agentCallback
                    )
                    null
                } catch (e1: SsdkUnsupportedException) {
                    if (handleSapException(e1)) "Samsung SDK not supported" else null
                } catch (ex: Exception) {
                    "Samsung SDK not found"
                }
            }

            // Delivers the result through the main looper after 100 ms, so afterSync may touch UI.
            postCallback(object : Callback {
                override fun onDone() {
                    afterSync(err)
                }
            }, 100)
        }
    }

    fun initSap(ctx: Context) {
        initSapAsync {  }
    }

    fun stopSync() {
    }

    fun stopService() {
    }

    /**
     * Returns null for an empty domain, for no cached entry, or when the cached string does not
     * decode to an image.
     */
    fun getStoredBitmap(s: String?): Bitmap? {
        if (s == null || s.isEmpty())
            return null

        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)

        val ks = "__${s}__"
        return prefs.getString(ks, null)?.let {
            decodeBitmap(
                it
            )
        }
    }

    /**
     * Overwrites any cached icon for the domain, including one seeded by createBitmaps. The commit
     * result is only logged.
     */
    fun storeBitmap(domain: String, bmp: Bitmap) {
        val nm = "__${domain}__"
        AppUtil.logInfo(
            "GAC-APP",
            "COMM RES " +
                    this@App.getSharedPreferences(
                            "gac_settings",
                            MODE_PRIVATE
                    ).edit().putString(nm, encodeBitmap(bmp)).commit()
        )
    }

    // If value is not found, will return ""
    fun getStringSetting(prop: String): String {
        // The catch covers a key that holds a non-string value, for which getString throws
        // ClassCastException.
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)

        return try {
            prefs.getString(prop, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    // If value is not found, will return false
    fun getBoolSetting(prop: String): Boolean {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)

        // The catch covers a non-boolean stored value, such as a string written by putSetting.
        // That case reads as false.
        return try {
            prefs.getBoolean(prop, false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the previous value, or "" when there was none, and writes synchronously.
     */
    fun putSetting(prop: String, value: String): String {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)
        val old = prefs.getString(prop, "")
        prefs.edit().putString(prop, value).commit()
        return old ?: ""
    }

    fun putSwitchSetting(prop: String, switch: SwitchCompat?) {
        if (switch == null)
            return

        // Stored as the strings "true" or "false", which restoreSwitch reads back with
        // getStringSetting.
        putSetting(prop, switch.isChecked.toString())
    }

    fun restoreSwitch(prop: String, switch: SwitchCompat?) {
        val set = getStringSetting(prop)
        // An empty value means the setting was never saved, so the switch keeps its current state.
        if (switch == null || set.isEmpty())
            return

        switch.isChecked = set.toBoolean()
    }

    /**
     * Resolves references through the theme and returns the final TypedValue.data. defValue is
     * used when the theme lacks the attribute.
     */
    fun resolveAttr(attr: Int, defValue: Int): Int {
        val typedValue = TypedValue()
        return when (theme.resolveAttribute(attr, typedValue, true)) {
            true -> typedValue.data
            false -> defValue
        }
    }

    /**
     * Fetches the icon from a remote favicon service on the IO dispatcher. An IOException gives
     * null, and so does a response that is not an image, because decodeStream returns null for it.
     */
    private suspend fun fetchFavicon(domain: String): Bitmap? {

        return withContext(IO) {
            val url = URL("https://www.google.com/s2/favicons?domain=$domain")

            AppUtil.logInfo("GAC-SCAN", "URL $url")

            try {
                val connection: URLConnection = url.openConnection()
                connection.connectTimeout = 5000
                // use closes the stream after decoding. Only the connect timeout of 5 s is set
                // here.
                return@withContext connection.getInputStream().use { BitmapFactory.decodeStream(it) }
            } catch (ex: IOException) {
                AppUtil.logInfo("GAC-APP", "BMP failed: ${ex.message}")
                return@withContext null
            }
        }
    }

    /**
     * An empty domain gets the callback with null immediately, on the caller's thread. Otherwise
     * the fetch runs in the RootActivity's lifecycle scope when one exists, which is cancelled
     * when the activity is destroyed and calls back on the main thread, or else in GlobalScope. An
     * exception means the callback is never called.
     */
    fun loadFavicon(s: String?, whenResumed: (bmp: Bitmap?) -> Unit) {
        if (s == null || s.isEmpty()) {
            whenResumed(null)
            return
        }
        (
            if (getRootActivity() != null)
                getRootActivity()!!.lifecycle.coroutineScope
            else GlobalScope
        ).launch {
            try {
                val bmp: Bitmap? = fetchFavicon(s)
                whenResumed(bmp)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Appends every stored account to accts, or to a new list, sorts the whole list by
     * AccountModel's ordering, and then renumbers order from 0.
     */
    fun loadAccounts(accts: ArrayList<AccountModel>? = null): ArrayList<AccountModel> {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_accounts_latest", MODE_PRIVATE)
        val lst = accts ?: ArrayList()

        prefs.all.keys.forEach {
            var acc: AccountModel? = loadAccountFromPrefs(it, prefs)

            if (acc == null) {
                val mEntry: String? = prefs.getString(it, "")
                acc = AccountModel(false, it, mEntry ?: "")
            } else {
                acc.isClicked = false
            }

            lst.add(acc)
        }
        // Because order is rewritten after sorting, three accounts stored with orders 7, 2, 9 end
        // up as 0, 1, 2 in their sorted positions.
        Collections.sort(lst)

        var cntr = 0
        lst.forEach {
            it.order = cntr++
        }
        return lst
    }

    /**
     * Returns null only when the key has no string value. Otherwise it parses, normalizes and
     * enriches the model, and may rewrite it through saveAccount.
     */
    fun loadAccountFromPrefs(key: String, prefs: SharedPreferences): AccountModel? {
        val gson: Gson =
            GsonBuilder().registerTypeAdapter(Bitmap::class.java, BitmapTypeAdapter())
                .create()

        var acc: AccountModel? = null

        val strAcc: String? = prefs.getString(key, "")
        var jsObject: JSONObject? = null
        try {
            // Gson returns null for an empty string, and a parse failure also leaves acc null.
            // Both cases fall through to the raw-entry fallback below.
            acc = gson.fromJson(strAcc, AccountModel::class.java)
            if (!strAcc.isNullOrEmpty())
                jsObject = JSONObject(strAcc).getJSONObject("ecode")

        } catch (ex: Exception) {
            AppUtil.logInfo("GAC-APP", "GSON: $ex")
            jsObject = null
        }

        if (acc != null && jsObject != null) {

            // Reapplies the stored ecode object field by field through setVersion and setData. Any
            // ecode that Gson built is updated in place, and nothing happens when Gson produced no
            // ecode.
            jsObject.keys().forEach {
                var value: String = jsObject.getString(it) ?: return@forEach

                // A value shaped like "1.0" or "12.345" is treated as the version. Any other
                // value, such as a longer encoded string, is passed to setData.
                var match = "^\\d{1,3}\\.\\d{1,3}$".toRegex().matches(value)
                if (match) {
                    if (acc!!.ecode == null)
                        return@forEach

                    acc!!.ecode!!.setVersion(value)
                    return@forEach
                }

                if (acc!!.ecode == null)
                    return@forEach

                acc!!.ecode!!.setData(value)
            }
        }

        // A stored string that did not parse as account JSON becomes a minimal AccountModel built
        // from the key and the raw entry.
        if (acc == null) {
            val mEntry: String? = try {
                prefs.getString(key, null)
            } catch (ex: Exception) {
                null
            }
            if (mEntry != null)
                acc = AccountModel(false, key, mEntry)
        }

        acc?.also {
            // Out-of-range values fall back to defaults. For example, len 12 or 4 becomes DEF_LEN,
            // while len 8 is kept.
            if (it.len < 6 || it.len > 10)
                it.len = AccountModel.DEF_LEN

            if (it.step < AccountModel.STEP_MIN || it.step > AccountModel.STEP_MAX)
                it.step = AccountModel.DEF_STEP

            if (it.algo == null)
                it.algo = AccountModel.DEF_ALGO

            // If the code is recoverable from ecode, ecode is dropped from the model. When code
            // was already non-empty before decoding, the account is saved again with override
            // true.
            if (it.ecode != null) {
                val wasEncrypted = it.code.isNullOrEmpty() == false
                it.decodeCode()
                if (it.code.isNullOrEmpty() == false) {
                    it.ecode = null
                    if (wasEncrypted)
                        saveAccount(it, true)
                }
            }
            this@App.applyAutoIcon(it)

            if (it.bitmap == null && !it.domain.isNullOrEmpty()) {
                it.bitmap = getStoredBitmap(it.domain)
                if (it.bitmap == null) {
                    // The icon arrives asynchronously. After it is stored, fragments get an
                    // AccountUpdated notification 1 s later, if a RootActivity is current.
                    loadFavicon(it.domain) { bmp ->
                        if (bmp != null) {
                            this@App.storeBitmap(it.domain!!, bmp)
                            it.bitmap = bmp

                            getRootActivity()?.also { activity ->
                                activity.handler?.postDelayed({
                                    getRootActivity()?.notifyFragments(RootActivity.NotificationType.AccountUpdated, it.account)
                                }, 1000L)
                            }
                        }
                    }
                }
            }
        }

        return acc
    }

    /**
     * Goes through the full load path, so the lookup can trigger normalization, re-saving and
     * favicon fetches.
     */
    fun findAccount(acct: String): AccountModel? {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_accounts_latest", MODE_PRIVATE)

        return loadAccountFromPrefs(acct, prefs)
    }

    fun hasAccount(acct: String): Boolean {
        return findAccount(acct) != null
    }

    /**
     * Runs the callback on the main thread after the given delay in milliseconds.
     */
    fun postCallback(cb: Callback, delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            cb.onDone()
        }, delay)
    }

    /**
     * Returns null on success. Removing a key that does not exist still commits successfully and
     * also returns null.
     */
    fun clearAccounts(): String? {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_accounts_latest", MODE_PRIVATE)

        return when (prefs.edit().clear().commit()) {
            true -> null
            else -> "Can't remove all accounts"
        }
    }

    fun removeAccount(acct: String): String? {
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_accounts_latest", MODE_PRIVATE)

        return when (prefs.edit().remove(acct).commit()) {
            true -> null
            else -> "Can't remove account: $acct"
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun removeOldPairing() {
        // fb.pair is removed only when encryptSetting yields a non-empty value. That call also
        // writes fb.pair_enc_ver and fb.pair_enc as a side effect.
        val prefs: SharedPreferences =
            this@App.getSharedPreferences("gac_settings", MODE_PRIVATE)
        val hash: String? = encryptSetting("fb.pair", prefs)
        if (hash.isNullOrEmpty())
            return

        prefs?.edit()?.remove("fb.pair")?.commit()
    }

    /**
     * Encrypts the named plain setting into "<name>_enc" and writes version "1.0" to
     * "<name>_enc_ver". The ciphertext is returned only when encryption succeeded and both commits
     * succeeded; otherwise the result is null.
     */
    fun encryptSetting(pname: String, pp: SharedPreferences?): String? {
        val plain = pp?.getString(pname, null) ?: return null
        val b = ksCrypto.encrypt(plain)

        var encrypted: String? = if (b.value is String) b.value as String? else null
        if (b.error == null && !encrypted.isNullOrEmpty()) {
            val legacy = pp.edit()?.putString("${pname}_enc_ver", "1.0")?.commit()
            val commit = pp.edit()?.putString("${pname}_enc", encrypted)?.commit()
            if (legacy == true && commit == true)
                return encrypted
        }
        return null
    }

    /**
     * Expects pname to already be the encrypted key, such as "app_pin_enc", with its version under
     * pname + "_ver". It returns plaintext only for version "1.0" and an error-free decrypt.
     */
    fun decryptLegacy(pname: String, pp: SharedPreferences?): String? {
        val enc = pp?.getString(pname, null) ?: return null
        val legacyVersion = pp?.getString("${pname}_ver", null) ?: return null

        val b = ksCrypto.decrypt(enc)
        var plain: String? = if (b.value is String) b.value as String? else null
        return when  {
            b.error == null && legacyVersion == "1.0" -> plain
            else -> null
        }
    }

    /**
     * A plain app_pin value takes precedence. The encrypted copy is consulted only when there is
     * no plain value.
     */
    fun getPinSetting(pp: SharedPreferences? = mPrefMan): String? {
        return pp?.getString("app_pin", null) ?: decryptLegacy("app_pin_enc", pp)
    }

    fun getBackupPassword(pp: SharedPreferences?): String? {
        return pp?.getString("backup_pwd", null) ?: decryptLegacy("backup_pwd_enc", pp)
    }

    /**
     * Both settings go through migrateSetting, which does nothing when the fragment lacks the
     * target preference or the plain value is empty.
     */
    fun migrateSettings(ps: SecuritySettingsFragment) {
        migrateSetting("backup_pwd", ps)
        migrateSetting("app_pin", ps)
    }

    // Encrypts the plain value of [from] into the [from]_enc preference and removes the plain value
    fun migrateSetting(from: String, ps: SecuritySettingsFragment) {
        // The target key follows the "<name>_enc" / "<name>_enc_ver" layout that decryptLegacy
        // reads.
        var toKey = "${from}_enc"
        var pref: Preference? = ps.findPreference(toKey)
        if (pref == null)
            return

        val p: SharedPreferences = mPrefMan

        val old: String? = p.getString(from, null)
        AppUtil.logInfo("GAC-APP", "migr $from old = ${old ?: "NONE"}")

        if (old.isNullOrEmpty())
            return

        var ep = (pref as? EditTextPreference)
        AppUtil.logInfo("GAC-APP", "migr $from")
        val b = ksCrypto.encrypt(old)
        var ciph = if (b.value is String) b.value as String? else null
        AppUtil.logInfo("GAC-APP", "migr ciph $ciph")

        if (b.error == null && !ciph.isNullOrEmpty()) {
            // The values are written through the fragment's EditTextPreference objects, so they
            // persist in that preference's storage. The plain key is removed only after encryption
            // succeeded.
            ep?.text = ciph
            AppUtil.logInfo("GAC-APP", "migr enc $ciph")

            // Encryption version
            var encAlgo: Preference? = ps.findPreference("${toKey}_ver")
            (encAlgo as? EditTextPreference)?.text = "1.0"

            // Remove old (unencrypted, not safe) value
            mPrefMan?.edit()?.remove(from)?.commit()
        }
    }

    fun getPrefs(): SharedPreferences {
        return mPrefMan
    }

    fun setPrefs(v: SharedPreferences) {
        mPrefMan = v
    }

    @SuppressLint("ResourceAsColor")
    fun showToast(message: String, type: ToastType) {
        if (message.isEmpty())
            return

        // Posts to the main looper, so it can be called from any thread. An empty message shows
        // nothing.
        Handler(Looper.getMainLooper()).post { this@App.showToastOnUi(type, message) }
    }

    /**
     * Cancels any previous toast so that only the latest message is visible.
     */
    private fun showToastOnUi(type: ToastType, message: String) {
        if (toast != null)
            toast!!.cancel()

        toast = Toast.makeText(
            this@App,
            message,
            if (type != ToastType.ERROR && type != ToastType.INFO_LONG) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        )
        toast!!.setGravity(Gravity.CENTER, 0, 0)
        // toast.view can be null for plain text toasts on newer Android. In that case the ERROR
        // tint is skipped.
        val text = toast!!.view?.findViewById<View>(android.R.id.message) as? TextView
        when (type) {
            ToastType.ERROR -> text?.setTextColor(errorColor)
            else -> {}
        }
        toast!!.show()
    }

    /**
     * Shows HTML in a WebView dialog unless the user ticked the no-warning box. showAlways
     * bypasses that setting and disables the checkbox.
     */
    fun showAlert(title: String, message: String, context: Context, showAlways: Boolean = false) {

        val substring = message.take(10)
        AppUtil.logInfo("GAC-APP", "alert: $substring")

        // Stays false when getApp() is null, so the alert is shown.
        val isWarning = getApp()?.getBoolSetting(getString(R.string.pref_nowarning)) == true

        if (isWarning && !showAlways)
            return


        val builder = AlertDialog.Builder(context)

        val inflater = LayoutInflater.from(context)
        val tv = inflater.inflate(R.layout.tip, null)
        val cb = tv.findViewById<CheckBox>(R.id.chkNoTip)
        if (showAlways)
            cb.isEnabled = false

        val wv = tv.findViewById<WebView>(R.id.txtTip)
        // The message is rendered as HTML, which is how showWatchStatus injects its colored status
        // paragraphs.
        wv.loadData(message, "text/html; charset=utf-8", "utf-8")
        builder.setView(tv).setTitle(title).setPositiveButton("Ok",
            DialogInterface.OnClickListener { dlg, id ->
                onWarningOk(showAlways, this@App, cb, dlg, id)
            }
        )

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    fun showAlertRes(title: String, resourceId: Int, context: Context, showAlways: Boolean) {
        showAlert(title, getString(resourceId), context, showAlways)
    }

    /**
     * Replaces each of the three status placeholders in the supportedWatches HTML with a green or
     * orange paragraph, chosen by whether the matching companion package is installed. The alert
     * is suppressible by the no-warning setting.
     */
    fun showWatchStatus(context: Context) {
        var supportedWatches = getString(R.string.supportedWatches)
        supportedWatches = supportedWatches.replace("SAMSUNG_STATUS",
            if (isSamsungInstalled()) "<p style=\"color:green\">Supported</p>" else "<p style=\"color:orange\">Install Samsung Wear App</p>")
        supportedWatches = supportedWatches.replace("FITBIT_STATUS",
            if (isFitbitInstalled()) "<p style=\"color:green\">Supported</p>" else "<p style=\"color:orange\">Install Fitbit App</p>")
        supportedWatches = supportedWatches.replace("GARMIN_STATUS",
            if (isGarminInstalled()) "<p style=\"color:green\">Supported</p>" else "<p style=\"color:orange\">Install Garmin Connect App</p>")
        this@App.showAlert(
            "Smartwatch Status Page",
            supportedWatches,
            context
        )

    }

    fun getMessageJobs(): MessageJobs? {
        return messageJobs
    }

    fun getJobs(): MessageJobs? {
        return jobs
    }

    fun getMessageSocket(): MessageSocket? {
        return messageSocket
    }

    /**
     * Releases the agent before dropping the reference. A later initSapAsync can request a new
     * one.
     */
    fun releaseAgent() {
        messageJobs?.releaseAgent()
        messageJobs = null
    }
    private var samAccessory: SA = SA()

    fun getFailedLogins(): Int {
        return failedLogins
    }

    fun isLoggedIn(): Boolean {
        return loggedIn
    }

    fun isAdFree(): Boolean {
        return adFree
    }

    fun setFailedLogins(p: Int) {
        failedLogins = p
    }

    fun setLoggedIn(p: Boolean) {
        loggedIn = p
    }

    fun setAdFree(p: Boolean) {
        adFree = p
    }

    fun getToast(): Toast? {
        return toast
    }

    fun setToast(t: Toast?) {
        toast = t
    }

    /**
     * Returns null when no activity is set or the current one is not a RootActivity.
     */
    fun getRootActivity(): RootActivity? {
        return currentActivity as? RootActivity
    }

    fun setRootActivity(v: RootActivity?) {
        currentActivity = v
    }

    fun setJobs(jobs: MessageJobs?) {
        this@App.jobs = jobs
    }

    fun setMessageSocket(socket: MessageSocket?) {
        this@App.messageSocket = socket
    }

}
