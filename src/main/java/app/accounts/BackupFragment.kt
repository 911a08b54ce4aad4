package app.accounts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import databinding.StoreRestoreFragmentBinding
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.android.material.card.MaterialCardView
import info.altezo.gac.mobile.AccountModel
import info.altezo.gac.mobile.AesCrypto
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.fragments.RootActivity.NotificationType
import java.io.File

/**
 * The Backup tab: saves the stored accounts to the checked places and restores them from the one
 * checked place. Google Drive, Dropbox and MP3 have no code in this version, so their cards stay
 * disabled.
 */
class BackupFragment : BaseTabFragment() {
    lateinit var binding: StoreRestoreFragmentBinding
    private lateinit var cards: Array<MaterialCardView>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = StoreRestoreFragmentBinding.inflate(layoutInflater)
        return binding.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In the order of the model's checkedFlags and selectedFlags
        cards = arrayOf(binding.card0, binding.card, binding.card2, binding.card3, binding.cardcp)
        cards.forEachIndexed { ind, card ->
            card.isEnabled = ind == LOCAL || ind == CLIPBOARD
            if (card.isEnabled)
                card.setOnClickListener { toggleCard(ind) }
        }
        binding.save.setOnClickListener { save() }
        binding.restore.setOnClickListener { restore() }
        binding.fabFromWatch.setOnClickListener { requestFromWatch() }
    }

    override fun onResume() {
        super.onResume()
        val flags = model.checkedFlags.value ?: BooleanArray(cards.size)
        cards.forEachIndexed { ind, card -> card.isChecked = flags[ind] }
        showSave(flags.count { it })
        showRestore(flags.count { it })
    }

    private fun toggleCard(ind: Int) {
        val flags = (model.checkedFlags.value ?: BooleanArray(cards.size)).copyOf()
        flags[ind] = !flags[ind]
        cards[ind].isChecked = flags[ind]
        // New arrays, so that both observers are told
        AccountViewModel.setIfChanged(model.checkedFlags, flags)
        AccountViewModel.setIfChanged(model.selectedFlags, flags.copyOf())
    }

    private fun showSave(count: Int) {
        binding.save.isEnabled = count > 0
    }

    private fun showRestore(count: Int) {
        binding.restore.isEnabled = count == 1
        binding.selectOne.visibility = if (count == 1) View.GONE else View.VISIBLE
    }

    override fun onEvent(type: NotificationType, obj: Any?) {
        when (type) {
            NotificationType.BackupSelectionChanged -> showSave(obj as? Int ?: 0)
            NotificationType.RestoreSelectionChanged -> showRestore(obj as? Int ?: 0)
            NotificationType.GearCount -> binding.txtGearAccts.text = (obj as? Int ?: 0).toString()
            NotificationType.GearAccounts -> {
                val tally = importPlainBackup(obj as? String ?: "", scanOver())
                App.getApp()?.showToast(tally, App.ToastType.INFO_LONG)
            }
            else -> {}
        }
    }

    private fun scanOver(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(root).getBoolean("scan_over", true)

    private fun backupPassword(): String? =
        App.getApp()?.getBackupPassword(PreferenceManager.getDefaultSharedPreferences(root))

    /**
     * The backup_file setting when it is a valid name, else gac-codes; .enc when encrypted.
     */
    private fun fileName(encrypted: Boolean): String {
        val name = PreferenceManager.getDefaultSharedPreferences(root).getString("backup_file", null)
        val base = if (name.isNullOrEmpty() || validateFileName(name) != null) BACKUP_FILE else name
        return base + if (encrypted) ".enc" else ".txt"
    }

    private fun backupFile(encrypted: Boolean): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        return File(dir, fileName(encrypted))
    }

    private fun save() {
        val app = App.getApp() ?: return
        val flags = model.checkedFlags.value ?: return
        val pwd = backupPassword()
        val json = gson.toJson(app.loadAccounts())
        val content = if (pwd.isNullOrEmpty()) json else {
            val packed = AesCrypto(pwd).pack(json.toByteArray(Charsets.UTF_8)) ?: return
            Base64.encodeToString(packed, Base64.NO_WRAP)
        }
        if (flags[LOCAL]) {
            val file = backupFile(!pwd.isNullOrEmpty())
            if (file.exists() && !scanOver()) {
                app.showToast("Backup file exists. Use 'Overwrite' flag", App.ToastType.ERROR)
            } else {
                try {
                    file.writeText(content)
                    binding.txtLocalFile.text = "$BACKUP_DIR/${file.name}"
                    app.showToast("Accounts saved to $BACKUP_DIR/${file.name}", App.ToastType.INFO_LONG)
                } catch (e: Exception) {
                    app.showToast(e.message ?: e.toString(), App.ToastType.ERROR)
                }
            }
        }
        if (flags[CLIPBOARD]) {
            clipboard().setPrimaryClip(ClipData.newPlainText("Backup", content))
            binding.txtCpFile.text = if (pwd.isNullOrEmpty()) "plain" else "encrypted"
            app.showToast("Accounts copied to clipboard", App.ToastType.INFO_LONG)
        }
    }

    private fun restore() {
        val app = App.getApp() ?: return
        val flags = model.selectedFlags.value ?: return
        if (flags.count { it } != 1) {
            app.showToast(binding.selectOne.text.toString(), App.ToastType.ERROR)
            return
        }
        val pwd = backupPassword()
        val content: String? = if (flags[LOCAL]) {
            val file = backupFile(!pwd.isNullOrEmpty())
            if (file.exists()) file.readText() else {
                app.showToast("Backup file not found: $BACKUP_DIR/${file.name}", App.ToastType.ERROR)
                return
            }
        } else if (flags[CLIPBOARD]) {
            clipboard().primaryClip?.getItemAt(0)?.text?.toString()
        } else null
        if (content.isNullOrBlank()) {
            app.showToast("No accounts found in backup", App.ToastType.ERROR)
            return
        }
        val result = importBackup(content, pwd, scanOver())
        app.showToast(result, App.ToastType.INFO_LONG)
    }

    private fun requestFromWatch() {
        val jobs = App.getApp()?.getMessageJobs()
        val err = if (jobs == null) "Send failed: No channel" else jobs.sendMessage("SendAccounts")
        if (err != null)
            App.getApp()?.showToast(err, App.ToastType.ERROR)
        else
            App.getApp()?.showToast("Sent request to watch", App.ToastType.INFO)
    }

    private fun clipboard() = root.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    companion object {
        private const val LOCAL = 0
        private const val CLIPBOARD = 4
        private const val BACKUP_FILE = "gac-codes"
        private const val BACKUP_DIR = "Download"
        private const val FILE_RE = "[0-9a-zA-Z\\-\\_]"
        private const val PWD_LEN = 7
        private val gson = GsonBuilder().registerTypeAdapter(Bitmap::class.java, App.BitmapTypeAdapter()).create()

        fun validateFileName(file: String?): String? {
            val name = file ?: ""
            if (name.length > 25)
                return "File name too long, max: 25"
            for (ch in name) {
                if (!ch.toString().matches(FILE_RE.toRegex()))
                    return "Illegal char: '$ch'. Allowed $FILE_RE"
            }
            return null
        }

        fun validatePassword(pwd: String?): String? {
            val str = pwd ?: ""
            if (str.length < PWD_LEN)
                return "Password too short (min: $PWD_LEN chars)"
            if (!str.any { it.isLowerCase() } || !str.any { it.isUpperCase() } || !str.any { it.isDigit() })
                return "Password should contain 1 lower, 1 upper case, and 1 digit"
            return null
        }

        /**
         * Restores a backup: a plain JSON array of accounts, or one packed with the backup
         * password and Base64-encoded. Returns the tally or the error.
         */
        fun importBackup(content: String, pwd: String?, over: Boolean): String {
            var json = content.trim()
            if (!json.startsWith("[")) {
                if (pwd.isNullOrEmpty())
                    return "Backup is encrypted. Set the backup password in Settings"
                val packed = try { Base64.decode(json, Base64.NO_WRAP) } catch (e: Exception) { null }
                val plain = packed?.let { AesCrypto(pwd).unpack(it) } ?: return "Can't decrypt backup. Check the backup password"
                json = String(plain, Charsets.UTF_8)
            }
            val accounts: List<AccountModel?> = try {
                gson.fromJson(json, object : TypeToken<List<AccountModel?>>() {}.type)
            } catch (e: Exception) {
                return "Can't read backup: ${e.message}"
            }
            return saveAll(accounts, over)
        }

        /**
         * Imports account:code:order lines, as a watch sends them.
         */
        fun importPlainBackup(load: String, over: Boolean): String {
            if (load.isBlank())
                return "No accounts found in backup"
            return saveAll(load.trim().split("\n").map { line ->
                val pair = line.split(":")
                val code = pair.getOrElse(1) { "" }.replace("[\\s\\t\\n-]".toRegex(), "")
                AccountModel(false, pair[0], code, pair.getOrNull(2)?.trim()?.toIntOrNull() ?: AccountModel.NO_ORDER)
            }, over)
        }

        /**
         * Saves each account that passes the Add page's checks; a backup's entries may lack fields.
         */
        private fun saveAll(accounts: List<AccountModel?>, over: Boolean): String {
            val app = App.getApp() ?: return "App not ready"
            var added = 0
            var updated = 0
            for (model in accounts) {
                val name: String = (model?.account as String?) ?: continue
                val code: String = (model.code as String?) ?: continue
                if (AddAccountFragment.validateAccount(name) != null || AddAccountFragment.validateSecret(code) != null)
                    continue
                val exists = app.hasAccount(name)
                if (app.saveAccount(model, over) == null) {
                    if (exists) updated++ else added++
                }
            }
            return "Added: $added, updated: $updated, ignored due errors: ${accounts.size - added - updated}"
        }
    }
}
