/*
 * Shows the security part of the settings hierarchy in R.xml.preferences, one screen per fragment
 * instance, and keeps the backup password and app PIN stored only in encrypted sibling
 * preferences. onCreatePreferences loads the screen, runs settings migration, decrypts "<key>_enc"
 * values into the visible fields and sets summaries. onActivityCreated then attaches validators,
 * and accepted password or PIN edits are re-encrypted with version "1.0". The biometric switch
 * goes through handleBiometricToggle, which may start enrollment that onActivityResult later
 * reconciles. root is set in onViewCreated and onResume relies on it, so that order is required.
 */
package app.accounts

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import info.altezo.gac.mobile.App
import info.altezo.gac.mobile.BiometricAuthenticator
import info.altezo.gac.mobile.PasswordFragment
import info.altezo.gac.mobile.fragments.RootActivity
import info.altezo.gaservices.R

class SecuritySettingsFragment() : PreferenceFragmentCompat() {

	/**
	 * Assigned in onViewCreated and read in onResume; touching it before the view exists throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var root: RootActivity

	companion object {
		/**
		 * Converts dp with the system display metrics and truncates toward zero; at density 1.5,
		 * 5f gives 7.5 and so 7, and 10f gives 15.
		 */
		fun Float.dpToPx(): Int =
			TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				this,
				Resources.getSystem().displayMetrics
			).toInt()
	}

	/**
	 * Returns a comma-joined list of usable authenticator kinds, for example "Strong biometrics,
	 * Device credentials" when both checks succeed, or "Device credentials" alone; it is empty
	 * with no context, on API levels below R, or when neither check succeeds.
	 */
	private fun PreferenceFragmentCompat.describeBiometrics(): String {
		val ctx = context ?: return ""
		var text = ""
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val bm = BiometricManager.from(ctx)
			if (bm.canAuthenticate(
					BiometricManager.Authenticators.BIOMETRIC_STRONG
				) == BiometricManager.BIOMETRIC_SUCCESS)
				text += "Strong biometrics"
			if (bm.canAuthenticate(
					BiometricManager.Authenticators.DEVICE_CREDENTIAL
				) == BiometricManager.BIOMETRIC_SUCCESS)
				text += if (text.isNotEmpty())
					", Device credentials"
				else
					"Device credentials"
		}
		return text
	}

	/**
	 * Its Boolean is the change-listener verdict: true lets the switch take v, false keeps the old
	 * state. code is the current biometric state and v is the requested value; switching on is
	 * allowed only when code is BIOMETRIC_SUCCESS, and every other code shows a message or starts
	 * enrollment and refuses.
	 */
	private fun PreferenceFragmentCompat.handleBiometricToggle(
		code: Int,
		f: SecuritySettingsFragment,
		pp: Preference,
		v: Any?
	): Boolean {
		App.logInfo("GAC-PREF", "V = ${v == null} "+v)
		if (v != true) {
			// While biometrics work, turning the switch off needs a successful prompt first, so
			// the change is refused here.
			if (code == BiometricManager.BIOMETRIC_SUCCESS) {
				val activity = f.activity
				val bioAuth = object : BiometricAuthenticator(
					5,
					activity
				) {
					// Only SUCCESS unchecks the switch; any other result leaves it on.
					override fun onResult(result: Int) {
						// turn the switch back off
						if (result == SUCCESS) {
							(pp as? SwitchPreferenceCompat)?.isChecked = false
						}
					}
				}
				bioAuth.authenticate()
				return false
			} else
				return true
		} else {
			return if (code== BiometricManager.BIOMETRIC_SUCCESS) {
				App.logInfo("GAC-PREF", "App can authenticate using biometrics.")
				true
			} else {
				when (code) {
					BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
						App.logInfo("GAC-PREF", "Biometric features are currently unavailable.")
						App.getApp()?.showToast("Biometrics h/w not available", App.ToastType.ERROR)
						false
					}
					BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
						App.logInfo("GAC-PREF", "Enrolling to biometrics")
						// Enrollment may offer strong biometrics or a device credential; the
						// switch stays off here and onActivityResult sets it from the state after
						// enrollment.
						val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
							putExtra(
								Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
								BiometricManager.Authenticators.BIOMETRIC_STRONG
										or BiometricManager.Authenticators.DEVICE_CREDENTIAL
							)
						}
						// Request code 1 is the only case onActivityResult handles.
						f.startActivityForResult(enrollIntent, 1)
						false
					}
					BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
						App.logInfo(
							"GAC-PREF",
							"Biometric: security update is required"
						)
						App.getApp()?.showToast(
							"Security update is required\nto enable biometrics",
							App.ToastType.ERROR)
						false
					}
					BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
						App.logInfo("GAC-PREF", "No biometric features available on this device.")
						App.getApp()?.showToast(
							"Your phone doesn't support\nbiometrics",
							App.ToastType.ERROR)
						false
					}
					else -> {
						App.logInfo("GAC-PREF", "BIO CODE $code")
						App.getApp()?.showToast(
							"Biometrics unknown error code\n$code",
							App.ToastType.ERROR)
						false
					}
				}
			}
		}
	}


	/**
	 * Walks the view tree recursively: every ViewGroup, nested ones included, gets padding of 10dp
	 * start, top and bottom and 5dp end, and every TextView gets 13.5sp text; other views are left
	 * alone.
	 */
	private fun applyCompactStyle(view: View) {
		if (view is ViewGroup) {
			view.setPaddingRelative(10f.dpToPx(), 10f.dpToPx(),5f.dpToPx(), 10f.dpToPx())
			for (i in 0 until view.childCount)
				applyCompactStyle(view.getChildAt(i))
		} else if (view is TextView) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f) // slightly smaller
		}
	}

	/**
	 * Routes three keys to PasswordFragment with an input type picked here, and every other key to
	 * the default dialog handling.
	 */
	override fun onDisplayPreferenceDialog(p: Preference) {
		val mgr = fragmentManager ?: return
		val DIALOG_FRAGMENT_TAG =
			"android.support.v14.preference.PreferenceFragment.DIALOG"
		// The same tag is used for every show below, so a second tap while a dialog is open does
		// nothing.
		if (mgr.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
			// avoid duplicate instances
			return
		}
		// mask password unless unmasking is switched on
		when (p.key) {
			"backup_pwd" -> {
				val pref = findPreference<Preference>("backup_unmask_pwd") as? SwitchPreferenceCompat
				// masked is true only when the unmask switch exists and is unchecked; if the
				// switch is missing, null == false is false and the text is shown plainly.
				val masked = pref?.isChecked == false
				val dialogFragment = PasswordFragment.newInstance(p.key, if (masked) (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) else InputType.TYPE_CLASS_TEXT)
				dialogFragment.setTargetFragment(this, 0)
				dialogFragment.show(mgr, DIALOG_FRAGMENT_TAG)
				App.logInfo("GAC-PREF", "ONDISP  ${dialogFragment}")

				return
			}
			"app_pin" -> {
				val pref = findPreference<Preference>("unmask_app_pin") as? SwitchPreferenceCompat
				val masked = pref?.isChecked == false
				val dialogFragment = PasswordFragment.newInstance(p.key, if (masked) (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD) else (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_NORMAL))
				dialogFragment.setTargetFragment(this, 0)
				dialogFragment.show(mgr, DIALOG_FRAGMENT_TAG)
				App.logInfo("GAC-PREF", "ONDISP  ${dialogFragment}")
				return
			}
			"backup_file" -> {
				val dialogFragment =
					PasswordFragment.newInstance(p.key, 0)
				dialogFragment.setTargetFragment(this, 0)
				dialogFragment.show(mgr, DIALOG_FRAGMENT_TAG)
				App.logInfo("GAC-PREF", "ONDISP  ${dialogFragment}")
				return
			}

		}
		super.onDisplayPreferenceDialog(p)
	}

	/**
	 * Opens a nested screen as a new instance whose "rootKey" argument onCreatePreferences reads,
	 * replacing the content of this fragment's view; the back stack entry lets Back return to this
	 * screen.
	 */
	override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
		val fragment: PreferenceFragmentCompat = SecuritySettingsFragment()
		val args = Bundle()
		App.logInfo("GAC-PREF", "KEY ${preferenceScreen.key }")
		args.putString("rootKey", preferenceScreen.key)
		fragment.arguments = args
		parentFragmentManager
			.beginTransaction()
			.replace(
				requireView().id,           // This fragment's view; its id is set in onCreateView
				fragment
			)
			.addToBackStack(null)
			.commit()
	}

	/**
	 * For "backup_pwd" it reads the ciphertext from "backup_pwd_enc" and the format from
	 * "backup_pwd_enc_ver", and decrypts only when both are non-empty and the version is "1.0".
	 * The plain field changes only when decryption reports no error and yields a non-empty string;
	 * otherwise it keeps whatever it held.
	 */
	fun decryptPreference(pname: String) {
		val pDec = findPreference<Preference>(pname) as? EditTextPreference
		val pEnc = findPreference<Preference>("${pname}_enc") as? EditTextPreference
		val encrypted: String? = pEnc?.text
		val encryptedVer = findPreference<Preference>("${pname}_enc_ver") as? EditTextPreference
		var version = encryptedVer?.text
		if (!encrypted.isNullOrEmpty() && !version.isNullOrEmpty() && version=="1.0") {
			val result = App.ksCrypto.decrypt(encrypted)
			val decrypted = result.value as? String
			App.logInfo("GAC-PREF", "dec ${!decrypted.isNullOrEmpty()}")
			if (result.error==null && !decrypted.isNullOrEmpty()) {
				pDec?.text = decrypted
			}
		}
	}

	/**
	 * An explicit value wins over the stored text, since change listeners call this before the new
	 * value is saved. A null or empty input leaves both the "_enc" and "_enc_ver" preferences as
	 * they were, and they are written together only on a successful, non-empty encryption.
	 */
	fun encryptPreference(pname: String, value: String?) {
		val clear: String? =
			value ?: (findPreference<Preference>(pname) as? EditTextPreference)?.text
		val pEnc = findPreference<Preference>("${pname}_enc") as? EditTextPreference
		val encryptedVer = findPreference<Preference>("${pname}_enc_ver") as? EditTextPreference
		if (!clear.isNullOrEmpty()) {
			val result = App.ksCrypto.encrypt(clear)
			val encrypted = result.value as? String
			App.logInfo("GAC-PREF", "enc $encrypted")
			if (result.error==null && !encrypted.isNullOrEmpty()) {
				pEnc?.text = encrypted
				encryptedVer?.text = "1.0"
			}
		}
	}

	/**
	 * Arguments are present only for screens opened through onNavigateToScreen; the top-level
	 * screen uses the rootKey parameter instead.
	 */
	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		if (arguments!=null) {
			App.logInfo("GAC-PREF", "ROOT KEY ${requireArguments().getString("rootKey")}")
			for (k in requireArguments().keySet()) {
				val value = requireArguments().get(k)
				App.logInfo("GAC-PREF", "KEY $k =  $value")
			}
			setPreferencesFromResource(
				R.xml.preferences,
				requireArguments().getString("rootKey")
			)

		} else {

			setPreferencesFromResource(R.xml.preferences, rootKey)
			App.logInfo("GAC-PREF", "FIRST ROOT KEY $rootKey")
		}

		// Migration runs before decryption so the values read below are the migrated ones.
		App.getApp()?.migrateSettings(this)

		val pwdEnc = savedInstanceState?.getString("pwd_enc") ?: "NONE"
		val pinEnc = savedInstanceState?.getString("pin_enc") ?: "NONE"
		App.logInfo("GAC-PREF", "on cre $pwdEnc $pinEnc")

		// Decrypt before it's consumed by the UI (so it shows up). GUI listener will handle saving changes
		decryptPreference("backup_pwd")
		val textPref = findPreference<Preference>("backup_pwd") as? EditTextPreference
		val decrypted = textPref?.text
		if (!decrypted.isNullOrEmpty()) {
			// The summary shows one star per character, so "abc12" becomes "*****".
			textPref?.summary = "*".repeat(decrypted.length)
		}

		val fileBackupPref = findPreference<Preference>("backup_file") as? EditTextPreference
		val file = fileBackupPref?.text
		if (!file.isNullOrEmpty()) {
			fileBackupPref?.summary = fileBackupPref.text
		}

		decryptPreference("app_pin")
		val textPin = findPreference<Preference>("app_pin") as? EditTextPreference
		val decryptedPin = textPin?.text
		if (!decryptedPin.isNullOrEmpty()) {
			textPin?.summary = "*".repeat(decryptedPin.length)
		}

		val hostPref = findPreference<Preference>("ntp_host") as? EditTextPreference
		val host = hostPref?.text
		if (!host.isNullOrEmpty()) {
			hostPref?.summary = hostPref?.text
		}

		val periodPref = findPreference<Preference>("ntp_period") as? EditTextPreference
		val period = periodPref?.text
		if (!period.isNullOrEmpty()) {
			periodPref?.summary = periodPref?.text
		}
		periodPref?.onPreferenceChangeListener = PeriodChangeListener()
	}

	/**
	 * A non-null message from validateFileName rejects the edit and is shown both as the summary
	 * and as a toast; an accepted name becomes the summary.
	 */
	class FileBackupChangeListener: Preference.OnPreferenceChangeListener {
		override fun onPreferenceChange(p: Preference, v: Any?): Boolean {
			val v = v as? String
			val fileNameError = BackupFragment.validateFileName(v)
			if (fileNameError != null) {
				p?.summary = fileNameError
				App.getApp()?.showToast(fileNameError, App.ToastType.ERROR)
				return false
			} else {
				p?.summary = v
			}
			return true
		}
	}

	/**
	 * Input that is empty or not a whole number parses to 0 and so fails the 1 to 1440 check, as
	 * do "0" and "1441"; "90" is accepted and becomes the summary. The summary comes from the
	 * parsed number, so "090" is shown as "90".
	 */
	class PeriodChangeListener: Preference.OnPreferenceChangeListener {
		override fun onPreferenceChange(p: Preference, v: Any?): Boolean {
			val v = v as? String
			val period = v?.toLongOrNull() ?: 0L
			val timeError = if (period in 1L..1440L) null else "Valid range: 1-" + 1440
			if (timeError != null) {
				p?.summary = timeError
				App.getApp()?.showToast(timeError, App.ToastType.ERROR)
				return false
			} else
				p?.summary = period.toString()
			return true
		}
	}

	/**
	 * Validators are attached after the preferences exist, and the biometric switch state is
	 * brought in line with what the device can do.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// apply decoration
		listView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
		// validators
		findPreference<Preference>("backup_pwd")?.onPreferenceChangeListener =
			object : Preference.OnPreferenceChangeListener {
				override fun onPreferenceChange(
					p: Preference,
					v: Any?
				): Boolean {
					val value = v as? String
					val passwordError = BackupFragment.validatePassword(value)
					if (passwordError != null) {
						p?.summary = passwordError
						App.getApp()?.showToast(passwordError, App.ToastType.ERROR)
						return false
					} else {
						// Encryption happens before returning true, using the new value passed to
						// the listener rather than the not-yet-saved text.
						encryptPreference("backup_pwd", value)
						p?.summary = "*".repeat(value?.length ?: 0)
						return true
					}
				}
			}
		// require pin policy
		findPreference<Preference>("app_pin")?.onPreferenceChangeListener =
			object : Preference.OnPreferenceChangeListener {
				override fun onPreferenceChange(
					p: Preference,
					v: Any?
				): Boolean {
					val value = v as? String
					val passwordError = PasswordFragment.validatePin(value)
					if (passwordError != null) {
						p?.summary = passwordError
						App.getApp()?.showToast(passwordError, App.ToastType.ERROR)
						return false
					} else {
						encryptPreference("app_pin", value)
						p?.summary = "*".repeat(value?.length ?: 0)
						return true
					}
				}
			}
		// prohibit invalid characters
		findPreference<Preference>("backup_file")?.onPreferenceChangeListener =
			FileBackupChangeListener()
		// The current screen must contain a "use_bio" switch, otherwise !! throws.
		val biometricPref = findPreference<SwitchPreferenceCompat>("use_bio")!!
		val bioState = App.getBiometricState(context)
		// A switch left on from earlier is cleared when biometrics are no longer usable.
		if (bioState!=BiometricManager.BIOMETRIC_SUCCESS) {
			biometricPref.isChecked = false
		}
		// Below API level R the switch and its description are hidden instead of getting a
		// listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The state is read again on every change, so enrollment done meanwhile is picked up.
			biometricPref.setOnPreferenceChangeListener { pp, v ->
				handleBiometricToggle(
					App.getBiometricState(context),
					this,
					pp,
					v
				)
			}

			val bioDescriptionPref = findPreference<Preference>("bio_text") as? EditTextPreference
			bioDescriptionPref?.summary = describeBiometrics()
		} else {
			biometricPref.isVisible = false
			findPreference<Preference>("bio_text")?.isVisible = false
		}

	}

	/**
	 * The result code is logged but not used to decide anything; the switch follows a fresh
	 * biometric state check instead.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		App.logInfo("GAC-PREF", "BIO RESULT $requestCode $resultCode")
		when (requestCode) {
			// biometric enrollment
			1 -> {

				// update display with what actually happened
				val biometricPref = findPreference<SwitchPreferenceCompat>("use_bio")!!
					biometricPref.isChecked = App.getBiometricState(context)==BiometricManager.BIOMETRIC_SUCCESS
				if (biometricPref.isChecked) {
					App.logInfo("GAC-PREF", "Enrolled")
					App.getApp()?.showToast("You're enrolled to biometrics", App.ToastType.INFO_LONG)
					val bioDescriptionPref = findPreference<Preference>("bio_text") as? EditTextPreference
					bioDescriptionPref?.summary = describeBiometrics()
				}
				else {
					App.logInfo("GAC-PREF", "Enroll cancelled")
					App.getApp()?.showToast("Enrollment to biometrics cancelled", App.ToastType.ERROR)
				}
			}

		}
	}

	/**
	 * Toolbar items that belong to other screens are disabled and lose their icons while this
	 * screen is shown, and the navigation icon is hidden through the activity's model.
	 */
	override fun onResume() {
		super.onResume()
		// disable delete, show and copy menu items
		val toolbar : Toolbar = root.binding.toolbar
		val delete = toolbar.menu.findItem(R.id.delete)
		if (delete != null) {
			delete.isEnabled = false
			delete.icon = null
		}
		val view = toolbar.menu.findItem(R.id.show)
		if (view != null) {
			view.isEnabled = false
			view.icon = null
		}
		val copy = toolbar.menu.findItem(R.id.copy)
		if (copy != null) {
			copy.isEnabled = false
			copy.icon = null
		}
		root.model.navIconVisible.setValue(false)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		App.logInfo("GAC-PREF", "keys: ${outState.keySet()}")
		super.onSaveInstanceState(outState)
	}

	/**
	 * Setting root here before onResume reads it is part of the required call order.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		root = activity as RootActivity
		// A pager page has no container id; a nested screen goes into this view
		view.id = View.generateViewId()
	}

	/**
	 * Every row is bound through the compact adapter below instead of the default one.
	 */
	override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {

		return CompactPreferenceGroupAdapter(preferenceScreen)

	}


	private inner class CompactPreferenceGroupAdapter(preferenceScreen: PreferenceScreen) : PreferenceGroupAdapter(preferenceScreen) {

		/**
		 * Style is applied after the default binding so it overrides it, and it is reapplied on
		 * every bind because holders are recycled; category rows keep the default look.
		 */
		@SuppressLint("RestrictedApi")
		override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {

			super.onBindViewHolder(holder, position)

			val preference = getItem(position)
			if (preference is PreferenceCategory) {
				// leave categories at default size
			} else
				applyCompactStyle(holder.itemView)

		}

	}
}
