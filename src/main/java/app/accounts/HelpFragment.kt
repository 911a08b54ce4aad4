/*
 * Shows the help preference screens from R.xml.help, and the activity model's helpKey chooses
 * which screen is the root. Opening a nested screen stores its key in the model and replaces this
 * fragment with a new HelpFragment. That new fragment then reads the stored key while building its
 * preferences. The about entry shows the app version and a build time, and the watch entries show
 * install status. On resume the toolbar edit actions are disabled and the navigation icon is wired
 * to back.
 */
package app.accounts

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.HelpList
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

class HelpFragment : PreferenceFragmentCompat() {
    /**
     * Set in onCreatePreferences and again in onResume; onNavigateToScreen and onPause need it to
     * be set already.
     */
    lateinit var root: RootActivity
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return HelpAdapter(preferenceScreen)
    }

    /**
     * Runs when a nested PreferenceScreen is tapped. The shared model carries the key, so the new
     * fragment finds it even though it reads no arguments.
     */
    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        val fragment: HelpFragment = HelpFragment()
        val b: Bundle = Bundle()
        // The new fragment reads its key from model.helpKey in onCreatePreferences and onResume.
        // `navIconVisible` marks that a sub-screen is shown.
        root.model.helpKey.value = preferenceScreen.getKey()
        root.model.navIconVisible.value = preferenceScreen.getKey() != null
        App.logInfo(TAG, "KEY " + preferenceScreen.getKey())
        b.putString("rootKey", preferenceScreen.getKey())
        fragment.setArguments(b)
        // This fragment's own arguments are replaced with the same bundle.
        arguments = b;
        // The container id is this fragment's view id, which onCreateView sets to a fixed value.
        parentFragmentManager.beginTransaction().replace(requireView().id, fragment, root.getPageTag(4))
            .commit()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        root = activity as RootActivity

        // A stored helpKey overrides the rootKey argument. For example, rootKey null and helpKey
        // "x" shows screen "x".
        var key = rootKey
        val storedKey = root.model.helpKey.value
        if (storedKey != null) {
            key = storedKey
        }
        // Any non-null key counts here, even an empty one; onResume also requires a non-empty key.
        root.model.navIconVisible.value = key != null

        setPreferencesFromResource(R.xml.help, key)

        // The safe cast gives null when a key is missing from the current screen or has another
        // type, so nested screens skip these entries.
        var pref = findPreference<Preference?>("swatch") as? HelpList
        var help = "Supported. No other installations are required"
        if (pref != null) {
            pref.summary = (if (App.isSamsungInstalled()) help else "Additional components are required. Install Samsung Wear App or Samsung Accessory Service from Play Store to enable these watches")
        }
        pref = findPreference<Preference?>("fwatch") as? HelpList
        if (pref != null) {
            pref.summary = (if (App.isFitbitInstalled()) help else "Additional components are required. Install Fitbit App from Play Store to enable these watches")
        }
        pref = findPreference<Preference?>("gwatch") as? HelpList
        if (pref != null) {
            pref.summary = (if (App.isGarminInstalled()) help else "Additional components are required. Install Garmin Connect App from Play Store to enable these watches")
        }
        pref = findPreference<Preference?>("about") as? HelpList

        if (pref != null) {
            var dateTime: String? = null
            var helptext: String? = null
            try {
                // If the package lookup fails, dateTime stays null, the text reads "Unknown" and
                // the year replacement below is skipped.
                val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                helptext = "All rights reserved. Ver: " + pInfo.versionName
                // Both branches set the same zone; one uses ZoneId, the other a zone ID string.
                val format = SimpleDateFormat("yy-MM-dd HH:mm Z")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    format.setTimeZone(TimeZone.getTimeZone(ZoneId.of("America/Los_Angeles")))
                } else {
                    format.timeZone = TimeZone.getTimeZone("America/Los_Angeles")
                }
                // Formats a fixed timestamp held in the code, so the built time does not depend on
                // the device clock.
                dateTime = format.format(Date(1692592617147L))
                helptext += ". Built: " + dateTime
            } catch (e: PackageManager.NameNotFoundException) {
                helptext = "All rights reserved. Ver: " + "Unknown"
            }
            pref.summary = helptext
            // substring(0, 2) is the two-digit year from the "yy" pattern. If dateTime started
            // with "24-", every "2020" in the summary would become "2024".
            if (dateTime != null) {
                val y = "20"
                pref.summary = (pref.summary.toString().replace("2020", y + dateTime.substring(0, 2)))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list view exists at this point, so a vertical divider goes between rows.
        getListView().addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Gives the view a fixed id so that onNavigateToScreen can use requireView().id as the
        // replace container.
        view.id = 13473068
        return view
    }

    override fun onPause() {
        super.onPause()
        val toolbar = root.binding.toolbar
        if (root.model.navIconVisible.value == true) {
        }
    }

    override fun onResume() {
        super.onResume()

        root = activity as RootActivity
        val toolbar = root.binding.toolbar

        // Each item that is in the menu is disabled and its icon removed; missing items are
        // skipped.
        var availButton = toolbar.menu.findItem(R.id.delete)
        if (availButton != null) {
            availButton.setEnabled(false)
            availButton.setIcon(null)
        }
        availButton = toolbar.menu.findItem(R.id.show)
        if (availButton != null) {
            availButton.setEnabled(false)
            availButton.setIcon(null)
        }
        availButton = toolbar.menu.findItem(R.id.copy)
        if (availButton != null) {
            availButton.setEnabled(false)
            availButton.setIcon(null)
        }
        val key = root.model.helpKey.value
        App.logInfo(TAG, "ONRES " + key)

        // The flag is true only for a non-null, non-empty key.
        root.model.navIconVisible.value = key!=null && !key.isEmpty()
        if (root.model.navIconVisible.value == true) {
            // When the flag is false, the listener is not reset, so an earlier one stays in place.
            toolbar.setNavigationOnClickListener(View.OnClickListener { onNavigationClick(it) })
        }

    }

    private fun onNavigationClick(v: View?) {
        root.onBackPressed()
    }

    companion object {
        private val TAG = "GAC-HELP"
    }
}
