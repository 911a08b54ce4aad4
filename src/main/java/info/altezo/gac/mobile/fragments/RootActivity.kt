/*
 * Hosts the single root screen of a tab-based accounts app and connects it to paired watches.
 * onCreate wires a four-page ViewPager2 to a TabLayout and observes AccountViewModel LiveData,
 * which drives the toolbar, the tab titles and the events sent to fragments. It also locks the
 * content behind a biometric or PIN prompt, starts a loop that clears the watch icon after pings
 * stop, starts the Connect IQ SDK and the Wearable message client, and binds MigrationService.
 * Incoming watch and intent events arrive through onEvent and onNewIntent. They are passed on
 * through notifyFragments, which delivers each one only to the fragment of the selected tab.
 * onDestroy tears all of this down in reverse.
 */
package info.altezo.gac.mobile.fragments

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2

import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.exception.InvalidStateException
import com.garmin.android.connectiq.exception.ServiceUnavailableException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import databinding.ActivityRootBinding

import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.InputDialog
import info.altezo.gac.mobile.MigrationService
import info.altezo.gac.mobile.SntpClient
import info.altezo.gaservices.R

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.accounts.AccountListFragment
import app.accounts.AddAccountFragment
import app.accounts.BackupFragment
import app.accounts.HelpFragment
import app.accounts.AccountViewModel
import app.accounts.RootPagerAdapter
import app.accounts.SecuritySettingsFragment
import app.accounts.TabEventListener

/**
 * Acts as its own TabEventListener, so watch and intent events can reach onEvent and then be
 * routed to the visible fragment.
 */
class RootActivity : FragmentActivity(), TabEventListener {

    /**
     * Sets the app's ad-free flag before finishing. onCreate clears that flag, and
     * applyStartupState finishes the task again if it is still set when onResume runs.
     */
    protected fun exitApp() {
        mApp?.setAdFree(true)
        finishAndRemoveTask()
    }

    /**
     * Holds this activity itself; it is assigned in onCreate.
     */
    lateinit var context: Context
    /**
     * Only set to false in onCreate; it can be read from outside but written only here.
     */
    var ready = false
        private set
    private var receiver: BroadcastReceiver? = null
    /**
     * The coroutine that clears the watch icon. It is started in onCreate and cancelled in
     * onDestroy, so onDestroy needs onCreate to have run first.
     */
    lateinit var watchStatusUpdates: Job
    /**
     * Set in onCreate. If it is null when sendToWear runs, sendToWear fetches it again.
     */
    var messageClient: MessageClient? = null
    private var appAlreadyRunning = false
    /**
     * The last Connect IQ device that sent an app event. sendToGarmin sends only to this device
     * and does nothing while it is null.
     */
    private var device: IQDevice? = null
    var connectIq: ConnectIQ? = null
        private set
    /**
     * Tracks the Connect IQ SDK lifecycle reported through sdkListener.
     */
    private var sdkReady = false

    lateinit var model: AccountViewModel

    lateinit var pager: ViewPager2
    lateinit var adapter: RootPagerAdapter
    lateinit var tabs: TabLayout

    lateinit var binding: ActivityRootBinding

    /**
     * The tab to reopen in applyStartupState. onPause records it, and a saved "tab.ind" value
     * overrides it in onCreate.
     */
    private var lastTabIndex = POS_HOME
    /**
     * Makes sure the verified toast appears only once per FbPin request; onEvent resets it when a
     * new PIN is requested.
     */
    private var fbPinVerified = false

    lateinit var mApp: App

    /**
     * Starts as true, so the first scannerActive value delivered to the observer is swallowed
     * instead of rebuilding the tabs.
     */
    private var skipNavChange: Boolean = true

    /**
     * Binding connection for MigrationService. Once bound, it stores the local binder's service
     * instance in service.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            App.logInfo(AccountListFragment.TAG, "onServiceConnected")
            service = (binder as MigrationService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            App.logInfo(AccountListFragment.TAG, "onServiceDisconnected")
        }
    }

    /**
     * Filled asynchronously after bindService in onCreate, so it stays null until
     * onServiceConnected runs.
     */
    var service: MigrationService? = null

    private val iqApp: IQApp = IQApp(GARMIN_ID)

    /**
     * Records whether the watch app reported that it was already running when an open was
     * requested.
     */
    private val openAppListener =
        ConnectIQ.IQOpenApplicationListener { device, app, status ->
            appAlreadyRunning = status == ConnectIQ.IQOpenApplicationStatus.APP_IS_ALREADY_RUNNING
        }

    private val deviceEventListener =
        ConnectIQ.IQDeviceEventListener { device, status ->
            App.logInfo("GAC-ACCP", "garmin status $status")

        }

    /**
     * Devices currently registered for device events. unregisterDevices walks this list so that a
     * reload does not register the same device twice.
     */
    private var devices: ArrayList<IQDevice> = ArrayList()

