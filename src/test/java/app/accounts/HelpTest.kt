/*
 * Exercises the help tab at index 3: the order of the top entries, the about summary, the watch
 * entries that depend on installed packages, and moving into a sub-screen and back. shown()
 * returns the last HelpFragment in the fragment manager, which is the one on top after a
 * sub-screen opens. Tests compare it with the top fragment and read its screen key to tell where
 * navigation ended.
 */
package app.accounts

import androidx.preference.Preference
import info.altezo.gac.mobile.HelpList
import info.altezo.gac.mobile.Host
import info.altezo.gac.mobile.fragments.RootActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private lateinit var root: RootActivity

    private fun help(): HelpFragment {
        root = Host.open(3)
        return root.getCurrentFragment() as HelpFragment
    }

    private fun shown() = root.supportFragmentManager.fragments.filterIsInstance<HelpFragment>().last()

    @Test
    fun topScreenListsTheEntriesAndAboutGivesTheVersion() {
        val top = help()
        val screen = top.preferenceScreen
        // The top screen lists exactly these four keys in this order.
        assertEquals(listOf("help_accounts", "help_backup", "help_watches", "about"), (0 until screen.preferenceCount).map { screen.getPreference(it).key })
        val about = top.findPreference<HelpList>("about")!!
        // The about entry's summary combines fixed rights text with the build details.
        assertTrue(about.summary.toString(), about.summary!!.startsWith("All rights reserved. Ver: 3.4.5. Built: 23-08-2"))
        // an entry's click opens nothing
        about.performClick()
        Host.idle(100)
        // No dialog is showing and the same top fragment is still in front.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(top, shown())
    }

    @Test
    fun watchEntriesSayWhatToInstall() {
        // Installing one package in the shadowed package manager makes the fwatch entry report
        // full support, while swatch still asks for additional components.
        shadowOf(Host.app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.fitbit.FitbitMobile" })
        help().findPreference<Preference>("help_watches")!!.performClick()
        Host.idle(200)
        val watches = shown()
        assertTrue(watches.findPreference<Preference>("swatch")!!.summary!!.startsWith("Additional components are required. Install Samsung"))
        assertEquals("Supported. No other installations are required", watches.findPreference<Preference>("fwatch")!!.summary)
        assertTrue(watches.findPreference<Preference>("gwatch")!!.summary!!.contains("Garmin Connect"))
    }

    @Test
    fun aSubScreenOpensInPlaceAndBackReturns() {
        val top = help()
        top.findPreference<Preference>("help_backup")!!.performClick()
        Host.idle(200)
        // The sub-screen is a new fragment whose root key is the clicked entry's key, and the
        // model turns the navigation icon on.
        assertEquals("help_backup", shown().preferenceScreen.key)
        assertTrue(root.model.navIconVisible.value!!)
        // The navigation icon is reached by clicking the first ImageButton child of the toolbar.
        assertTrue(root.binding.toolbar.navigationIcon != null)
        // the toolbar's back
        val bar = root.binding.toolbar
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        Host.idle(200)
        // Back from the toolbar restores the top screen, whose root key is null, and hides the
        // icon again.
        assertNull(shown().preferenceScreen.key)
        assertEquals(false, root.model.navIconVisible.value)
        // and the device's
        shown().findPreference<Preference>("help_accounts")!!.performClick()
        Host.idle(200)
        // The device back button takes the same path back to the top screen.
        root.onBackPressed()
        Host.idle(200)
        assertNull(shown().preferenceScreen.key)
    }
}
