/*
 * Shows a list of accounts in a RecyclerView, one card per account with its current TOTP code, and
 * handles selecting cards, dragging them into a new order and opening an account for editing.
 * loadAccounts first fills the list in the background. While savedCount is above zero,
 * getItemCount reports that saved number and onBindViewHolder leaves the rows empty. When loading
 * finishes, savedCount drops to zero and the real rows are bound. Clicks flip the isClicked flag
 * on the model whose name the row shows, and the fragment model's selectedCount is updated to
 * match. Drags swap both the list entries and their order values, then save each of the two
 * accounts.
 */
package info.altezo.gac.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import app.accounts.AccountListFragment
import app.accounts.AccountViewModel

import info.altezo.gaservices.R

import site.icons.ItemTouchAdapter
import site.icons.DragStartListener
import site.icons.ItemTouchViewHolder

import java.util.Collections

/**
 * Most methods use accounts with !!, so the list must be set before the RecyclerView asks for a
 * count or binds a row.
 */
class AccountAdapter(
    private var accounts: ArrayList<AccountModel>?,
    private val fragment: AccountListFragment) : RecyclerView.Adapter<AccountAdapter.AccountViewHolder>(), ItemTouchAdapter {

    /**
     * Taken from fragment.root in init; openAccount does nothing while this is null.
     */
    private var context : Context?
    private var app : App?
    private var dragging = false
    /**
     * The fragment receives the drag start requests.
     */
    private var dragStartListener : DragStartListener? = fragment
    /**
     * Any value above zero puts the adapter in placeholder mode: the row count comes from here and
     * binding is skipped.
     */
    private var savedCount: Int = 0
    /**
     * Fetched once and shared by every row that has no bitmap of its own; the !! makes
     * construction fail if the icon is missing.
     */
    private val icon: Drawable = fragment.root.getWatchIcon(R.drawable.settingsm)!!

    init {
        context = fragment.root
        app = App.getApp()
    }

    fun loadAccounts() {
        // Counts every entry in the "gac_accounts_latest" preferences, or uses 0 if the app or the
        // preferences are null; with 5 entries, five blank rows appear until loading finishes.
        savedCount = App.getApp()?.getSharedPreferences("gac_accounts_latest", Context.MODE_PRIVATE)?.all?.size ?: 0
        accounts = arrayListOf()
        // Loaded into a list of its own, which the adapter takes once it is full: the main thread
        // reads the adapter's list meanwhile.
        fragment.root?.loadAccountsAsync(arrayListOf()) { loaded ->
            accounts = loaded
            // Cleared before notifyDataSetChanged, so getItemCount switches to the loaded list's
            // size and binding runs.
            setSavedCount(0)
            // Recounted because the freshly loaded models carry their own isClicked flags.
            getFragment().root.model.selectedCount.value = countSelected()
            App.logInfo("GAC-ALA", "RELOAD " + getAccounts()?.size)
            notifyDataSetChanged()
        }
    }

    // Removes the item at the given index.
    fun removeItem(index: Int) {
        // The index must be in range or removeAt throws; notifyItemRemoved keeps the view in step
        // with the list.
        accounts!!.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Only a broadcast pushes the new count, and setIfChanged does so only when it differs;
     * binding passes false, so rebinding a row never touches selectedCount.
     */
    fun setCardChecked(v: View, b: Boolean, broadcast: Boolean) {
        val card = v.findViewById<MaterialCardView>(R.id.card)
        App.logInfo("GAC-ALA", "CHK ${card::class} " + " " + b)
        card.setChecked(b)
        if (broadcast) {
            AccountViewModel.setIfChanged(fragment.root.model.selectedCount, countSelected())
        }
    }

    fun setDragging(b : Boolean) {
        dragging = b
    }

    fun setSavedCount(value: Int) {
        this.savedCount = value
    }

    // While accounts are loading, the number saved last time is shown as the row count.
    override fun getItemCount(): Int {
        return if (savedCount > 0) savedCount else accounts!!.size
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun onViewRecycled(holder: AccountViewHolder) {
        super.onViewRecycled(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.account, parent, false)
        // The tint is applied when the view is created, and binding resets it for each account.
        v.findViewById<ImageButton>(R.id.btn_edit).setColorFilter(fragment.root.getThemeColor())
        return AccountViewHolder(v)
    }

    // Swaps two rows while dragging and saves their new order.
    override fun onItemMove(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Positions are read before the swap changes them.
        val fromPos = source.adapterPosition
        val toPos = target.adapterPosition
        // getAccount gives null past the end of the list, so a move onto a placeholder row is
        // refused with false.
        if (getAccount(fromPos) != null && getAccount(toPos) != null) {
            (source as AccountViewHolder).setSelectedState(true)
            // The order values are swapped back after the entries, so each position keeps its
            // order value: if row 1 (order 7) and row 2 (order 9) trade places, the account now at
            // 1 gets 7 and the one at 2 gets 9.
            Collections.swap(accounts!!, fromPos, toPos)
            val temp = accounts!![fromPos].order
            accounts!![fromPos].order = accounts!![toPos].order
            accounts!![toPos].order = temp

            App.logInfo("GAC-ALA", "on moved $fromPos $toPos " +
                    accounts!![fromPos].order + " " + accounts!![toPos].order)

            App.getApp()?.saveAccount(accounts!![fromPos], true)
            App.getApp()?.saveAccount(accounts!![toPos], true)
            notifyItemMoved(fromPos, toPos)
            return true
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val row = holder.itemView
        val editBtn = row.findViewById<ImageButton>(R.id.btn_edit)

        // Placeholder mode leaves the row exactly as it was inflated or recycled.
        if (savedCount > 0) {
            return
        }

        App.logInfo("GAC-ALA", "bind $position")
        if (getAccount(position) == null) return

        row.setSelected(false)
        setRowColor(row, android.R.color.transparent)

        // A null isClicked counts as unchecked; false stops the selection count from being
        // re-sent.
        setCardChecked(row, (getAccount(position)?.isClicked ?: false) == true, false)
        val accountView = row.findViewById<TextView>(R.id.txtAccount)
        accountView.text = getAccount(position)!!.account
        // A recycled row keeps its earlier image and tint, so both branches set them: a bitmap is
        // shown without tint, and otherwise the shared icon gets the theme tint.
        if (getAccount(position)!!.bitmap != null) {
            editBtn.clearColorFilter()
            editBtn.setImageBitmap(getAccount(position)!!.bitmap)
        }
        if (getAccount(position)!!.bitmap == null) {
            editBtn.setImageDrawable(icon)
            editBtn.setColorFilter(fragment.root.getThemeColor())
        }
        val codeView = row.findViewById<TextView>(R.id.txtCode)
        val card = row.findViewById<MaterialCardView>(R.id.card)
        // These listeners find the model by the account text shown in the row, not by position.
        card.setOnClickListener { toggleSelection(row) }
        // The token is computed only at bind time from the secret, length, algorithm and step, so
        // the shown code changes only when the row is bound again.
        codeView.text = App.formatCode(TotpGenerator(getAccount(position)!!.code,
            getAccount(position)!!.len, getAccount(position)!!.algo, getAccount(position)!!.step).currentToken)

        accountView.setOnClickListener {
            App.logInfo("GAC-ALA", "onclick account")
            toggleSelection(row)
        }
        codeView.setOnClickListener {
            App.logInfo("GAC-ALA", "onclick token")
            toggleSelection(row)
        }
        editBtn.setOnClickListener {
            App.logInfo("GAC-ALA", "onclick edit")
            openAccount(row)
        }
        val stopDragging = Handler()
        val stopDrag = Runnable {
            setDragging(true)
            App.logInfo("GAC-ALA", "startdrag")
            dragStartListener!!.startDrag(holder)
        }
    }

    /**
     * If several models share a name, the first one wins.
     */
    fun findAccount(acct: String) : AccountModel? {
        if (accounts == null) return null
        return accounts!!.find { model ->
            model.account == acct
        }
    }

    /**
     * Returns -1 when the list is null or no name matches.
     */
    fun indexOfAccount(acct: String?) : Int {
        if (accounts == null) return -1
        val pos = accounts!!.indexOfFirst { model ->
            model.account == acct
        }
        return pos
    }

    fun setRowColor(row: View, color: Int) {
    }

    fun getAccount(position: Int): AccountModel? {
        // Positions at or past the end of the list give null, which covers placeholder rows.
        return if (position < accounts!!.size) accounts!![position] else null
    }

    fun getFragment() : AccountListFragment {
        return fragment
    }

    fun getAccounts() : ArrayList<AccountModel>? {
        return accounts
    }

    /**
     * Only models whose isClicked is true are counted.
     */
    fun countSelected() : Int {
        var selected = 0
        accounts!!.forEach { acct ->
            if (acct.isClicked == true) {
                selected++
            }
        }
        return selected
    }

    private fun openAccount(row: View) {
        val accountView = row.findViewById<TextView>(R.id.txtAccount)
        if (accountView == null || accounts == null) return
        // Looked up by the shown name, so rows with duplicate names open the first match.
        val pos = indexOfAccount(accountView!!.text.toString())

        App.logInfo("GAC-ALA", "clickAcct")
        if (pos != -1 && context != null) {
            val extras = Bundle()
            // The index is put under "ind" in the extras before scannerActive is raised, so the
            // extras are already in place when the flag changes.
            extras.putInt("ind", pos)
            val root = fragment.root
            root.model.extras.value = extras
            AccountViewModel.setIfChanged(root.model.scannerActive, true)
        }
    }

    fun toggleSelection(row: View) {
        val accountView = row.findViewById<TextView>(R.id.txtAccount)
        val codeView = row.findViewById<TextView>(R.id.txtCode)
        if (accountView == null || codeView == null || accounts == null) return
        val item = findAccount(accountView!!.text.toString()) ?: return
        // After the flip, the card and the shared count are updated with broadcast on.
        item.isClicked = !item.isClicked
        setCardChecked(row, item.isClicked, true)
    }

    // Row holder that reacts to being picked up and released while dragging.
    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchViewHolder {
        /**
         * Set to true by onItemMove and cleared by onItemSelected.
         */
        private var selected = false

        // Marks the row as picked up for dragging.
        override fun onItemSelected() {
            selected = false
            itemView.setSelected(true)
            App.logInfo("GAC-ALA", "selected")
            setRowColor(itemView, android.R.color.holo_blue_light)
        }

        // Resets the row once the drag is over.
        override fun onItemClear(ad: ItemTouchAdapter) {
            // adapterPosition can be -1 once the row has left the adapter, which the range check
            // below allows for.
            val pos = adapterPosition
            // The cast requires the ItemTouchAdapter passed in to be this adapter type.
            val adapter = ad as AccountAdapter
            App.logInfo("GAC-ALA", "clear")
            setRowColor(itemView, android.R.color.transparent)
            itemView.setSelected(false)
            if (!selected && pos >= 0 && pos < adapter.itemCount) {
            }
        }

        fun setSelectedState(sel: Boolean) {
            this.selected = sel
        }
    }

    companion object
}
