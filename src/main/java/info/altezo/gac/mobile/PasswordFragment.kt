/*
 * A preference dialog for a backup password, a backup file name or the app PIN, which checks the
 * text when the keyboard's Done action fires. newInstance stores the preference key and an input
 * type in the arguments, and onCreate reads them back. onBindDialogView then applies the input
 * type and installs an editor listener that routes to the check for that key. A failed check shows
 * its message as the field's error and consumes the action.
 */
package info.altezo.gac.mobile

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import app.accounts.BackupFragment

class PasswordFragment : EditTextPreferenceDialogFragmentCompat() {
    private var inputType: Int? = null
    private var key: String? = null
    private var inputField: EditText? = null

    companion object {
        private val TAG = "GAC-PD"

        /**
         * The key selects which check runs, and inpType is applied only for the password and PIN
         * keys. For example, newInstance("app_pin", type) gives a field of that type that is
         * checked by validatePin.
         */
        fun newInstance(key: String, inpType: Int) : EditTextPreferenceDialogFragmentCompat {
            val fragment = PasswordFragment()
            val args = Bundle(2).apply {
                putString("key", key)
                putInt("input", inpType)
            }
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Null or empty gives "PIN is empty", and under 4 characters gives "too short". For
         * example "123" is rejected and "1234" returns null.
         */
        fun validatePin(pin: String?): String? {
            // Only the length is checked, so "abcd" passes just as "1234" does.
            return when {
                pin.isNullOrEmpty() -> "PIN is empty"
                pin.length < 4  -> {
                    "PIN is too short"
                }
                else -> null
            }

        }
    }

    /**
     * Unknown keys return false, so the TextView's default editor action runs.
     */
    private fun onEditorAction(view: TextView, i: Int, event: KeyEvent?): Boolean {
        return when (key) {
            "backup_pwd" -> checkPassword(view, i, event)
            "backup_file" -> checkFileName(view, i, event)
            "app_pin" -> checkPin(view, i, event)
            else -> false
        }
    }
    override fun onBindDialogView(dialogView: View) {
        inputField = dialogView?.findViewById(android.R.id.edit)
        App.logInfo(TAG, "onbd $inputField")
        // Both values come from onCreate, which runs before the dialog view is bound. inputType is
        // null only when the fragment has no arguments, and in that case neither the type nor the
        // listener is set.
        if (inputField!=null && inputType!=null)
        {
            App.logInfo(TAG, "inp $key ${inputField!!.inputType} ${inputField!!.transitionName}")
            // For backup_file the layout's own input type is kept.
            if (key == "backup_pwd" || key == "app_pin") {

                inputField!!.inputType = inputType!!
            }

            inputField?.setOnEditorActionListener{ view, i, event ->
                onEditorAction(view, i, event)
            }
        }

        super.onBindDialogView(dialogView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputType = arguments?.getInt("input")
        key = arguments?.getString("key")

    }
    fun checkFileName(view: TextView, i: Int, event: KeyEvent?): Boolean {
        if (i==EditorInfo.IME_ACTION_DONE) {
            val str = view.text?.toString()
            val ret = BackupFragment.validateFileName(str)
            // Returning true consumes Done, so the field keeps the error in view. Returning false
            // lets TextView's default Done handling run.
            if (ret != null) {
                view.error = ret
                return true
            }
            return false
        }
        return false
    }
    fun checkPin(view: TextView, i: Int, event: KeyEvent?): Boolean {
        App.logInfo(TAG, "pin $i")
        if (i==EditorInfo.IME_ACTION_DONE) {
            val ret = validatePin(view.text.toString())
            if (ret != null) {
                view.error = ret
                return true
            }

        }
        return false
    }

    fun checkPassword(view: TextView, i: Int, event: KeyEvent?): Boolean
    {
        if (i==EditorInfo.IME_ACTION_DONE) {
            App.logInfo(TAG, "down")
            val str = view.text?.toString()
            val ret = BackupFragment.validatePassword(str)
            if (ret != null) {
                view.error = ret
                return true
            }
        }
        return false
    }

}