    /**
     * Unregisters every tracked device and then empties the list. Per-device failures are ignored,
     * so one bad device does not stop the rest from being cleared.
     */
    fun unregisterDevices() {
        for (device in devices) {
            try {
                connectIq!!.unregisterForDeviceEvents(device)
            } catch (e: Exception) {
                //EXPECTED
            }
        }
        devices.clear()
    }

    /**
     * Registers for device and app events on every known Connect IQ device, once onSdkReady
     * reports the SDK as initialised.
     */
    fun loadGarminDevices() {
        App.logInfo("GAC-ACCP", "garmin load devices")
        try {
            val knownDevice = connectIq!!.getKnownDevices()
            if (knownDevice != null) {
                // Drops the earlier registrations before re-registering, so calling this method
                // more than once leaves each device in the list only once.
                unregisterDevices()
                for (device in knownDevice) {
                    try {
                        connectIq!!.registerForDeviceEvents(device, deviceEventListener)
                        devices.add(device)
                        // When a device sends an app event, it becomes the target for
                        // sendToGarmin, the watch icon switches, and an "ok" reply is sent back.
                        connectIq!!.registerForAppEvents(device, iqApp, { device, app, list, status ->
                            this.device = device;
                            updateWatchIcon(R.drawable.garmin)
                            sendToGarmin(listOf("ok"))
                        })
                    } catch (ex: InvalidStateException) {
                        App.logInfo("GAC-ACCP", "can't register  for messages")
                        App.getApp()?.showToast(
                            "Garmin\nCan't receive messages now",
                            App.ToastType.ERROR
                        )
                    }
                }
            }
        } catch (e: InvalidStateException) {

        } catch (ex: ServiceUnavailableException) {

        } catch (e: Exception) {
            App.getApp()?.showToast("Garmin err: $e.message", App.ToastType.INFO_LONG)
        }
    }


    /**
     * Receives the outcome of connectIq.initialize and keeps sdkReady in step with it.
     */
    private val sdkListener = object : ConnectIQ.ConnectIQListener {
        override fun onInitializeError(errStatus: ConnectIQ.IQSdkErrorStatus) {
            App.logInfo("GAC-ACCP", "Garmin error " + errStatus.name)
            App.getApp()?.showToast("Garmin Error\n" + errStatus.name, App.ToastType.ERROR)
            sdkReady = false
        }

        override fun onSdkReady() {
            // Devices are loaded before the flag is raised, so sdkReady becomes true only after
            // registration has been attempted.
            loadGarminDevices()
            sdkReady = true
        }

        override fun onSdkShutDown() {
            sdkReady = false
        }
    }

    /**
     * Main-thread handler for the delayed UI steps in the PIN dialog and in the tab refresh.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Asks for the six-digit PIN in the FbPin flow. Valid input shows the progress indicator and
     * hides it again after ten seconds unless FbPinVerified hides it first. Cancel does nothing.
     */
    private fun showPinDialog(descr: String) {
        val dialog = InputDialog(
            this, descr, "Ok", "Cancel",
            { isOk, data ->
                if (isOk==true) {
                    val pin = data?.getString("text", "")
                    // Accepts exactly six ASCII digits: "123456" passes, while "12345" and
                    // "12a456" reopen the dialog.
                    if (pin?.matches(Regex("^[\\d]{6,6}$")) == true) {
                        handler.postDelayed({
                            setProgressVisible(false)
                        }, 10000)
                        setProgressVisible(true)
                    } else {
                        // The short delay lets the current dialog close before the next one opens
                        // with the error text.
                        handler.postDelayed({
                            showPinDialog("Wrong input. Enter 6 digits again")
                        }, 200)
                    }
                }
            },
            true, R.drawable.fitbit
        )
        dialog.show()
    }

    /**
     * Runs on every resume. It restyles the tab labels, jumps to the remembered tab, stops sync
     * when the "app.noad" setting is "true", and finishes the task if the ad-free flag set by
     * exitApp is still on.
     */
    private fun applyStartupState() {
        applySmallFontToTabs()
        App.logInfo("GAC-ACCP", "LOADSTATE $lastTabIndex")
        pager.setCurrentItem(lastTabIndex)
        App.logInfo("GAC-ACCP", "exit " + mApp?.isAdFree())
        if (mApp != null) {
            if (mApp.getStringSetting("app.noad") == "true") {
                mApp.stopSync()
            }
        }
        if (mApp?.isAdFree() == true) {
            finishAndRemoveTask()
        }
    }

