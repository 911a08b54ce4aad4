package app.accounts

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.AccountListBinding
import com.google.android.material.card.MaterialCardView
import info.altezo.gac.mobile.AccountAdapter
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.Callback
import info.altezo.gac.mobile.InputDialog
import info.altezo.gac.mobile.SntpClient
import info.altezo.gac.mobile.SwipeCallback
import info.altezo.gac.mobile.fragments.LayoutManager
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gac.mobile.fragments.RootActivity.NotificationType
import info.altezo.gaservices.R
import site.icons.DragStartListener
import java.util.ArrayList

/**
 * Shows the stored accounts in a RecyclerView backed by an AccountAdapter and keeps a 30-second
 * countdown running while the list has rows. It sends, copies or deletes the rows whose isClicked
 * flag is set. It also receives refresh callbacks through onDone and app notifications through
 * onEvent, and passes row drags to the ItemTouchHelper through startDrag.
 */
class AccountListFragment  : BaseTabFragment(), Callback, DragStartListener {
    /**
     * Assigned in onCreateView and read by every later lifecycle method, so none of them may run
     * before onCreateView.
     */
    lateinit var binding: AccountListBinding
    /**
     * Set by setupRecyclerView during onViewCreated. Most methods unwrap it with !!, so they need
     * onViewCreated to have run first.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Created once by the first startProgressAnimation call and reused after that. hideProgress
     * and onDestroy cancel it, which stops its repeat listener from restarting it.
     */
    private var animator: ObjectAnimator? = null
    private var progressBar: ProgressBar? = null
    /**
     * Loaded from the "scan_over" preference, which defaults to true. The send button passes it to
     * sendSelected as the over flag, and each payload writes it as 1 or 0.
     */
    private var scanOver = true
    /**
     * Loaded from the "clip_token" preference. The copy menu item only gets a click handler, and
     * is only enabled, while this is true.
     */
    private var clipTokenEnabled = false
    private var itemTouchHelper: ItemTouchHelper? = null
    private var emptyView: View? = null
    private var progressOffset = 0
    /**
     * Counts consecutive NTP failures. At 0, syncTime uses the configured host. A nonzero value N
     * turns time.google.com into timeN.google.com. loadPreferences and onDone reset it to 0, and
     * it becomes 1 after a success or after the fifth failure.
     */
    private var ntpFailures = 0
    /**
     * Holds the corrected clock time of the last successful NTP reply. It stays 0 until the first
     * success, so the first unforced sync is never throttled.
     */
    private var lastSyncTime: Long = 0
    private var selectAllBox: CheckBox? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent; Android attaches the returned root view to the container
        // itself.
        binding = AccountListBinding.inflate(layoutInflater)
        root.onTabCreated()
        App.logInfo(
            TAG,
            "CVA"
        )
        return binding.root
    }

    /**
     * The animator is cancelled here because its repeat listener would otherwise keep posting
     * callbacks and restarting itself after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (animator != null) {
            animator!!.cancel()
        }
        stopAnimation()
        hideProgress()
    }

    override fun onPause() {
        super.onPause()
        // Passing false clears the delete and copy click handlers, so toolbar taps do nothing
        // while this fragment is paused.
        updateToolbarMenu(false)
        hideProgress()
        stopAnimation()
    }

    /**
     * Reloads the accounts and publishes the selection count. It then shows either the empty view
     * or the list with a running countdown, and warns if system animations are off. Finally it
     * reloads preferences, which forces an NTP sync, and reinstalls the toolbar handlers.
     */
    override fun onResume() {
        super.onResume()
        root.setProgressVisible(false)

        var adapter: AccountAdapter? = null
        if (recyclerView != null) {
            // The cast is non-null because setupRecyclerView always installs an AccountAdapter.
            adapter = recyclerView!!.adapter as AccountAdapter
            adapter.loadAccounts()
        }
        // The number of selected accounts drives the enabled state of the delete and copy menu
        // items.
        AccountViewModel.setIfChanged(model.selectedCount, adapter?.countSelected() ?: 0)

        // This local value is the countdown text view and shadows the progressBar field. The field
        // is reached below through this@AccountListFragment.
        val progressBar = binding.bkg
        emptyView = binding.emptyView
        when {
            // An empty list hides the rows and both progress views and shows the empty
            // placeholder. This branch unwraps recyclerView with !!, so onResume relies on
            // onViewCreated having run.
            recyclerView!!.adapter == null || recyclerView!!.adapter!!.itemCount <= 0 -> {
                recyclerView!!.visibility = View.GONE
                emptyView!!.visibility = View.VISIBLE
                progressBar.visibility = View.INVISIBLE
                this@AccountListFragment.progressBar!!.visibility = View.INVISIBLE
            }

            else -> {
                recyclerView!!.visibility = View.VISIBLE
                emptyView!!.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                this@AccountListFragment.progressBar!!.visibility = View.VISIBLE
                resetRowColors()
                // The countdown starts only when there are rows to show codes for.
                startProgressAnimation()
                scanChildren()

                try {
                    // The countdown is driven by an ObjectAnimator, which cannot animate while the
                    // system animator duration scale is 0. The setting falls back to 1.0 when it
                    // is absent.
                    val animationScale = Settings.Global.getFloat(
                        root.contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1.0f
                    )
                    App.logInfo(
                        TAG,
                        "ANIM = $animationScale"
                    )
                    // Only an exact 0 triggers the alert. Any failure to read the setting is
                    // logged and otherwise ignored.
                    if (animationScale.toDouble() == 0.0) {
                        App.getApp()?.showAlertRes(
                            "Enable Animation",
                            R.string.enableAnimation,
                            root,
                            true
                        )
                    }
                } catch (e: Exception) {
                    App.logInfo(
                        TAG,
                        "ANIM: " + e.message
                    )
                }
            }
        }
        // The select-all box is unchecked on every resume, whatever selection count was published
        // above.
        selectAllBox!!.isChecked = false
        if (App.getApp() != null) {
            App.getApp()?.getStringSetting("app.noad")!!
        }
        // This must come before updateToolbarMenu, because that call reads the clipTokenEnabled
        // value loaded here.
        loadPreferences()
        updateToolbarMenu(true)
        // Reads the selectedCount value published earlier in onResume to enable or disable the
        // delete and copy items.
        updateMenuState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val refresh = binding.refreshButton
        if (refresh != null) {
            refresh.setOnClickListener { v: View? ->
                root.handler.postDelayed({
                    AccountViewModel.setIfChanged(model.scannerActive, true)
                }, 50)
            }
        }

        val sendButton: ImageButton? = binding.sendButton
        sendButton?.setOnClickListener { _: View? ->
            val count = sendSelected(scanOver)
            if (count > 0) {
                App.getApp()?.showToast(
                    "$count account sent to watch",
                    App.ToastType.INFO_LONG
                )
            }
        }

        // Cached here so that onResume, hideProgress and startProgressAnimation can use it with
        // !!.
        progressBar = binding.progressBar

        selectAllBox = binding.checkAll
        // After the click, the checkbox already holds its new state, and every row is set to match
        // it.
        selectAllBox!!.setOnClickListener { v: View? ->
            if (selectAllBox!!.isChecked) {
                setAllSelected(true)
            } else {
                setAllSelected(false)
            }
        }
        setupRecyclerView()

        App.getApp()?.showWatchStatus(root)
    }

    private fun stopAnimation() {
    }

    /**
     * Sets isClicked on every account in the adapter, including rows scrolled off screen. It then
     * redraws all rows and publishes the adapter's new selection count to the shared model.
     */
    private fun setAllSelected(selected: Boolean) {
        val adapter = recyclerView!!.adapter as AccountAdapter?
        val itemCount = adapter!!.itemCount
        val firstVisibleItemPosition =
            (recyclerView!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisibleItemPosition =
            (recyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        var i = 0
        if (itemCount > 0) {
            do {
                val model = adapter.getAccount(i)
                model!!.isClicked = selected
                ++i
            } while (i < itemCount)
        }
        adapter.notifyDataSetChanged()
        AccountViewModel.setIfChanged(root.model.selectedCount, adapter.countSelected())
    }

    /**
     * Requires exactly one selected account, but looks for it only among the row views currently
     * attached to the layout manager. A selected row that is scrolled out of view therefore ends
     * in the final "Can't find account" toast.
     */
    private fun copyTokenToClipboard() {
        val adapter = this.adapter
        val count: Int? = adapter?.countSelected()
        // count is null when there is no adapter, which is reported the same way as a wrong count.
        if (count == null || count != 1) {
            App.getApp()?.showToast(
                "Select exactly one account to copy to clipboard",
                App.ToastType.ERROR
            )
            return
        }
        val layoutManager = binding.accountList.layoutManager
        if (layoutManager != null) {
            val childCount = layoutManager.childCount
            if (childCount > 0) {
                var i = 0
                do {
                    val view = layoutManager.getChildAt(i++)
                    val card = view?.findViewById<View>(R.id.card) as? MaterialCardView
                    // The row is found through its card's checked state, not the adapter's
                    // isClicked flag, because the code is read from the displayed TextView.
                    if (card?.isChecked == true) {
                        val tokenView: TextView? = card.findViewById(R.id.txtCode)
                        val accountView: TextView? = card.findViewById(R.id.txtAccount)
                        val token = tokenView?.text
                        val account = accountView?.text
                        // A row with no displayed code stops the search here with an error and
                        // copies nothing.
                        if (token == null || token.isEmpty()) {
                            App.getApp()?.showToast(
                                "Token was not set for account $account",
                                App.ToastType.ERROR
                            )
                            return
                        }
                        val clip = ClipData(
                            ClipDescription(
                                "Token",
                                arrayOf<String>(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            ),
                            ClipData.Item(
                                Regex(",").replace(
                                    token,
                                    ""
                                )
                            )
                        )
                        (root.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                            clip
                        )
                        App.getApp()?.showToast(
                            "Token for $account copied to clipboard",
                            App.ToastType.INFO_LONG
                        )
                        return
                    }
                } while (i < childCount)
            }
        }
        App.getApp()?.showToast(
            "Can't find account. Make sure that it's selected and visible",
            App.ToastType.ERROR
        )
    }

    /**
     * Returns null only before setupRecyclerView has run; after that it returns the AccountAdapter
     * installed there.
     */
    val adapter: AccountAdapter?
        get() {
            val recyclerView = recyclerView ?: return null
            return recyclerView.adapter as AccountAdapter
        }

    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        // itemTouchHelper is created in setupRecyclerView, so drags can only start after that.
        itemTouchHelper!!.startDrag(viewHolder)
    }

    /**
     * Builds a JSON-style array of the form ["",over,[[account,code,order,algo,len,step],...]]
     * from the selected rows, and returns it with the number of rows packed. For one selected row
     * "a" with code "X", order 0, algo index 0, len 6 and step 30, with over true, the result is
     * ["",1,[["a","X",0,0,6,30]]] and 1.
     */
    fun buildFitbitPayload(over: Boolean): Pair<String, Int> {
        var payload = "[\"\"," +
                (if (over) 1 else 0) + ",["
        var adapter = recyclerView?.adapter as? AccountAdapter
        if (adapter == null) {
            // With no list adapter, an empty one is used, so no accounts are packed.
            adapter = AccountAdapter(ArrayList(), this)
        }

        // The selection is counted before the loop, so deselecting rows inside the loop does not
        // change which branch is taken.
        val selected = adapter.countSelected()

        val itemCount = adapter.itemCount
        var i = 0
        var count = 0
        var oversized = false
        if (itemCount > 0) do {
            // Fitbit accepts at most 15 accounts per transfer
            if (count >= 15) {
                break
            }
            val model = adapter.getAccount(i)
            val algo = AddAccountFragment.indexOfAlgo(model!!.algo)
            // Rows whose algorithm index is 2 are skipped and do not count toward the limit of 15.
            if (model.isClicked && algo != 2) {
                ++count
                // When more than 15 rows are selected, each packed row is deselected so the next
                // Send picks up the rest. For example, with 20 selected, 15 are packed and cleared
                // and 5 stay selected.
                if (selected > 15) {
                    model.isClicked = false
                    oversized = true
                }
                // Once set, oversized stays true, so the whole list is redrawn after each
                // remaining packed row.
                if (oversized) {
                    adapter.notifyDataSetChanged()
                }
                val account =
                    "[\"" + model.account + "\"," +
                            "\"" + model.code + "\"," + model.order + "," + algo + "," + model.len + "," + model.step +
                            "],"
                payload += account
            }
        } while (++i < itemCount)
        // dropLast removes the comma that follows the last packed entry before the arrays are
        // closed.
        payload = payload.dropLast(1) + "]]"
        return Pair(payload, count)
    }

    /**
     * Joins the selected rows in adapter order. It returns an empty string when none are selected,
     * and sendSelected then skips the Gear send. Watch versions other than "2.0" and "2.1" get
     * only the four base fields.
     */
    fun buildSamsungPayload(over: Boolean): String {
        var payload = ""
        val adapter = recyclerView!!.adapter as AccountAdapter?
        val itemCount = adapter!!.itemCount
        var i = 0
        if (itemCount > 0) {
            do {
                val model = adapter.getAccount(i)
                if (model!!.isClicked) {
                    // The separator goes only between accounts, never before the first one.
                    if (payload.isNotEmpty()) {
                        payload += ":"
                    }
                    // Fields within an account and the accounts themselves are both joined by ':'.
                    // For example, over = true and order 3 give "<encoded account>:<code>:1:3".
                    // App.getWatchVersion() "2.0" adds algo and len, and "2.1" also adds step.
                    payload += AddAccountFragment.encodeAccount(model.account)  + ':' +
                            model.code + ':' +
                            (if (over) "1" else "0") + ':' + model.order
                    if (App.getWatchVersion() == "2.0") {
                        payload += ":" + model.algo + ":" + model.len
                    } else if (App.getWatchVersion() == "2.1") {
                        payload += ":" + model.algo + ":" + model.len + ":" + model.step
                    }
                }
            } while (++i < itemCount)
        }
        return payload
    }

    /**
     * Builds one entry per selected row with seven ':'-separated fields and joins the entries with
     * '|'. Two selected rows give "acc1:code1:1:order:algo:len:step|acc2:...". The result is empty
     * when nothing is selected.
     */
    fun buildWearPayload(over: Boolean): String {
        var tokens = ""
        val adapter = recyclerView!!.adapter as AccountAdapter?
        val itemCount = adapter!!.itemCount
        var i = 0
        if (itemCount > 0) {
            do {
                val model = adapter.getAccount(i)
                if (model!!.isClicked) {
                    val account =
                        AddAccountFragment.encodeAccount(model.account) + ":" +
                                model.code + ":" + (if (over) "1" else "0") + ":" +
                                model.order + ":" + model.algo + ":" + model.len + ":" + model.step
                    if (tokens.isNotEmpty()) {
                        tokens += "|"
                    }
                    tokens += account
                }
            } while (++i < itemCount)
        }
        return tokens
    }

    /**
     * Removes rows from the last index down, so each index is still valid when it is reached. It
     * only calls adapter.removeItem and does not call App.removeAccount, unlike
     * deleteSelectedAccounts. It does nothing when there is no adapter.
     */
    fun removeAllAccounts() {
        val adapter = recyclerView?.adapter as? AccountAdapter
        val itemCount = adapter?.itemCount ?: return
        var i = itemCount - 1
        if (i >= 0) {
            do {
                adapter.removeItem(i--)
            } while (i >= 0)
        }
    }

    /**
     * Walks from the last row to the first, so removing row i never shifts rows that have not been
     * visited yet. With rows 0 to 4 and rows 1 and 3 selected, it removes 3, then 1, and returns
     * 2. Rows whose App.removeAccount call returns an error string stay in the list.
     */
    fun deleteSelectedAccounts(): Int {
        val adapter = recyclerView!!.adapter as AccountAdapter?
        val itemCount = adapter!!.itemCount
        val selected = adapter.countSelected()
        if (selected == 0) {
            return 0
        }
        var count = 0
        var i = itemCount - 1
        if (i >= 0) {
            do {
                val model = adapter.getAccount(i)
                if (model!!.isClicked) {
                    var id: String = model.account
                    val err = App.getApp()?.removeAccount(id)
                    if (err != null) {
                        App.getApp()?.showToast(err, App.ToastType.ERROR)
                    } else {
                        adapter.removeItem(i)
                        ++count
                    }
                }
            } while (--i >= 0)
        }
        return count
    }

    /**
     * Returns the milliseconds until the next multiple of duration on the corrected clock, but
     * never less than 600. For duration 30000, time 100000 gives 30000 - 10000 = 20000. Time
     * 119700 gives 300, which is raised to 600, so that cycle ends just after the boundary.
     */
    fun nextSyncDelay(duration: Int): Int {
        val remain =
            (duration - SntpClient.getCorrectedCurrentTime() % duration).toInt()
        if (remain < 600) {
            return 600
        }
        return remain
    }

    override fun onDone() {
        if (recyclerView != null) {
            recyclerView!!.invalidate()
            val adapter = recyclerView!!.adapter as AccountAdapter
            if (App.getLastHost() != null) {
                // The failure count is reset so this sync starts from the configured host.
                // syncTime still applies the period throttle.
                ntpFailures = 0
                syncTime()
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onEvent(type: NotificationType, arg: Any?) {
        when (type) {
           NotificationType.ShowSendButton -> {
                val show = arg as Boolean
                binding.sendPanel.setVisibility(
                    if (show) View.VISIBLE else View.GONE
                )
            }

            NotificationType.SelectionChanged -> {
                // An argument that is not an Int counts as 0, which clears the label.
                val count = if (arg is Int) arg else 0
                binding.txtSelected.text = if (count > 0) ("Selected $count") else ""
                updateMenuState()
            }

            NotificationType.AccountUpdated -> {
                if (this.adapter == null) {
                    return
                }
                // Events without a String account name are ignored.
                val accountName = if (arg is String) arg else return
                val index: Int = this.adapter?.indexOfAccount(accountName) ?: -1
                // An index of -1, or no adapter, means the account has no row to redraw.
                if (index != -1) {
                    val adapter = this.adapter ?: return
                    adapter.notifyItemChanged(index)
                }
            }

            NotificationType.DeleteAllAccounts -> {
                removeAllAccounts()
                return
            }

            else -> return
        }
    }

    /**
     * Animates the progress bar from 0 to 30 over the time left until the next 30-second boundary.
     * On each repeat, the duration is recomputed so every cycle ends on a boundary, and a callback
     * is posted to this fragment.
     */
    @SuppressLint("ObjectAnimatorBinding")
    fun startProgressAnimation() {
        progressOffset = 0
        val remain = nextSyncDelay(30000)
        progressBar!!.visibility = View.VISIBLE
        binding.bkg.visibility = View.VISIBLE
        // The interpolator and listener are attached only once. Later calls only reset the
        // duration and restart the animation.
        if (animator == null) {
            animator =
                ObjectAnimator.ofInt(progressBar, "progress", 0, 30)
            animator!!.repeatCount = ObjectAnimator.INFINITE
            animator!!.setInterpolator(object : DecelerateInterpolator() {
                // The interpolator also serves as a per-frame hook that updates the seconds-left
                // text. At a corrected time of 100000 ms, 100 % 30 = 10, so the text shows "20".
                override fun getInterpolation(x: Float): Float {
                    val result = super.getInterpolation(x)
                    val interval: Long = 30
                    binding.bkg.text =
                        (interval - (SntpClient.getCorrectedCurrentTime() / 1000 % interval)).toString()
                    return result
                }
            })
            animator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(mAnimation: Animator) {}
                override fun onAnimationEnd(mAnimation: Animator) {}
                override fun onAnimationCancel(mAnimation: Animator) {}
                override fun onAnimationRepeat(mAnimation: Animator) {
                    @Suppress("NAME_SHADOWING") val remain =
                        nextSyncDelay(30000)
                    App.getApp()?.postCallback(this@AccountListFragment, 100)
                    // start() restarts from progress 0 with the duration recomputed for the new
                    // cycle.
                    animator!!.setDuration(remain.toLong())
                    animator!!.start()
                }
            })
        }
        @Suppress("NAME_SHADOWING") val animator = animator
        // The animator is cancelled first so that the new duration takes effect from progress 0.
        if (animator!!.isRunning) {
            animator.cancel()
        }
        animator.setDuration(remain.toLong())
        animator.start()
    }

    /**
     * Chooses the payload and transport from the watch icon in the model. An icon that matches no
     * branch sends nothing and returns 0.
     */
    fun sendSelected(over: Boolean): Int {
        App.logInfo(TAG, "sendSelected")
        // The watch icon is a drawable id that names the connected watch type. Null means no watch
        // is connected.
        val watchIcon = root.model.watchIcon.value
        if (watchIcon == null) {
            App.getApp()?.showToast(
                "Not connected to Watch",
                App.ToastType.ERROR
            )
            return 0
        }
        var sent = 0
        val adapter = recyclerView!!.adapter as AccountAdapter?
        var payload: String
        when {
            // Gear needs the message jobs object, and an empty payload means nothing is sent.
            watchIcon != null && watchIcon == R.drawable.gear -> if (App.getApp()?.getMessageJobs() != null) {
                payload = buildSamsungPayload(over)
                if (payload.isNotEmpty()) {
                    val wearMessageListener = App.getApp()?.getMessageJobs()
                    val reply = wearMessageListener!!.onReceivedScan(payload)
                    // A null reply means success, and all selected rows are counted as sent. A
                    // non-null reply is error text that is shown to the user.
                    if (reply == null) {
                        sent += adapter!!.countSelected()
                    } else {
                        App.getApp()?.showToast(reply, App.ToastType.ERROR)
                    }
                }
            } else {
                App.getApp()?.showToast(
                    "Samsung messaging service is not available",
                    App.ToastType.ERROR
                )
            }

            watchIcon != null && watchIcon == R.drawable.wear -> {
                payload = buildWearPayload(over)
                // The Wear payload is sent after the "ScanCode " prefix, and the selection count
                // is returned right away.
                root.sendToWear("ScanCode $payload")
                return adapter!!.countSelected()
            }

            watchIcon == R.drawable.fitbit -> {
                // Compares the rows buildFitbitPayload packed with the selected count. With 20
                // selected and 15 packed, the toast reports 5 not sent.
                val sendCount = adapter!!.countSelected()
                val r = buildFitbitPayload(over)
                var s = "${r.second} account(s) sent to Fitbit"
                if (r.second < sendCount) {
                    s = "${r.second} account(s) sent to Fitbit\n" +
                            "${sendCount - r.second} not sent due 15 max limit\n" +
                            "Tap Send again to send remaining"
                }
                App.getApp()?.showToast(s, App.ToastType.INFO_LONG)
            }

            watchIcon == R.drawable.garmin -> {
                val list = adapter!!.getAccounts()
                // The adapter's whole account list is exported with the over flag, and the toast
                // counts the entries under the "ac" key.
                val dict = AccountExport.toJsonObject(list!!, over, true).toMap()
                val arr = dict["ac"] as ArrayList<Any?>
                App.getApp()?.showToast(
                    "${arr.size} account(s) sent to Garmin",
                    App.ToastType.INFO_LONG
                )
                root?.sendToGarmin(dict)
            }
        }
        return sent
    }

    fun setupRecyclerView() {
        // Binds the list view, its layout manager, the adapter and swipe or drag handling. The
        // adapter starts empty and is filled by loadAccounts in onResume.
        recyclerView = binding.accountList
        recyclerView!!.setHasFixedSize(true)
        App.logInfo(
            TAG,
            "VIS " + binding.refreshButton.visibility
        )
        val btnHeight = resources.getDimensionPixelSize(R.dimen.design_fab_image_size)
        // Integer math gives 2.5 times the button height, rounded down: 56 px gives 140, and 57 px
        // gives 142.
        val manager = LayoutManager(root, btnHeight * 25 / 10)
        recyclerView!!.layoutManager = manager

        val adapter = AccountAdapter(ArrayList(), this)
        recyclerView!!.adapter = adapter

        // The swipe callback and this fragment share the same adapter instance.
        val callback = SwipeCallback(adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(recyclerView)
    }

    /**
     * Works on the toolbar owned by the root activity. The "show" item is always disabled and has
     * no icon. Delete and copy get click handlers only when isVisible is true, and copy also needs
     * clipTokenEnabled. A null listener removes the handler.
     */
    private fun updateToolbarMenu(isVisible: Boolean = true) {
        val toolbar = root.binding.toolbar
        root.model.navIconVisible.value = false

        var item: MenuItem? = toolbar.menu.findItem(R.id.show)
        if (item != null) {
            item.isEnabled = false
            item.icon = null
        }

        item = toolbar.menu.findItem(R.id.delete)
        if (item != null) {
            item.setOnMenuItemClickListener(
                if (isVisible)
                    MenuItem.OnMenuItemClickListener { confirmDelete(); true } else null
            )
        }

        item = toolbar.menu.findItem(R.id.copy)
        if (item != null) {
            item.setOnMenuItemClickListener(
                if (isVisible && clipTokenEnabled)
                    MenuItem.OnMenuItemClickListener { copyTokenToClipboard(); true } else null
            )
        }
    }

    private fun confirmDelete() {
        val adapter = recyclerView?.adapter as AccountAdapter
        val selected = adapter.countSelected()

        // Deletion is confirmed only for a nonzero selection. Rows are removed only if the dialog
        // returns ok.
        if (selected == 0) {
            App.getApp()?.showToast(
                "No items selected",
                App.ToastType.INFO
            )
            return
        }

        val dialog = InputDialog(
            root,
            "Delete $selected acct(s)?",
            "Yes",
            "No",
            { ok: Boolean, data: Bundle? ->
                if (ok) {
                    deleteSelected()
                }
            }
        )

        dialog.show()
    }

    private fun deleteSelected() {
        val deletedCount = deleteSelectedAccounts()
        if (deletedCount == 0) {
            App.getApp()?.showToast(
                "No items selected",
                App.ToastType.INFO
            )
        } else {
            App.getApp()?.showToast(
                "$deletedCount account(s) deleted",
                App.ToastType.INFO
            )
            // Once the last row is gone, the view switches to the empty placeholder and the
            // countdown stops, matching the empty branch of onResume.
            if (recyclerView!!.adapter != null && recyclerView!!.adapter!!.itemCount == 0) {
                hideProgress()
                progressBar!!.visibility = View.INVISIBLE
                emptyView?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
            }
            // The remaining count is republished, since rows whose App.removeAccount call failed
            // stay selected.
            AccountViewModel.setIfChanged(root.model.selectedCount, adapter?.countSelected() ?: 0)
            selectAllBox!!.isChecked = false
        }
    }

    /**
     * Enables delete for any selection. Copy is enabled only for exactly one selected row with
     * clipTokenEnabled, the same condition copyTokenToClipboard checks. A disabled item also loses
     * its icon.
     */
    private fun updateMenuState() {
        model.navIconVisible.value = false

        val deleteButton: MenuItem? = root.binding.toolbar.menu.findItem(R.id.delete)
        val copyButton: MenuItem? = root.binding.toolbar.menu.findItem(R.id.copy)

        val count = root.model.selectedCount.value?: 0
        if (count > 0) {
            deleteButton?.isEnabled = true
            deleteButton?.setIcon(R.drawable.delete)
        } else {
            deleteButton?.setIcon(null)
            deleteButton?.isEnabled = false
        }

        if (root.model.selectedCount.value?: 0 != 1 || !clipTokenEnabled) {
            copyButton?.setIcon(null)
            copyButton?.isEnabled = false
        } else {
            copyButton?.isEnabled = true
            copyButton?.setIcon(R.drawable.copy)
        }
    }

    // Walks over the attached rows; no per-row work is done
    private fun scanChildren() {
        val childCount = recyclerView?.childCount
        if (childCount == null || childCount == 0) {
            return
        }
        var i = 0
        if (childCount > 0) {
            do {
            } while (++i < childCount)
        }
    }

    /**
     * The loop runs up to the adapter's item count, but getChildAt returns only attached views.
     * Indices beyond the attached rows give null and are skipped, and each attached row that is
     * not GONE is reset to a transparent color.
     */
    private fun resetRowColors() {
        val itemCount = if ((recyclerView!!.adapter) != null) recyclerView!!.adapter!!.itemCount else 0
        var i = 0
        if (itemCount > 0) {
            do {
                val view = recyclerView!!.getChildAt(i)
                if (view != null && view.visibility != View.GONE) {
                    (recyclerView!!.adapter as AccountAdapter?)!!.setRowColor(
                        view,
                        android.R.color.transparent
                    )
                }
            } while (++i < itemCount)
        }
    }

    fun hideProgress() {
        // Cancelling stops the repeat cycle; onResume starts it again through
        // startProgressAnimation.
        if (animator != null) {
            animator!!.cancel()
        }
        binding.bkg.visibility = View.INVISIBLE
        progressBar!!.visibility = View.INVISIBLE
    }

    /**
     * Does nothing unless the "real_time" preference is set. Otherwise it applies the period
     * throttle unless now is true, picks a host, and starts an asynchronous request whose
     * listeners update the sync state.
     */
    private fun syncTime(now: Boolean = false) {
        val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(
                root.baseContext
            )
        val useNTP = prefs.getBoolean("real_time", false)
        if (!useNTP) {
            return
        }
        val periodMin = DEFAULT_NTP_PERIOD
        val period = prefs.getString("ntp_period", periodMin.toString())
        // A forced sync (from loadPreferences) skips the throttle. Otherwise a stored "ntp_period"
        // is read as minutes, like the setting. Without it, or if it is not a number, the limit is
        // DEFAULT_NTP_PERIOD minutes, 10 * 60 * 1000 = 600000 ms since the last success.
        if (!now) {
            val d = SntpClient.getCorrectedCurrentTime()
            val sinceLastSync = d - lastSyncTime
            val periodMS = period?.toLongOrNull()?.times(60 * 1000)
            if (sinceLastSync < (periodMS ?: (periodMin * 60 * 1000).toLong())) {
                return
            }
        }
        // The success toast is shown only when "no_real_time_msg" is false, and it defaults to
        // true.
        val debug = prefs.getBoolean("no_real_time_msg", true)
        val customHost = prefs.getString("ntp_host", null)
        // useNTP is always true at this point, so the host is either the custom one or
        // R.string.def_ntp_host. A default host is then saved as "ntp_host".
        App.setLastHost(if (useNTP) customHost?: getString(R.string.def_ntp_host) else null)
        if (App.getLastHost() != null && customHost == null) {
            prefs.edit().putString("ntp_host", App.getLastHost()).apply()
        }
        // After failures, rotate through the numbered Google time servers
        val prefix = if (ntpFailures == 0) "" else
                ntpFailures.toString()

        val defaultTimeSource = "time$prefix.google.com"
        // Only the exact host "time.google.com" is rotated by failure count: 0 gives
        // time.google.com, and 2 gives time2.google.com. Any other host is used unchanged, and a
        // null host falls back to the rotated default.
        val fallbackHost = if (App.getLastHost() == "time.google.com") defaultTimeSource
        else App.getLastHost() ?: defaultTimeSource
        SntpClient.requestTimeAsync(fallbackHost)
            .addOnSuccessListener { l -> onNtpSuccess(debug, l) }
            .addOnFailureListener { e -> onNtpFailure(fallbackHost, e) }
    }

    /**
     * Allows one attempt plus up to four retries. The counter goes 1, 2, 3, 4 with a retry each
     * time, and the fifth failure shows the error and sets it back to 1. Each retry goes through
     * the unforced throttle in syncTime.
     */
    private fun onNtpFailure(fallbackHost: String, e: Exception) {
        ntpFailures++
        if (ntpFailures > 4) {
            App.getApp()?.showToast(
                "Can't read time from $fallbackHost\n${e.message}",
                App.ToastType.ERROR
            )
            ntpFailures = 1
        } else {
            syncTime()
        }
    }

    private fun onNtpSuccess(debug: Boolean, l: Long?) {
        if (!debug) {
            App.getApp()?.showToast(
                "Got time from ${App.getLastHost()!!}" +
                        "\nDelta=${App.getTimeDelta() / 1000f} seconds",
                App.ToastType.INFO
            )
        }
        ntpFailures = 1
        // The corrected time of this success starts the throttle window that syncTime checks.
        lastSyncTime = SntpClient.getCorrectedCurrentTime()
    }

    /**
     * Called on every resume. It reloads the send and clipboard flags and forces an NTP sync that
     * skips the throttle.
     */
    private fun loadPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            root.baseContext
        )
        scanOver = prefs.getBoolean("scan_over", true)
        clipTokenEnabled = prefs.getBoolean("clip_token", false)
        ntpFailures = 0
        syncTime(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * DEFAULT_NTP_PERIOD is in minutes and is used when "ntp_period" is missing or not a number.
     * TAG labels this class's log lines.
     */
    companion object {
        private const val DELAY_MS = 2000L
        val TAG = "GAC-AF"
        private const val DEFAULT_NTP_PERIOD = 10
        private val COLORS = intArrayOf(
            Color.GREEN, Color.CYAN, Color.BLUE, Color.CYAN, Color.YELLOW,
            Color.RED
        )
    }
}
