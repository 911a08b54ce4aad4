/*
 * Holds one account entry: a name, a plain code with an optional encrypted copy (ecode), an HMAC
 * algorithm name, a length, a step, a domain and a display order. Both constructors end in assign,
 * which sets every plain field and clears bitmap but leaves ecode alone. encodeCode builds ecode
 * from code through App.AppUtil.ksCrypto, and decodeCode reverses it; each does so only when the
 * keystore reports a key. compareTo sorts by order and falls back to the account name only when
 * neither entry has an order.
 */
package info.altezo.gac.mobile

import android.graphics.Bitmap
import info.altezo.gac.mobile.keystore.Enc

class AccountModel(clicked: Boolean, account: String, code: String, order: Int, algo: String = DEF_ALGO, len: Int = DEF_LEN, step: Int = DEF_STEP, domain: String = "") : Comparable<AccountModel> {

    /**
     * Passes NO_ORDER, so an entry built here sorts after every entry with a smaller explicit
     * order.
     */
    constructor(clicked: Boolean, account: String, code: String, algo: String = DEF_ALGO, len: Int = DEF_LEN, step: Int = DEF_STEP, domain: String = "") : this(clicked, account, code, NO_ORDER, algo, len, step, domain)

    var isClicked : Boolean = false
    var account = ""
    var code = ""
    var order = NO_ORDER
    var algo = DEF_ALGO
    var len = DEF_LEN
    var step = DEF_STEP
    var domain = ""
    var bitmap : Bitmap? = null
    var ecode: Enc? = null

    init {
        assign(clicked, account, code, order, algo, len, step, domain)
    }

    companion object AccountDefaults {
        const val STEP_MIN = 30
        const val STEP_MAX = 120
        /**
         * Marks an entry with no explicit position. Because it is large, an entry with order 3
         * compares below a NO_ORDER entry.
         */
        const val NO_ORDER = 1000000
        const val DEF_STEP = 30
        const val DEF_LEN = 6
        const val DEF_ALGO = "HmacSHA1"

        const val TAG = "GAC-AM"

        /**
         * Null or out-of-range steps become DEF_STEP. For example, 15 gives 30, 90 stays 90 and
         * 121 gives 30.
         */
        fun sanitizeStep(step: Int?): Int {
            if (step != null) {
                if (step < STEP_MIN || step > STEP_MAX)
                    return DEF_STEP
                else
                    return step
            } else return DEF_STEP
        }

        /**
         * Unknown names map to 0, the same index as HmacSHA1. A round trip through indexToAlgo
         * therefore turns any unlisted algorithm into HmacSHA1.
         */
        fun algoToIndex(algo: String) : Int {
            return when (algo) {
                "HmacSHA1" -> 0
                "HmacSHA256" -> 1
                "HmacSHA512" -> 2
                else -> 0
            }
        }

        fun indexToAlgo(index: Int) : String {
            return when (index) {
                0 -> "HmacSHA1"
                1 -> "HmacSHA256"
                2 -> "HmacSHA512"
                else -> "HmacSHA1"
            }
        }
    }

    /**
     * When only one side is NO_ORDER, orders are still compared numerically. Two entries with the
     * same explicit order compare equal whatever their names.
     */
    override fun compareTo(m: AccountModel): Int {
        return if ((m.order == NO_ORDER) && (order == NO_ORDER)) this.account.compareTo(m.account)
        else order.compareTo(m.order)
    }

    override fun toString(): String {
        return account
    }

     /**
      * Replaces code only if a key exists, ecode has non-empty data tagged version "1.0", and
      * decryption returns a String with no error. In every other case code keeps its current
      * value.
      */
     fun decodeCode() {
         val crypto = App.AppUtil.ksCrypto
         if (crypto.hasKey() != null) {
             if ((!ecode?.data.isNullOrEmpty()) && ecode?.version == "1.0") {
                 val res = crypto.decrypt(ecode!!.data)
                 val cval = if (res.value is String) res.value as String else null
                 if ((res.error == null) && (cval != null)) {
                     App.AppUtil.logInfo(TAG,"CODE decoded, ECODE: ${ecode!!.data}")
                     code = cval
                 }
             }
         }
     }

    /**
     * Clears ecode first, so a missing key, an error or an empty result leaves ecode null rather
     * than an older encrypted value.
     */
    fun encodeCode() {
        val crypto = App.AppUtil.ksCrypto
        ecode = null
        if (crypto.hasKey() != null) {
            val res = crypto.encrypt(code)
            val cval = if (res.value is String) res.value as String else null
            if ((res.error == null) && !cval.isNullOrEmpty()) {
                App.AppUtil.logInfo(TAG,"ECODE: ${cval.toString()}")
                ecode = Enc("1.0", cval)
            }
        }
    }

    fun assign(clicked: Boolean, account: String, code: String, order: Int, algo: String, len: Int, step: Int, domain: String) {
        this.isClicked = clicked
        this.account = account
        this.code = code
        this.order = order
        this.algo = algo
        this.len = len
        this.step = step
        this.domain = domain
        this.bitmap = null
        // Note that ecode is not set, only code
    }
}
