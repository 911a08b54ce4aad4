/*
 * Receives text commands over a Samsung Accessory socket, replies "OK" on the channel each one
 * came in on, and forwards the command to the app's MessageJobs. The channel of the last received
 * command is kept in the companion object, so send(String) answers whoever spoke last. Until a
 * command arrives the channel stays 0, and send writes nothing.
 */
package info.altezo.gac.mobile

import com.samsung.android.sdk.accessory.SASocket
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import java.io.IOException

class MessageSocket : SASocket(MY_CONNECTION) {
    private var mJobs: MessageJobs? = null
    init {
        // The jobs object is taken once, when the socket is built. If App or its jobs are null at
        // that point, later commands are still logged and acknowledged but are not dispatched.
        mJobs = App.getApp()?.getJobs()
        App.getApp()?.setMessageSocket(this)
    }

    companion object {
        private val TAG = "GAC-MSOCK"
        private var mChannel = 0
        private val MY_CONNECTION = "MySocket"
    }

    override fun onServiceConnectionLost(i: Int) {

    }

    override fun onError(i: Int, s: String?, i1: Int) {
        App.logInfo(TAG, "conn error $s $i $i1")
    }

    override fun onReceive(mChannel: Int, data: ByteArray) {
        val cmd = data.toString(Charsets.UTF_8)
        App.logInfo(TAG, "Command received: $cmd $mChannel")
        // The parameter hides the companion field, so the field is set by name here; the
        // one-argument send reads it later.
        Companion.mChannel = mChannel

        // Commands are only handled while no status icon other than the gear is shown
        val model = App.getApp()?.getRootActivity()?.model
        // Drops the command while any non-gear icon is shown. A missing model or no watch icon lets
        // it through.
        if (model?.watchIcon?.value != null && model?.watchIcon?.value != R.drawable.gear) return

        App.getApp()?.getRootActivity()?.handler?.post {
            App.getApp()?.getRootActivity()?.onEvent(RootActivity.NotificationType.Ping, R.drawable.gear)
        }

        // The acknowledgement goes out before the command runs. An IOException here is only
        // logged, and the command is still handled.
        try {
            send(mChannel, "OK".toByteArray())
        } catch (ioe: IOException) {
            App.logError(TAG, "${ioe.message}")
        }
        mJobs?.commandHandler(cmd)
    }

    fun send(mess: String?): String? {
        App.logInfo(TAG, "sending ${mess?.length} to $mChannel")
        try {
            // A null message or a channel of 0 skips the write and still returns null. Only an
            // IOException produces an error string.
            if (mess != null && mChannel != 0) {
                send(mChannel, mess.toByteArray())
            }
        } catch (ioe: IOException) {
            App.logError(TAG, "COMM ERROR:${ioe.message}")
            App.logError(TAG, App.stackTraceToString(ioe))
            return "Send failed: IO error"
        }
        return null
    }


}
