/*
 * Runs as one Robolectric test that reads system properties, seeds preferences, accounts,
 * installed packages and a paired ConnectIQ device, then launches the app through Host. It applies
 * each step in the given order and prints the screen after every step. show and collect turn the
 * toolbar, tabs, current fragment, top dialog and latest toast into text; find, id and dialog
 * resolve the view names that steps use, looking in the top dialog first. All seeding happens
 * before launch so the app reads it at startup; a samsung step must come before samsung-say, and
 * garmin-say needs -Dgarmin.
 */
package info.altezo.gac.mobile

import android.app.Dialog
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import info.altezo.gac.mobile.fragments.RootActivity
import site.icons.ItemTouchAdapter
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.samsung.android.sdk.accessory.SAPeerAgent
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as a phone would (RootActivity through the manifest, App created first) and
 * prints what the screen shows. Input, all optional (README):
 *   -Dprefs=key=value;...      default preferences (true/false are stored as booleans)
 *   -Daccounts=name=SECRET;... accounts stored through App.saveAccount before the start
 *   -Dsteps=step;...           tab=N | tap=viewIdName | text=viewIdName=value | menu=itemIdName |
 *                              ok | cancel (the open dialog's buttons) | back | wait=ms (on the
 *                              app's clock and in real time) |
 *                              drag=from,to (rows of the account list) | pref=key (a preference
 *                              on the screen that shows) | input=text (the open dialog's field) |
 *                              select=spinnerIdName=position | scan=text (a QR code shown to the
 *                              Add page's camera, Host.scan)
 *   -Dpackages=name,...        installed packages (com.samsung.accessory, com.fitbit.FitbitMobile,
 *                              com.garmin.android.apps.connectmobile)
 *   -Dgarmin=name              a Garmin watch paired in Garmin Connect
 *   steps for the watches:     samsung=appName,version (a Samsung watch app connects) |
 *                              samsung-say=command | garmin-say=text (the watch app sends)
 *   -Dkeystore=on              register the keystore stand-in (stubs/devicekeystore)
 *   -Dshot=file.png            screenshot of the last screen (native graphics)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Splits on ';' and drops blank parts, so an unset property, "" or a trailing ';' give no
     * entries, and "a;;b" gives a and b.
     */
    private fun list(name: String) = System.getProperty(name, "").split(";").filter { it.isNotBlank() }

    @Test
    fun start() {
        // The provider is added before the app touches preferences or accounts, so lookups made
        // during seeding and startup already find it.
        if (System.getProperty("keystore") == "on")
            java.security.Security.addProvider(devicekeystore.AndroidKeyStoreStandIn())
        val app = RuntimeEnvironment.getApplication() as App
        val prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
        list("prefs").forEach {
            // limit 2 keeps later '=' in the value: "a=b=c" stores key a with value "b=c". An
            // entry without '=' yields one part and the destructuring throws.
            val (k, v) = it.split("=", limit = 2)
            // Only the exact lowercase words become booleans; "True" is stored as a string.
            if (v == "true" || v == "false") prefs.putBoolean(k, v.toBoolean()) else prefs.putString(k, v)
        }
        // commit writes synchronously, so the values are in place before the app starts.
        prefs.commit()
        list("accounts").forEach {
            val (name, secret) = it.split("=", limit = 2)
            // saveAccount returns null on success, printed as "ok"; anything it returns is printed
            // instead.
            println("store $name: " + (app.saveAccount(AccountModel(false, name, secret), true) ?: "ok"))
        }
        // Packages are separated by ',' rather than ';'.
        System.getProperty("packages", "").split(",").filter { it.isNotBlank() }.forEach { p ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = p })
        }
        val iq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS)
        // The device, with id 1, exists only when -Dgarmin is set; otherwise garmin is null and a
        // garmin-say step throws.
        val garmin = System.getProperty("garmin")?.let { IQDevice(1, it).also { d -> iq.addDevice(d) } }
        var samsung: SAPeerAgent? = null
        val activity = Host.launch().get()
        show(activity, "start")
        list("steps").forEach { step ->
            val (cmd, arg) = (step.split("=", limit = 2) + "").let { it[0] to it[1] }
            // A command matching no branch does nothing, but it still gets the pause and the
            // printout below.
            when (cmd) {
                "tab" -> activity.tabs.selectTab(activity.tabs.getTabAt(arg.toInt()))
                "tap" -> find(activity, arg).performClick()
                "text" -> arg.split("=", limit = 2).let { (id, v) -> (find(activity, id) as EditText).setText(v) }
                "menu" -> activity.binding.toolbar.menu.performIdentifierAction(id(activity, arg), 0)
                "ok" -> dialog()!!.findViewById<View>(android.R.id.button1).performClick()
                "cancel" -> dialog()!!.findViewById<View>(android.R.id.button2).performClick()
                "back" -> activity.onBackPressed()
                "samsung" -> arg.split(",").let { (name, version) ->
                    samsung = SAPeerAgent(name, version, "Galaxy Watch", 7)
                    // getMessageJobs must already be non-null here, or the !! throws.
                    println("connection " + (if (samsung!!.requestConnection(app.getMessageJobs()!!)) "accepted" else "rejected"))
                }
                "samsung-say" -> samsung!!.send(arg)
                "garmin-say" -> iq.raiseAppEvent(garmin!!, IQApp(RootActivity.GARMIN_ID), listOf(arg))
                "pref" -> activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>()
                    .mapNotNull { it.findPreference<Preference>(arg) }.last().performClick()
                "input" -> (firstEdit(dialog()!!.window!!.decorView) as EditText).setText(arg)
                "drag" -> (find(activity, "account_list") as RecyclerView).let { rv ->
                    val (from, to) = arg.split(",").map { rv.findViewHolderForAdapterPosition(it.toInt())!! }
                    (rv.adapter as ItemTouchAdapter).onItemMove(from, to)
                }
                "wait" -> pause(arg.toLong())
                "scan" -> Host.scan(activity, arg)
                "select" -> arg.split("=", limit = 2).let { (id, i) -> (find(activity, id) as Spinner).setSelection(i.toInt()) }
            }
            // Every step, even an unknown one, gets 500 ms of pause so the screen settles before
            // it is printed.
            pause(500)
            show(activity, step)
            // received and sent are whole histories, so each printout repeats earlier messages.
            samsung?.let { println("samsung watch got: ${it.received}") }
            garmin?.let { println("garmin watch got: ${iq.sent}") }
        }
        // The screenshot is taken once, after all steps.
        System.getProperty("shot")?.let { shot(activity.window.decorView, File(it)) }
    }

    /**
     * Lets ms pass in real time, so the app's background threads can post back, and at least as
     * much on the app's clock, which Host.idle moves by load rather than by ms.
     */
    private fun pause(ms: Long) {
        // The target is on the looper clock. Host.idle usually moves that clock further than ms,
        // but slow passes can leave it short; pause(500) after Host.idle managed three passes (300
        // ms) runs two more 100 ms idles here.
        val until = SystemClock.uptimeMillis() + ms
        Host.idle(ms)
        while (SystemClock.uptimeMillis() < until) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** The dialog on top: the last one shown that is still showing. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /**
     * Looks in the app's package first and falls back to the android package for names such as
     * button1 that the app does not define.
     */
    private fun id(a: RootActivity, name: String) =
        a.resources.getIdentifier(name, "id", a.packageName).takeIf { it != 0 } ?: a.resources.getIdentifier(name, "id", "android")

    /**
     * Depth first in child order, so the first EditText in layout order wins.
     */
    private fun firstEdit(v: View): View? =
        if (v is EditText) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) } }

    private fun find(a: RootActivity, name: String): View {
        // Search order is top dialog, then activity, then each fragment's view; firstNotNullOf
        // throws NoSuchElementException when no view has the id anywhere.
        return dialog()?.findViewById(id(a, name)) ?: a.findViewById<View>(id(a, name))
            ?: a.supportFragmentManager.fragments.firstNotNullOf { it.view?.findViewById<View>(id(a, name)) }
    }

    private fun show(a: RootActivity, title: String) {
        println("==== $title")
        val tb = a.binding.toolbar
        // Lists only visible menu items and marks disabled ones with (off).
        println("toolbar: ${tb.title}  menu: " + (0 until tb.menu.size()).map { tb.menu.getItem(it) }
            .filter { it.isVisible }.joinToString { "${it.title}${if (it.isEnabled) "" else "(off)"}" })
        println("tabs: " + (0 until a.tabs.tabCount).joinToString { i ->
            a.tabs.getTabAt(i)!!.let { (if (it.isSelected) "[${it.text}]" else "${it.text}") }
        })
        val lines = ArrayList<String>()
        // Only the current fragment's view goes here, one line per view; a dialog is printed
        // separately on one joined line.
        a.getCurrentFragment()?.view?.let { collect(it, lines) }
        lines.forEach { println("  $it") }
        dialog()?.let { d: Dialog ->
            val dl = ArrayList<String>(); collect(d.window!!.decorView, dl)
            println("dialog: " + dl.joinToString(" | "))
        }
        // The latest toast stays latest until another is shown, so the same toast can print after
        // several steps.
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        if (a.isFinishing) println("the app is finishing")
    }

    private fun collect(v: View, out: MutableList<String>) {
        // Hidden views and their whole subtrees are skipped; toolbar and tabs are left out because
        // show prints them above.
        if (!v.isShown || v is Toolbar || v is TabLayout) return
        // A plain Button that implements Checkable, such as MaterialButton, gets no box;
        // CompoundButtons such as CheckBox and Switch get "[x] " or "[ ] ".
        val checked = if (v is Checkable && (v !is android.widget.Button || v is android.widget.CompoundButton)) (if (v.isChecked) "[x] " else "[ ] ") else ""
        when {
            // EditTexts print even when empty, as "<text>" plus any error in parentheses, e.g. "<>
            // (Code is empty)"; other TextViews print only with text; a checkable view without
            // text prints just its box.
            v is TextView && (v.text.isNotEmpty() || v is EditText) -> out.add(checked + (if (v is EditText) "<${v.text}>" + (v.error?.let { " ($it)" } ?: "") else v.text.toString()))
            checked.isNotEmpty() -> out.add(checked.trim())
        }
        // Children are visited after their parent, depth first, so lines follow layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    private fun shot(root: View, file: File) {
        try {
            // Sizes are raised to at least 1 because createBitmap throws IllegalArgumentException
            // for a width or height of 0, as an unlaid-out view would give.
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }
}
