/*
 * Runs the phone side of a Samsung Accessory (SAAgentV2) link to a watch app. It accepts or
 * rejects connection requests, remembers the latest peer agent, and turns text commands from the
 * watch into RootActivity events posted on that activity's handler. On construction it registers
 * itself with App through setJobs. Outgoing text goes through App's message socket. Accepting a
 * watch stores app.noad, stops sync and, 500 ms later on the main looper, stops the service. While
 * otherDev reports another device's icon, connection requests are rejected, and peer updates only
 * record the peer.
 */
package info.altezo.gac.mobile

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.samsung.android.sdk.accessory.SAAgentV2
import com.samsung.android.sdk.accessory.SAAuthenticationToken
import com.samsung.android.sdk.accessory.SAMessage
import com.samsung.android.sdk.accessory.SAPeerAgent
import com.samsung.android.sdk.accessory.SASocket
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R

class MessageJobs(context: Context) : SAAgentV2(SERVICETAG, context, MessageSocket::class.java) {
    private var mToast: Toast? = null
    private var mMessage: SAMessage? = null
    private var mSAPeerAgent: SAPeerAgent? = null
    private var mCompIntent: Intent? = null
    private val mTransactions = ArrayList<Long>()

    val mCtx: Context?
    internal var mHandler: Handler = Handler()
    private var mApp : App? = null

    var m: SAMessage?
        get() = mMessage
        set(v) { mMessage = v}

    /**
     * Looked up on every access, so it is null whenever App or its RootActivity is absent.
     */
    val root : RootActivity?
        get() = App.getApp()?.getRootActivity()

    init {
        mApp = App.getApp()
        mCtx = context
        App.getApp()?.setJobs(this)
        App.AppUtil.logInfo(TAG, "Enclosing "+MessageSocket::class.java.enclosingClass)
    }

    /**
     * Posting makes onEvent run on the root activity's handler thread. If there is no root or no
     * handler, the event is dropped.
     */
    private fun processGearAccounts(accts: String) {
        App.AppUtil.logInfo(TAG, accts)
        App.getApp()?.getRootActivity()?.handler?.post(Runnable {
            App.getApp()?.getRootActivity()?.onEvent(RootActivity.NotificationType.GearAccounts, accts)
        })
    }

    private fun processGearCount(s: String) {
        App.AppUtil.logInfo(TAG, "Gear Count "+s)
        // Runs before posting, so non-numeric text such as "GearCount abc" throws here, inside
        // commandHandler.
        val cnt = s.toInt()
        App.getApp()?.getRootActivity()?.handler?.post(Runnable {
            App.getApp()?.getRootActivity()?.onEvent(RootActivity.NotificationType.GearCount, cnt)
        })
    }

    /**
     * Dispatches on prefix. "ScanCode" is checked first, and the other two constants include a
     * trailing space, so "GearCount 4" passes "4" on.
     */
    fun commandHandler(cmd: String) {
        App.AppUtil.logError(TAG, "CommandHandler "+cmd)
        if (cmd.startsWith("ScanCode")) {
            scanCode()
        } else if (cmd.startsWith(GEARACCOUNTS)) {
            App.AppUtil.logInfo(TAG, cmd)
            processGearAccounts(cmd.substring(GEARACCOUNTS.length))
        } else if (cmd.startsWith(GEARCOUNT)) {
            App.AppUtil.logInfo(TAG, cmd)
            processGearCount(cmd.substring(GEARCOUNT.length))
        } else {
            App.AppUtil.logError(TAG, "Unknown command: "+cmd)
        }
    }


    protected fun inRole(agent: SAPeerAgent): Boolean {
        App.AppUtil.logInfo(TAG, "gear appname: "+agent.appName)
        // The role check also stores profileVersion into watchVersion as a side effect.
        App.AppUtil.setWatchVersion(agent.profileVersion)
        // Accepts only the exact app name "GAClient".
        return agent.appName == "GAClient"
    }

    override fun onAuthenticationResponse(agent: SAPeerAgent?, token: SAAuthenticationToken?, errorCode: Int) {
        super.onAuthenticationResponse(agent, token, errorCode)
        App.AppUtil.logInfo(TAG, "Auth "+token)
    }

    /**
     * Only result 0 is used. The loop keeps just the last agent in the array.
     */
    override fun onFindPeerAgentsResponse(peerAgents: Array<SAPeerAgent>?, result: Int) {
        App.AppUtil.logInfo(TAG, "onFindPeerAgentResponse : result =" + result)
        if (result == 0 && peerAgents != null) {
            for (pa in peerAgents)
                mSAPeerAgent = pa
        }
    }

    override fun onServiceConnectionResponse(agent: SAPeerAgent?, socket: SASocket?, errorCode: Int) {
        super.onServiceConnectionResponse(agent, socket, errorCode)
        App.AppUtil.logInfo(TAG, "conn resp "+socket?.javaClass?.name+errorCode)
    }

