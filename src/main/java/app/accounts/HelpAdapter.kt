/*
 * Adapter that HelpFragment uses for its preference list. After the standard binding, it sets
 * 4f.dpToPx() top and bottom margins on each row.
 */
package app.accounts

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import app.accounts.SecuritySettingsFragment.Companion.dpToPx

class HelpAdapter(preferenceScreen: PreferenceScreen) : PreferenceGroupAdapter(preferenceScreen) {
    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Add margins programmatically
        val itemView = holder.itemView
        // Rows whose layout params are not MarginLayoutParams are left as they are. Margins are
        // set on every bind, so recycled rows get the same values.
        val layoutParams = itemView.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.apply {
            topMargin = 4f.dpToPx()
            bottomMargin = 4f.dpToPx()
        }
    }
}
