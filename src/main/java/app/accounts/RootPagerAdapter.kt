/*
 * Supplies a ViewPager2 with four fragment pages. BaseTabFragment.createTab builds each page for
 * the host RootActivity. Page ids are normally the page positions, and page 0 switches to an
 * offset id while scannerActive is true.
 */
package app.accounts

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.fragments.RootActivity

/**
 * The context is cast to RootActivity in the superclass call, so any other context type throws
 * ClassCastException at construction.
 */
class RootPagerAdapter(private val context: Context, private val fm: FragmentManager) :
    FragmentStateAdapter(context as RootActivity) {

    private val hostContext = context

    // The first page gets a distinct id while the singleton mode is on, so it is recreated when toggled
    override fun getItemId(position: Int): Long {
        val activity = context as? RootActivity
        // If scannerActive is true and getTabCount(0) returns 2, page 0 gets id 102. Otherwise the
        // id equals the position.
        return if (activity != null && activity.model.scannerActive.value == true && position == 0)
            100 + activity.getTabCount(0).toLong()
        else
            position.toLong()
    }

    override fun createFragment(position: Int): Fragment {
        App.logInfo("GAC-SPA", "GET ITEM $position")
        return BaseTabFragment.createTab(position, context as RootActivity)
    }

    override fun onBindViewHolder(holder: FragmentViewHolder, position: Int, payloads: List<Any>) {
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int {
        return 4
    }

    /**
     * Accepts the ids 0 to 3, plus 104, which is 100 plus the four-page count.
     */
    override fun containsItem(itemId: Long): Boolean =
        itemId in 0 until itemCount || itemId == 100 + itemCount.toLong()

    companion object {
    }
}