    override fun onPeerAgentsUpdated(peerAgents: Array<SAPeerAgent>?, result: Int) {
        App.AppUtil.logInfo(TAG, "PEER updated : result =" + result)
        if (peerAgents != null) {
            for (pa in peerAgents)
                mSAPeerAgent = pa
            if (otherDev()) return
            // When result is 1 and no other device is shown, this stores app.noad and stops sync
            // as the accept path does, but it stops the service at once instead of after a delay.
            if (result == 1) {
                mApp?.putSetting("app.noad", "true")
                mApp?.stopSync()
                mApp?.stopService()
            }
        }
    }

    fun onPermissions(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        App.AppUtil.logInfo(TAG, "onPermissions")
        if (ServiceCompanion.isPermissionGranted(requestCode, permissions, grantResults)) {
            // Only request code 101 starts a scan. A denial shows an error toast and tells the
            // watch "PermissionDenied".
            if (requestCode == 101) {
                scanCode()
            } else
                App.AppUtil.logInfo(TAG, "onPermissions, bad code "+requestCode)
        } else {
            showToast("GAC: storage permissions denied, quitting", App.ToastType.ERROR)
            sendMessage("PermissionDenied")
        }
    }

    fun onReceivedScan(msg: String) : String? {
        // The watch's profile version (kept by inRole), "1.0" when no watch has connected. The sent
        // text has the form "ScanCode <version> <msg>".
        val version = App.getWatchVersion() ?: "1.0"
        return sendMessage("ScanCode "+version+" "+msg)
    }

    override fun onServiceConnectionRequested(agent: SAPeerAgent) {
        App.AppUtil.logInfo(TAG, "Connecting "+agent)
        // otherDev is checked first, so when another device is shown, inRole never runs and the
        // watch version is not updated.
        if (otherDev() || !inRole(agent)) {
            App.AppUtil.logInfo(TAG, "Rejecting conn")
            rejectServiceConnectionRequest(agent)
        } else  {
            App.AppUtil.logInfo(TAG, "Accepting conn")
            acceptServiceConnectionRequest(agent)
            App.AppUtil.logInfo(TAG, "Connected to "+agent.accessory.name)
            mApp?.putSetting("app.noad", "true")
            App.AppUtil.logInfo(TAG, "Accepting ConUp")
            mApp?.stopSync()
            // Only the service stop is delayed, by 500 ms on the main looper. The steps around it
            // run immediately.
            Handler(Looper.getMainLooper()).postDelayed( Runnable () { mApp?.stopService() }, 500)
            App.AppUtil.logInfo(TAG, "Accepting updateGear")
            mSAPeerAgent = agent
        }
    }

    /**
     * Returns an error text when App or its socket is missing. Otherwise it returns what send
     * returns, or null if App is gone by the second lookup.
     */
    fun sendMessage(s: String): String? {
        App.getApp()?.getMessageSocket()?:
            return "Send failed: No channel"
        return App.getApp()?.getMessageSocket()?.send(s)
    }

    fun showDlg(message: String) {
        mCompIntent = Intent(mCtx, ServiceCompanion::class.java)
        // NEW_TASK is needed because the stored context need not be an Activity.
        mCompIntent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mCompIntent!!.action = "com.example.gaservices.DLG"
        mCompIntent!!.putExtra("msg", message)
        mCtx?.startActivity(mCompIntent)
    }

    fun showToast(message: String, type: App.ToastType) {
        mApp?.showToast(message, type)
    }

    fun stopScan() {
        // Start the Main activity
        val launchIntent = Intent(mCtx, RootActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        launchIntent.action = mCtx?.getString(R.string.stopscan_intent)
        launchIntent.putExtra("owner", App.AppUtil.getPackageNameValue())
        mCtx?.startActivity(launchIntent)
    }

    private fun scanCode() {
        App.getApp()?.getRootActivity()?.handler?.post(Runnable {
            // The ScanCode event carries no payload.
            App.getApp()?.getRootActivity()?.onEvent(RootActivity.NotificationType.ScanCode, null)
        })
    }

    fun findPeers() {
        // Results arrive later in onFindPeerAgentsResponse, which stores the last agent found.
        findPeerAgents();
    }

    override fun onError(agent: SAPeerAgent?, message: String?, errorCode: Int) {
        super.onError(agent, message, errorCode)
    }

    fun release() {
    }

    // Another device is active when a watch icon other than the gear is shown
    fun otherDev(): Boolean {
        // No watch icon counts as no other device.
        return if (this.root?.model?.watchIcon?.value != null) {
            (this.root?.model?.watchIcon?.value != R.drawable.gear)
        } else false
    }


    companion object {
        private val TAG = "GAC-MS"
        const val SERVICETAG = "GACW Service"
        /**
         * The trailing space is part of the prefix, so the substring in commandHandler strips it
         * along with the command name.
         */
        const val GEARACCOUNTS = "GearAccounts "
        const val GEARCOUNT = "GearCount "
    }
}
