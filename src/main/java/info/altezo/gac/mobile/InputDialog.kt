/*
 * Builds and shows an AlertDialog with a title, two buttons, an optional icon, an optional orange
 * HTML message and an optional single-line EditText. The instance itself is the click listener for
 * both buttons and forwards the choice to action. When editBox is set, the typed text goes in a
 * Bundle under "text"; otherwise the bundle is null. show must run before any click so that
 * editText exists.
 */
package info.altezo.gac.mobile

import app.accounts.SecuritySettingsFragment.Companion.dpToPx
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

class InputDialog(
        private val context: Context,
        private val title: String,
        private val positiveText: String,
        private val negativeText: String,
        private val action: (positive: Boolean, bundle: Bundle?) -> Unit,
        private val editBox: Boolean = false,
        private val icon: Int = 0,
        private val hint: String? = null,
        private val message: String? = null,
        private val maxLength: Int = DEFAULT_MAX_LENGTH,
        // numeric password input by default
        private val inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
) : DialogInterface.OnClickListener {
    /**
     * Created by show only when editBox is true, then read by onClick.
     */
    private var editText: EditText? = null
    companion object {
        private const val CONFIG_TAG = "GAC-CONF"
        private const val DEFAULT_PADDING_DP = 30
        private const val DEFAULT_MAX_LENGTH = 32
    }

    fun show() {
        var builder: AlertDialog.Builder? = null
        builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(positiveText, this)
                .setNegativeButton(negativeText, this)

        if (icon != 0)
            builder.setIcon(icon)

        if (this.message != null)
            // The message is joined into the markup as it stands, so any HTML tags in it are
            // rendered rather than shown literally.
            builder.setMessage(Html.fromHtml("<font color='#FF6600'>" + message + "</font>", Html.FROM_HTML_MODE_COMPACT))

        if (this.editBox) {
            this.editText = EditText(context)
            editText!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The same padding goes on all four sides of the input box.
            val ppx = DEFAULT_PADDING_DP.toFloat().dpToPx()
            editText!!.setPaddingRelative(ppx, ppx, ppx, ppx)

            editText!!.setSingleLine(true)
            // LengthFilter stops typing beyond maxLength characters, which is 32 unless a caller
            // passes another value.
            editText!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            editText!!.inputType = inputType

            builder.setView(editText)

            if (hint != null)
                editText!!.hint = this.hint
        }

        builder.show()
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        var bundle: Bundle? = null
        if (editBox) {
            bundle = Bundle()
            bundle.putString("text", editText?.text.toString())
        }
        // Any other button code is ignored, so action is not called for it.
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> action(false, bundle)
            DialogInterface.BUTTON_POSITIVE -> action(true, bundle)
        }
    }
}
