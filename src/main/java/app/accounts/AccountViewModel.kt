/*
 * Keeps screen state in lazily created LiveData fields, each with a default: false flags, null
 * help key and icon, zero count and timestamp, an empty Bundle and account list, and two five-slot
 * all-false arrays. Writers can use setIfChanged so observers hear only real changes.
 */
package app.accounts

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import info.altezo.gac.mobile.AccountModel

class AccountViewModel : ViewModel() {
    companion object {
        /**
         * Sets [newValue] on [data] only when it differs from the current value.
         */
        fun <T> setIfChanged(data: MutableLiveData<T>, newValue: T) {
            // This uses equals, so for BooleanArray fields it compares references: a new array
            // with identical contents still triggers an update.
            if (newValue != data.value) {
                data.value = newValue
            }
        }
    }

    val scannerActive: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }

    val helpKey: MutableLiveData<String?> by lazy { MutableLiveData(null) }

    val navIconVisible: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }

    val extras: MutableLiveData<Bundle> by lazy { MutableLiveData(Bundle()) }

    val watchIcon: MutableLiveData<Int?> by lazy { MutableLiveData(null) }

    val selectedCount: MutableLiveData<Int> by lazy { MutableLiveData(0) }

    val checkedFlags: MutableLiveData<BooleanArray> by lazy {
        MutableLiveData(BooleanArray(5) { false })
    }

    val selectedFlags: MutableLiveData<BooleanArray> by lazy {
        MutableLiveData(BooleanArray(5) { false })
    }

    val lastPing: MutableLiveData<Long> by lazy { MutableLiveData(0L) }

    val accounts: MutableLiveData<ArrayList<AccountModel>?> by lazy { MutableLiveData(ArrayList(0)) }
}