    /**
     * Builds the pager and tabs, restores saved UI state into the model, attaches the observers,
     * starts login, the watch-ping loop and the Connect IQ SDK, and binds MigrationService.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Resets the watch icon and selection count on every creation, even when the ViewModel is
        // reused, so no stale watch state is shown.
        val model = ViewModelProvider(this).get(AccountViewModel::class.java)
        with(model) {
            watchIcon.value = null
            selectedCount.value = 0
        }
        this.model = model
        super.onCreate(savedInstanceState)
        binding = ActivityRootBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val viewPager = binding.viewPager
        // Swiping is disabled, so pages change only through tab selection.
        viewPager.isUserInputEnabled = false
        // A limit of five keeps all four pages alive, so their fragments remain in
        // supportFragmentManager for notifyFragments and getCurrentFragment.
        viewPager.offscreenPageLimit = 5
        pager = viewPager
        adapter = RootPagerAdapter(this, supportFragmentManager)
        pager.setAdapter(adapter)

        App.getApp()?.let {
            it.setRootActivity(this)
        }
        // Publishes the model as the app-wide bridge. onDestroy clears it again.
        App.setBridge(model)
        App.logInfo("GAC-ACCP", "Create before SAP")

        App.getApp()?.initSap(this)
        App.logInfo("GAC-ACCP", "Create after SAP")

        with(binding.toolbar) {
            inflateMenu(R.menu.toolbar)
        }
        tabs = binding.tabs


        with(model) {
            with(model) {
                // Saved values are put back into the model before the observers attach, so the
                // observers first see the restored state.
                if (savedInstanceState != null) {
                    AccountViewModel.setIfChanged(scannerActive, savedInstanceState.getBoolean("scanner.active", false))
                    navIconVisible.value = savedInstanceState.getBoolean("nav.icon", false)
                    helpKey.value = savedInstanceState.getString("help.key", null)
                    setLastTabIndex(savedInstanceState.getInt("tab.ind", POS_HOME))
                }

                with(scannerActive) {
                    observe(this@RootActivity) { enabled ->
                        onScannerEnabledChanged(enabled)
                    }
                }
                with(navIconVisible) {
                    observe(this@RootActivity) { enabled ->
                        updateNavigationIcon(enabled)
                    }
                }
                with(model.watchIcon) {
                    observe(this@RootActivity) { count ->
                        updateWatchMenuIcon(count)
                    }
                }
                with(model.selectedCount) {
                    observe(this@RootActivity) { index ->
                        notifySelectionChanged(index)
                    }
                }
                with(model.checkedFlags) {
                    observe(this@RootActivity) { _ ->
                        notifyBackupSelection()
                    }
                }
                with(model.selectedFlags) {
                    observe(this@RootActivity) { _ ->
                        notifyRestoreSelection()
                    }
                }
                // The two boolean flags passed here make the mediator rebuild the tabs whenever
                // the adapter changes. That rebuild is how onScannerEnabledChanged switches the
                // home tab between the accounts and scanner title and icon.
                TabLayoutMediator(tabs, pager, true, false) { tab, position ->
                    tab.text = getTabTitle(position);
                    tab.setIcon(
                        if (position == POS_HOME && scannerActive.value == true)
                            R.drawable.add
                        else
                            tabIcons[position]
                    )
                }.attach()
            }
        }
        val app = getApplication() as App
        mApp = app
        // Clears the ad-free flag that exitApp may have set during an earlier run, so
        // applyStartupState does not finish the new task right away.
        mApp?.setAdFree(false)
        context = this
        ready = false
        // Hides the content until authentication succeeds, unless the app is already logged in or
        // no lock is configured.
        promptLogin()
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // The receiver is never assigned in this class, so this only releases a registration made
        // elsewhere.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
            receiver = null
        }
        with(model) {
            // Clears the watch icon once no ping has arrived for 3 seconds
            watchStatusUpdates = lifecycle.coroutineScope.launch {
                while (true) {
                    val now = SntpClient.getCorrectedCurrentTime()
                    // A missing ping counts as zero, so the icon clears on the first pass. With a
                    // last ping at 10000 ms, the check at 13500 ms sees 3500 > 3000 and clears the
                    // icon; since it polls every second, clearing happens 3 to 4 seconds after the
                    // last ping.
                    if (now - (lastPing?.value ?: 0L) > 3000)
                        AccountViewModel.setIfChanged(watchIcon, null)
                    delay(1000)
                }
            }
        }
        connectIq = ConnectIQ.getInstance(this, ConnectIQ.IQConnectType.WIRELESS)
        // The SDK is initialised only when the companion app is installed; otherwise sdkListener
        // never fires and no devices are loaded.
        if (App.isGarminInstalled())
            connectIq?.initialize(this, true, sdkListener)
        messageClient = Wearable.getMessageClient(this)
        bindService(Intent(this, MigrationService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }


    /**
     * Releases, in turn, the agent, the ping loop, notifications, the app and bridge references
     * and the service binding, then shuts down Connect IQ. Connect IQ failures are ignored,
     * because the SDK may never have been initialised.
     */
    override fun onDestroy() {
        App.getApp()?.releaseAgent()
        watchStatusUpdates.cancel()
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
            receiver = null
        }
        with(getSystemService(NOTIFICATION_SERVICE) as NotificationManager) {
            cancelAll()
        }
        App.getApp()?.setRootActivity(null)
        App.setBridge(null)
        unbindService(serviceConnection)
        super.onDestroy()
        try {
            connectIq!!.unregisterAllForEvents()
            connectIq!!.shutdown(this)
        } catch (ex: Exception) {
        }

    }

    /**
     * Routes the scanner, gear-count and gear-accounts intents. A missing count becomes 0 and
     * missing accounts become an empty string before they go to the current fragment.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == getString(R.string.scan_intent)) {
            tabs.selectTab(tabs.getTabAt(0))
        } else if (intent?.action == getString(R.string.gearaccountscnt_intent)) {
            notifyFragments(NotificationType.GearCount, intent.getIntExtra("count", 0))
        } else if (intent?.action == getString(R.string.gearaccounts_intent)) {
            notifyFragments(NotificationType.GearAccounts, intent.getStringExtra("accts") ?: "")
        }
        if ((intent?.flags ?: 0) == 0)
            App.logInfo("GAC-ACCP", "FIRST START")
        else
            App.logInfo("GAC-ACCP", "EXISTING ACTIVITY")
    }

    /**
     * Remembers the visible page, so applyStartupState returns to it on the next resume.
     */
    override fun onPause() {
        super.onPause()
        val tabIndex = pager.getCurrentItem()
        lastTabIndex = tabIndex
        App.logInfo("GAC-ACCP", "ONPAUSE ${tabIndex}")
    }

    /**
     * Writes the current model state back into the restored bundle. The model was already filled
     * from that bundle in onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        saveState(savedInstanceState)
    }

    /**
     * Hides any progress indicator left over from the FbPin flow, then reapplies the startup
     * state.
     */
    protected override fun onResume() {
        super.onResume()
        setProgressVisible(false)
        applyStartupState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onStop() {
        super.onStop()
    }

    /**
     * Saves the UI state under the keys that onCreate reads back. A null LiveData value is stored
     * as false.
     */
    fun saveState(outState: Bundle) {
        App.logInfo(
            "GAC-ACCP",
            "ONSAVE " + model.scannerActive.value + " " + (model.scannerActive.value == null)
        )
        outState.putBoolean("scanner.active", model.scannerActive.value ?: false)
        outState.putString("help.key", model.helpKey.value)
        outState.putBoolean("nav.icon", model.navIconVisible.value ?: false)
        // The selected tab position is saved as "tab.ind" and becomes lastTabIndex on the next
        // creation.
        outState.putInt("tab.ind", tabs.getSelectedTabPosition())
    }

    /**
     * Locks the content view until authentication succeeds. Biometrics take priority when enabled
     * and available; otherwise a configured app PIN is used; with neither, the user is logged in
     * at once. Failed attempts are stored on the app and are not reset by retries.
     */
    private fun promptLogin() {
        if (mApp?.isLoggedIn() == true) return
        val appPin = mApp?.getPinSetting()
        val useBio = mApp?.getPrefs()?.getBoolean("use_bio", false) == true
        if (useBio && App.getBiometricState(this) == BIOMETRIC_SUCCESS) {
            // The content is made invisible, not removed, so the pager stays built while the
            // prompt is open.
            with(findViewById<View>(android.R.id.content)) {
                visibility = View.INVISIBLE
            }
            val promptInfo: BiometricPrompt.PromptInfo =
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Biometric login")
                    .setSubtitle("Log in using your biometric credential")
                    .setAllowedAuthenticators(DEVICE_CREDENTIAL or BIOMETRIC_STRONG)
                    .build()
            val biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(
                        errorCode: Int, errString: CharSequence
                    ) {
                        super.onAuthenticationError(errorCode, errString)
                        // Cancelling the prompt leaves the app instead of letting the user
                        // through.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            exitApp()
                            return
                        }
                        mApp?.showToast(
                            "Biometric Login Error\n$errString",
                            App.ToastType.ERROR
                        )
                        // With MAX_ERRORS at 5, failures one to five prompt again and the sixth
                        // exits.
                        mApp.setFailedLogins(mApp.getFailedLogins() + 1)
                        if (mApp.getFailedLogins() <= MAX_ERRORS) {
                            promptLogin()
                        } else {
                            exitApp()
                        }
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        super.onAuthenticationSucceeded(result)
                        mApp?.showToast("Biometric Login Succeeded", App.ToastType.INFO)
                        with(findViewById<View>(android.R.id.content)) {
                            visibility = View.VISIBLE
                        }
                        // A success resets the counter, so earlier failures do not carry over to
                        // the next login.
                        mApp.setLoggedIn(true)
                        mApp.setFailedLogins(0)
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        mApp?.showToast("Biometric Login Failed", App.ToastType.ERROR)
                        mApp.setFailedLogins(mApp.getFailedLogins() + 1)
                        if (mApp.getFailedLogins() <= MAX_ERRORS) {
                            promptLogin()
                        } else {
                            exitApp()
                        }
                    }
                })
            biometricPrompt.authenticate(promptInfo)
        } else {
            val usePinAuth = mApp?.getPrefs()?.getBoolean("use_app_pin", false) == true
            // An empty stored PIN counts as no PIN, so the user is logged in without a prompt.
            if (usePinAuth && appPin != null && appPin.length > 0) {
                with(findViewById<View>(android.R.id.content)) {
                    visibility = View.INVISIBLE
                }
                var message: String? = null;
                // Warns on the attempt where a wrong PIN makes checkPin delete the accounts.
                if (mApp.getFailedLogins() == MAX_ERRORS)
                    message = "$MAX_ERRORS failed attempts. Accounts will be deleted next time"
                InputDialog(this, "Enter PIN", "OK", "Cancel",
                    { isOk, data ->
                        if (isOk==true) {
                            val pin = data?.getString("text", "")
                            // checkPin receives the count from before this attempt, so the
                            // deletion happens on the attempt made after five failures.
                            if (checkPin(mApp.getFailedLogins(), pin, appPin)) {
                                mApp.setFailedLogins(0)
                                mApp?.setLoggedIn(true)
                                with(findViewById<View>(android.R.id.content)) {
                                    visibility = View.VISIBLE
                                }
                            } else {
                                mApp.setFailedLogins(mApp.getFailedLogins() + 1)
                                if (mApp.getFailedLogins() <= MAX_ERRORS) {
                                    promptLogin()
                                } else {
                                    mApp.showToast(
                                        "Accounts deleted due many failed logins",
                                        App.ToastType.ERROR
                                    )
                                    // After the deletion, the user is let in and the PIN lock is
                                    // switched off. commit writes the preference synchronously.
                                    mApp.setLoggedIn(true)
                                    mApp.setFailedLogins(0)
                                    mApp.getPrefs()!!.edit().putBoolean("use_app_pin", false)
                                        .commit()
                                    with(findViewById<View>(android.R.id.content)) {
                                        visibility = View.VISIBLE
                                    }
                                }
                            }
                        } else
                            exitApp()
                    }, true, android.R.drawable.ic_lock_lock, "Enter PIN", message
                ).show()
            } else {
                mApp?.setLoggedIn(true)
            }
        }
    }

    /**
     * Compares the entered PIN with the stored one; a null entry never matches. A wrong PIN with
     * failedLogins at or above MAX_ERRORS first tells the current fragment to drop all accounts
     * and then clears them. For example, a count of 5 with a wrong PIN deletes them, while a count
     * of 4 does not.
     */
    fun checkPin(failedLogins: Int, enteredPin: String?, pin: String): Boolean {
        val res = enteredPin != null && enteredPin == pin
        if (!res && failedLogins >= MAX_ERRORS) {
            notifyFragments(NotificationType.DeleteAllAccounts, null)
            mApp?.clearAccounts()
        }
        return res
    }

    /**
     * Shows the close icon as toolbar navigation while a nested help page is open; onBackPressed
     * hides it again.
     */
    private fun updateNavigationIcon(show: Boolean) {
        App.logInfo("GAC-ACCP", "SETNAV $show")
        binding.toolbar.navigationIcon =
            if (show)
                resources.getDrawable(R.drawable.close, theme)
            else
                null
    }

    /**
     * Rebuilds the tabs when the scanner turns on or off, so the home tab's title and icon follow
     * scannerActive.
     */
    private fun onScannerEnabledChanged(enabled: Boolean) {
        if (skipNavChange) {
            skipNavChange = false;
            return
        }
        App.logInfo("GAC-ACCP", "ENABLE S $enabled ${model.scannerActive.value.toString()}")
        // Clears the selection, then changes item 0 so the mediator repopulates the tabs. Tab 0 is
        // reselected after 100 ms and the label font is applied again, because the rebuilt tab
        // views need restyling.
        tabs.selectTab(null)
        adapter.notifyItemChanged(0)
        handler.postDelayed({
            tabs.selectTab(tabs.getTabAt(0), true)
            applySmallFontToTabs()
        }, 100)
    }

    /**
     * The home tab shows the scanner label while scannerActive is true; every other position uses
     * TAB_LABELS.
     */
    fun getTabTitle(position: Int): String {
        App.logInfo("GAC-ACCP", "SCANA " + model.scannerActive.value)
        var title = getString(TAB_LABELS[position])
        if (position == POS_HOME && model.scannerActive.value == true) {
            title = getString(R.string.tabScanner)
        }
        return title
    }

    /**
     * Walks the view tree recursively and sets every TextView to the small_font size, in pixels,
     * without forced capitals.
     */
    private fun applySmallFont(viewGroup: ViewGroup?) {
        var i = 0
        val count: Int = viewGroup?.childCount ?: 1
        var v: View?
        var tv: TextView?
        if (count > 0) do {
            v = viewGroup?.getChildAt(i++)
            if (v is ViewGroup) {
                applySmallFont(v)
            } else {
                tv = null
                if (v is TextView) {
                    tv = v
                }
                if (tv != null) {
                    tv.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.small_font)
                    )
                    tv.isAllCaps = false
                }
            }
        } while (i < count)
    }

    /**
     * Picks white for night mode, black for day mode and mid-grey when the mode is undefined.
     */
    fun getThemeColor(): Int {
        val uiMode = getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        return when (uiMode) {
            Configuration.UI_MODE_NIGHT_YES -> Color.rgb(255, 255, 255)
            Configuration.UI_MODE_NIGHT_NO -> Color.rgb(0, 0, 0)
            else -> Color.rgb(0x88, 0x88, 0x88)
        }
    }

    fun hideKeyboard() {
        val imm =
            (getSystemService(INPUT_METHOD_SERVICE)) as InputMethodManager
        val v = binding.root
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Reloads the accounts synchronously, stores them in the model and returns the stored list.
     */
    fun getAccounts(): ArrayList<AccountModel> {
        model.accounts.value = App.getApp()?.loadAccounts()
        return model.accounts.value as ArrayList<AccountModel>
    }

    /**
     * Fills accts on the IO dispatcher while holding a lock on the list, then publishes the list
     * and calls the callback on the main thread. An IOException is logged, and the list is still
     * published in whatever state it was left.
     */
    fun loadAccountsAsync(
        accts: ArrayList<AccountModel>,
        loadedCallBack: (ArrayList<AccountModel>) -> Unit
    ) {
        lifecycleScope.launch {
            val ret = withContext(Dispatchers.IO) {
                synchronized(accts) {
                    try {
                        App.getApp()?.loadAccounts(accts)
                    } catch (e: IOException) {
                        App.logInfo("GAC-APP", "Account load failed: " + e.message)
                        accts
                    }
                }
            }
            model.accounts.value = accts
            loadedCallBack(accts)
        }
    }

    /**
     * Delivers an event only to TabEventListener fragments whose class matches the selected tab's
     * type from getCurrentFragmentType. Fragments on other tabs never receive it.
     */
    fun notifyFragments(type: NotificationType, obj: Any?) {
        val ct = getCurrentFragmentType()
        supportFragmentManager.fragments.forEach {
            val tab = it as? TabEventListener
            // The match is by exact class: with the scanner active on the home tab only
            // AddAccountFragment receives events, and otherwise only AccountListFragment does.
            if (tab != null && it::class == ct) tab.onEvent(type, obj)
        }
    }

    /**
     * Handles events from watch transports and fragments. Pings and gear events refresh the watch
     * icon, gear data is forwarded to the current fragment, and the FbPin pair drives the PIN
     * dialog and progress indicator.
     */
    override fun onEvent(type: NotificationType, obj: Any?) {
        App.logInfo("GAC-ACCP", "NOTI $type $obj")
        when (type) {
            NotificationType.ScanCode -> updateWatchIcon(R.drawable.gear)
            // The ping payload is the icon resource; any payload that is not an Int clears the
            // icon.
            NotificationType.Ping -> updateWatchIcon(obj as? Int)
            NotificationType.GearAccounts -> {
                notifyFragments(NotificationType.GearAccounts, obj as? String)
                updateWatchIcon(R.drawable.gear)
                App.logInfo("GAC-ACCP", "Gear accts received")
            }
            NotificationType.GearCount -> {
                notifyFragments(NotificationType.GearCount, obj as? Int)
                updateWatchIcon(R.drawable.gear)
                App.logInfo("GAC-ACCP", "Gear count received")
            }
            NotificationType.FbPin -> {
                fbPinVerified = false
                updateWatchIcon(R.drawable.fitbit)
                showPinDialog("Enter six-digit PIN")
                App.logInfo("GAC-ACCP", "FB PIN request")
            }
            NotificationType.FbPinVerified -> {
                updateWatchIcon(R.drawable.fitbit)
                if (!fbPinVerified) {
                    App.getApp()?.showToast(
                        "Fitbit PIN verified. You can send account",
                        App.ToastType.INFO_LONG
                    )
                    fbPinVerified = true
                }
                setProgressVisible(false)
                App.logInfo("GAC-ACCP", "FB PIN VER")
            }
            else -> {
            }
        }
    }

    /**
     * Sends msg as bytes on MSG_PATH_COMMS to every connected Wearable node, off the main thread.
     * A failure for one node is logged and the remaining nodes are still tried.
     */
    fun sendToWear(msg: String) {
        lifecycle.coroutineScope.launch {
            withContext(Dispatchers.IO) {
                val nodeListTask: Task<List<Node>> = Wearable.getNodeClient(applicationContext)
                    .connectedNodes
                try {
                    val nodes = Tasks.await<List<Node>>(nodeListTask)
                    val connectedNodesResult =
                        Tasks.await<List<Node>>(nodeListTask, 10, TimeUnit.SECONDS)

                    for (node in nodes) {
                        // Refetches the client if it was cleared; if none is available the whole
                        // send stops.
                        if (messageClient == null) {
                            messageClient =
                                Wearable.getMessageClient(this@RootActivity)
                                    ?: return@withContext
                        }
                        val sendMessageTask: Task<Int> = messageClient!!
                            .sendMessage(node.id, MSG_PATH_COMMS, msg.toByteArray())
                        try {
                            val result = Tasks.await(sendMessageTask)
                        } catch (e: ExecutionException) {
                            App.logInfo("GAC-ACCP", "SEND EE $e")
                        } catch (e: InterruptedException) {
                            App.logInfo("GAC-ACCP", "SEND IE $e")
                        }
                    }
                } catch (e: ExecutionException) {
                    App.logInfo("GAC-ACCP", "SEND EE $e")
                } catch (e: InterruptedException) {
                    App.logInfo("GAC-ACCP", "SEND IE $e")
                }
            }
        }
    }

    /**
     * Sends obj to the last Connect IQ device that reported an app event, on the IO dispatcher.
     * Delivery failures are only logged.
     */
    fun sendToGarmin(obj: Any) {
        // The device is read once, so the coroutine keeps this target even if the device changes
        // later.
        val tdevice = device
        if (tdevice != null) {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    App.logInfo("GAC-ACCP", "Sending msg to Garmin")
                    try {
                        connectIq?.sendMessage(tdevice, iqApp, obj,
                            { device, app, status ->
                                if (status != ConnectIQ.IQMessageStatus.SUCCESS)
                                    App.logInfo("GAC-ACCP", "can't send message to Garmin: $status")
                            })
                    } catch (e: Exception) {
                        App.logInfo("GAC-ACCP", "Garmin send error: " + e.message)
                    }
                }
            }
        }
    }

    /**
     * Loads the drawable with the current theme; this is used for the toolbar's watch menu item.
     */
    fun getWatchIcon(id: Int): Drawable? =
        ResourcesCompat.getDrawable(resources, id, theme)

    fun setProgressVisible(visible: Boolean) {
        binding.progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getTabCount(position: Int): Int =
        findViewById<TabLayout>(R.id.tabs).tabCount

    /**
     * Tells the current fragment how many backup entries are checked; a null flag list counts as
     * 0.
     */
    fun notifyBackupSelection() {
        notifyFragments(
            NotificationType.BackupSelectionChanged,
            model.checkedFlags.value?.filter { x -> x }?.size ?: 0
        )
    }

    /**
     * Mirrors model.watchIcon onto the toolbar's watch item, with null clearing it. It then
     * refreshes the send button, because sending depends on a connected watch.
     */
    fun updateWatchMenuIcon(watchIcon: Int?) {
        if (watchIcon != null)
            binding.toolbar.menu?.findItem(R.id.watch)?.icon = getWatchIcon(watchIcon)
        if (watchIcon == null)
            binding.toolbar.menu?.findItem(R.id.watch)?.icon = null
        updateSendButton()
    }

    /**
     * Sets the icon and stamps lastPing with corrected SNTP time. That stamp is what holds off the
     * clearing loop in onCreate.
     */
    fun updateWatchIcon(watchIcon: Int?) {
        AccountViewModel.setIfChanged(model.watchIcon, watchIcon)
        AccountViewModel.setIfChanged(model.lastPing, SntpClient.getCorrectedCurrentTime())
    }

    /**
     * With no back stack, back on the add page turns the scanner off. On a help page with the
     * close icon shown, it resets the help page. Anything else falls through to the default
     * handling. With a back stack, an AddAccountFragment pops one entry and turns the scanner off.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.getBackStackEntryCount() == 0) {
            val fragment = getCurrentFragment()
            if (fragment != null) {
                if (fragment is AddAccountFragment) {
                    AccountViewModel.setIfChanged(model.scannerActive, false)
                } else if (fragment is HelpFragment) {
                    // The close icon marks a nested help topic. Replacing the fragment with a
                    // fresh HelpFragment returns to the help root instead of leaving the activity.
                    if (model.navIconVisible.value == true) {
                        model.helpKey.value = null
                        model.navIconVisible.value = false
                        supportFragmentManager.beginTransaction()
                            .replace(fragment.requireView().id, HelpFragment(), getPageTag(4))
                            .commit()
                    } else {
                        super.onBackPressed()
                    }
                } else {
                    super.onBackPressed()
                }
            }
        } else if (getCurrentFragment() is SecuritySettingsFragment) {
            // a nested Settings screen is on the back stack
            super.onBackPressed()
        } else {
            supportFragmentManager.fragments.forEach {
                if (it is AddAccountFragment) {
                    supportFragmentManager.popBackStack()
                    AccountViewModel.setIfChanged(model.scannerActive, false)
                } else if (it is AccountListFragment) {
                }
            }
        }
    }

    /**
     * Tells the current fragment how many restore entries are selected; a null flag list counts as
     * 0.
     */
    fun notifyRestoreSelection() {
        notifyFragments(
            NotificationType.RestoreSelectionChanged,
            model.selectedFlags.value?.filter { x -> x }?.size ?: 0
        )
    }

    /**
     * A change in selection also changes whether sending is possible, so the send button is
     * refreshed as well.
     */
    fun notifySelectionChanged(position: Int) {
        notifyFragments(NotificationType.SelectionChanged, position)
        updateSendButton()
    }

    /**
     * The send button is shown only when a watch icon is present and at least one account is
     * selected.
     */
    fun updateSendButton() {
        notifyFragments(
            NotificationType.ShowSendButton,
            model.watchIcon.value != null && (model.selectedCount.value ?: 0) > 0
        )
    }

    /**
     * Maps the selected tab to the fragment class that should receive events. The home tab depends
     * on scannerActive, and any other position returns null, which matches no fragment.
     */
    fun getCurrentFragmentType(): KClass<*>? {
        var current: KClass<*>? = null
        when (tabs.getSelectedTabPosition()) {
            POS_HOME -> current = if (model.scannerActive.value == true) {
                AddAccountFragment::class
            } else {
                AccountListFragment::class
            }

            POS_BACKUP -> current = BackupFragment::class
            POS_SETTINGS -> current = SecuritySettingsFragment::class
            POS_HELP -> current = HelpFragment::class
        }
        return current
    }

    /**
     * Restyles every tab view. It runs after tabs are created, rebuilt or restored.
     */
    fun applySmallFontToTabs() {
        val count = tabs.getTabCount()
        for (i in 0 until count) {
            applySmallFont(tabs.getTabAt(i)?.view)
        }
    }

    /**
     * Finds the fragment with the selected page's tag. Because both fragments can share the home
     * tag, AddAccountFragment counts only while the scanner is active and AccountListFragment only
     * while it is not.
     */
    fun getCurrentFragment(): Fragment? {
        val tag = getPageTag(tabs.getSelectedTabPosition())
        for (it in supportFragmentManager.fragments) {
            App.logInfo("GAC-ACCP", "${it::class.simpleName} ${it.tag}")
            if (tag == it.tag) {
                if (it is AddAccountFragment) {
                    if (model.scannerActive.value == true) {
                        return it
                    }
                } else {
                    if (it is AccountListFragment &&
                        model.scannerActive.value == true
                    ) {
                    } else
                        return it
                }
            }
        }
        return null
    }

    /**
     * Closes the Add/Edit page's back stack and the keyboard; the caller then sets scannerActive
     * false.
     */
    fun popBackStackToRoot() {
        hideKeyboard()
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun onTabCreated() {
        applySmallFontToTabs()
    }

    /**
     * This version has no Fitbit transport: the bound service hands out no instance to send with.
     */
    fun sendToFitbit() {
        App.logInfo("GAC-ACCP", "Fitbit send, service: $service")
    }

    /**
     * Builds the tag under which a page's fragment is found, from the adapter's item id for that
     * index.
     */
    fun getPageTag(index: Int): String {
        return "f" + adapter.getItemId(index)
    }

    /**
     * Called in onCreate with the saved tab index; applyStartupState uses it on the next resume.
     */
    fun setLastTabIndex(lastTabIndex: Int) {
        this.lastTabIndex = lastTabIndex
    }

    /**
     * Event kinds passed between the activity and tab fragments through onEvent and
     * notifyFragments.
     */
    enum class NotificationType() {
        GearCount, GearAccounts, ScanCode, SelectionChanged, ShowSendButton, BackupSelectionChanged, RestoreSelectionChanged,
        DeleteAllAccounts,
        Ping, FbPin, FbPinVerified, AccountUpdated
    }

    companion object RootActivityCompanion {

        /**
         * Message path shared by sendToWear and the receiving watch side.
         */
        val MSG_PATH_COMMS = "/gac/wear/comms"
        /**
         * Tab positions; they index tabIcons and TAB_LABELS, so all three must stay in the same
         * order.
         */
        val POS_BACKUP = 1
        val POS_SETTINGS = 2
        val POS_HELP = 3
        val POS_HOME = 0

        private val tabIcons = arrayOf(
            R.drawable.accounts,
            R.drawable.swap,
            R.drawable.settingsm,
            R.drawable.help
        )
        private val TAB_LABELS = arrayOf(
            R.string.tabAccounts,
            R.string.tabBackup,
            R.string.tabSettings,
            R.string.tabHelp
        )
        val GARMIN_ID = "YOUR_CONNECT_IQ_APP_ID"
        /**
         * Failed-login limit shared by the biometric and PIN paths and by checkPin.
         */
        val MAX_ERRORS = 5

    }
}
