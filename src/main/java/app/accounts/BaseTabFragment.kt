/*
 * Base for the account tabs. It takes the tab bar, pager, adapter and view model from the hosting
 * RootActivity, and on resume refreshes the tab fonts, the send button and the toolbar exit
 * action. The companion maps a tab index to a new fragment and fills its argument bundle from the
 * shared model.
 */
package app.accounts

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.util.BundleHelper
import com.google.android.material.tabs.TabLayout
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R

open class BaseTabFragment : Fragment(), TabEventListener {
    lateinit var root: RootActivity;
    protected lateinit var tabs: TabLayout
    protected lateinit var pagerAdapter: RootPagerAdapter;
    protected lateinit var pager: ViewPager2
    protected lateinit var model: AccountViewModel;
    private var container: ViewGroup? = null;

    /**
     * Calls setAdFree(true) on the App instance if there is one, then closes the activity and
     * removes its task.
     */
    protected fun finishApp() {
        val app = App.getApp()
        app?.setAdFree(true)
        root.finishAndRemoveTask()
    }

    /**
     * Subclasses call this first so the lateinit fields are set before they are used. The host
     * must be a RootActivity or the cast throws, and the null return leaves view creation to the
     * subclass.
     */
    open override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = activity as RootActivity
        tabs = root.tabs
        pagerAdapter = root.adapter
        pager = root.pager
        model = root.model
        this.container = container
        return null;
    }

    override fun onPause() {
        super.onPause();
        detachListeners()
    }

    override fun onResume() {
        super.onResume()
        root.applySmallFontToTabs()
        root.updateSendButton()
        // If the exit item is not in the menu, no listener is set.
        root.binding.toolbar.menu.findItem(R.id.exit)?.setOnMenuItemClickListener {
            onExitClicked(it)
        }
    }

    private fun detachListeners() {
    }

    open override fun onEvent(type: RootActivity.NotificationType, obj: Any?) {
    }

    private fun onExitClicked(it: MenuItem): Boolean {
        finishApp()
        return true;
    }

    companion object TabFactory {
        private fun createDefaultFragment(act: RootActivity): BaseTabFragment {
            // A `scannerActive` value of null counts as false and opens AccountListFragment.
            return if (act.model.scannerActive.value == true) AddAccountFragment() else AccountListFragment()
        }

        fun createTab(
            tabInd: Int, act: RootActivity
        ): Fragment {
            // Index 0 and any index outside 1..3 both get the default fragment.
            val f: Fragment = when (tabInd) {
                0 -> createDefaultFragment(act)
                1 -> BackupFragment()
                2 -> SecuritySettingsFragment()
                3 -> HelpFragment()
                else -> createDefaultFragment(act)
            }
            val bundle = Bundle()
            when (tabInd) {
                // The extras are used only once: after they go to BundleHelper.putArgs the model
                // value is cleared, so a later tab-0 build passes null.
                0 -> if (act.model.scannerActive.value == true) {
                    BundleHelper.putArgs(bundle, act.model.extras.value)
                    act.model.extras.value = null
                }

                4 -> bundle.putString("rootKey", act.model.helpKey.value)
                else -> {
                }
            }
            f.setArguments(bundle)
            App.logInfo("GAC-BF", "COPYB " + f.arguments?.getString("acct") + " " + f::class)

            return f
        }
    }

}
