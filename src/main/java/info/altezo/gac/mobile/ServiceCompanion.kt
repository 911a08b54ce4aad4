/*
 * A helper activity that either shows a one-button message dialog or asks for a runtime permission
 * for the app, chosen by the intent action. A fragment calls requestPermission, which returns true
 * at once if the permission is already held and otherwise starts this activity for a result. The
 * activity calls requestPermissions, returns the code, permissions and grants as its result, and
 * finishes. isPermissionGranted then reads such a result for one of the five request codes.
 */
package info.altezo.gac.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import info.altezo.gaservices.R
import app.accounts.BaseTabFragment

class ServiceCompanion() : Activity() {
    companion object {
        /**
         * Request codes run from 100 to 104. In isPermissionGranted, each read code maps to
         * READ_EXTERNAL_STORAGE, each write code to WRITE_EXTERNAL_STORAGE, and 100 to CAMERA.
         */
        private val cameraCode = 100
        private val readCodeA = 101
        private val writeCodeA = 102
        private val writeCodeB = 103
        private val readCodeB = 104

        private var counter = 1
        private var tag = "GAC-COMP"

        public fun getCameraCode(): Int {
            return cameraCode
        }

        public fun getWriteCodeB(): Int {
            return writeCodeB
        }

        public fun getReadCodeA(): Int {
            return readCodeA
        }

        public fun getReadCodeB(): Int {
            return readCodeB
        }

        public fun getWriteCodeA(): Int {
            return writeCodeA
        }

        public fun getTag(): String {
            return tag
        }

        /**
         * Finds the first entry in permissions that matches, ignoring case, the permission for
         * requestCode, and reports whether the grant at the same index is PERMISSION_GRANTED. For
         * example, code 102 with ["android.permission.WRITE_EXTERNAL_STORAGE"] and
         * [PERMISSION_GRANTED] gives true. A denied first match, a missing entry or an unknown
         * code gives false.
         */
        fun isPermissionGranted(requestCode: Int,
                                permissions: Array<out String>,
                                grantResults: IntArray): Boolean {
            var what = ""

            if (requestCode == getReadCodeA() || requestCode == getReadCodeB()) {
                what = "android.permission.READ_EXTERNAL_STORAGE"
            } else if (requestCode == getWriteCodeA() || requestCode == getWriteCodeB()) {
                what = "android.permission.WRITE_EXTERNAL_STORAGE"
            } else if (requestCode == getCameraCode()) what = "android.permission.CAMERA"
            else {
                App.logInfo(getTag(), "isPermissionsGranted, bad code $requestCode")
                return false
            }

            for (i in permissions.indices) {
                if (permissions[i].equals(what, true)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        App.logInfo(getTag(), "onPermissions granted for $what")
                        return true
                    }
                    // Later duplicates of the same permission are not examined.
                    break //no result for this one
                }

            }
            return false
        }

        /**
         * Returns true only when the permission is already held. A false return means either that
         * the check threw, for example because the fragment has no context, or that the request
         * was started. In the second case the outcome reaches the fragment's onActivityResult
         * under requestCode.
         */
        fun requestPermission(act: BaseTabFragment,
                              requestCode: Int, perm: String) : Boolean
        {
            try {
                if (ContextCompat.checkSelfPermission(act.requireContext(), perm) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    App.logInfo(getTag(), "$perm already granted")
                    return true
                }
            } catch (e: Exception) {
                App.getApp()?.showToast(
                    "Can't get permission. Try later",
                    App.ToastType.ERROR
                )
                return false
            }
            val intent = Intent(act.getActivity(), ServiceCompanion::class.java)
            intent.action = act.getString(R.string.perm_intent)
            intent.putExtra("perm", arrayOf(perm))
            intent.putExtra("code", requestCode)
            intent.putExtra("owner", App.getPackageNameValue())
            // Marks this launch as one started for a result, so onRequestPermissionsResult sends
            // the grants back.
            intent.putExtra("activity", true)
            act.startActivityForResult(intent, requestCode)
            return false

        }
    }

    private var finished = false
    private var dialog: AlertDialog? = null
    private var paused = false
    private var appContext: Context? = null

    override public fun finish() {
        finished = true
        App.logInfo( tag, "activitiy finished")
        super.finish()
    }
    public fun processIntent(intent: Intent, savedInstanceState: Bundle?)
    {



        val owner = intent.getStringExtra("owner")
        App.logInfo( tag, "processIntent $owner ${ActivityCompat.getReferrer(this)}")
        // A missing owner extra is accepted. Only an owner naming another package ends the
        // activity.
        if (owner != null && owner != App.getPackageNameValue()) {
            App.logInfo( tag, "no owner quitting")
            finish()
            return
        }

        if (intent.action == getString(R.string.dlg_intent))
        {
            val msg = intent.getStringExtra("msg")
            App.logInfo( tag, "show dlg $msg")
            // The dialog cannot be cancelled, so OK is the only way out; it dismisses the dialog
            // and finishes the activity.
            dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme_Transparent))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK") {_, _ ->
                        dialog!!.dismiss()
                        this.finish()
                    }
                    .create()
            dialog?.show()

        }
        else if (intent.action == getString(R.string.perm_intent))
        {
            val perm = intent.getStringArrayExtra("perm") ?: arrayOf()
            // Without a code extra, the request uses 104.
            val rescode = intent.getIntExtra("code", getReadCodeB())
            ActivityCompat.requestPermissions(
                this,
                perm,
                rescode
            )
        }
        else {
            // Any other action finishes without showing anything.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext

        App.logInfo(tag, "onCreate ${intent.action!!}")

        processIntent(intent, savedInstanceState)
    }

    /**
     * This method only logs. setIntent is not called and the new intent is not processed, so
     * intent still refers to the launching one.
     */
    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        App.logInfo(tag, "onNewIntent ${intent.action!!}")
    }

    protected override fun onPause() {
        super.onPause()
        App.logInfo(tag, "onPause ${intent.action!!}")
        paused = true
    }

    public override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        App.logInfo(tag, "GOT PERM $requestCode ${permissions.size}")
        // Code, permissions and grants are returned with RESULT_OK only when the launch set
        // "activity" to true. Otherwise the activity just finishes.
        if (intent.getBooleanExtra("activity", false))
        {
            val intent = Intent()
            intent.putExtra("code", requestCode)
            intent.putExtra("permissions", permissions)
            intent.putExtra("grants", grantResults)
            setResult(RESULT_OK, intent);
        }
        finish()


    }

    public fun  getDialog():AlertDialog? { return dialog }

    protected override fun onDestroy() {
        super.onDestroy()
    }
}
