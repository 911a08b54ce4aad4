/*
 * Launches the root activity and checks its starting state. It registers itself with the app,
 * shows four tabs in order with Accounts selected, shows an empty account list and has an exit
 * item in the toolbar menu.
 */
package info.altezo.gac.mobile

import app.accounts.AccountListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun rootActivityStartsWithFourTabsOnAccounts() {
        val activity = Host.launch().get()
        assertSame(activity, App.getApp()!!.getRootActivity())
        assertEquals(listOf("Accounts", "Backup", "Settings", "Help"),
            (0 until activity.tabs.tabCount).map { activity.tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, activity.tabs.selectedTabPosition)
        val list = activity.getCurrentFragment() as AccountListFragment
        assertTrue(list.binding.emptyView.isShown)
        assertNotNull(activity.binding.toolbar.menu.findItem(info.altezo.gaservices.R.id.exit))
    }
}
