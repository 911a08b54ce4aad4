/*
 * Imports one-time-password accounts from a migration link whose data parameter carries a Base64
 * protobuf payload. importFromUrl validates the link, decodes and parses it, then passes one
 * AccountModel per entry to saveAcct. It returns null on success and a short message otherwise.
 */
package info.altezo.gac.mobile

import android.net.Uri
import android.util.Base64
import app.accounts.AddAccountFragment

// class to parse otpauth-migration://offline?data=[base64 payload]
// builds an AccountModel from each payload entry and saves it
class OtpMigrationParser(private val url: String, private val saveAcct: (AccountModel) -> Unit) {
    companion object {
        private const val PARAM_DATA = "data"
        private const val TAG = "GACW-GP"
        private const val SCHEME = "otpauth-migration" // fixed
        private const val HOST = "offline"

        fun getHost(): String {
            return HOST
        }

        fun getScheme(): String {
            return SCHEME
        }

        /**
         * Lives in the companion object, so it marks an import in progress for every parser
         * instance at once.
         */
        private var busy: Boolean = false
        fun isBusy(): Boolean {
            return busy
        }

        fun setBusy(h: Boolean) {
            busy = h
        }

        @Synchronized
        fun setLocked(h: Boolean) {
            setBusy(h)
        }

        @Synchronized
        fun tryLock(): Boolean {
            return isBusy()
        }

        fun isMigrationUrl(url: String?): Boolean {
            if (url ==null) return false
            // Both the scheme and the host must match exactly; a null url is rejected before
            // parsing.
            val uri = Uri.parse(url)
            return uri.scheme == getScheme() && uri.host == getHost()
        }
    }

    fun importFromUrl(): String? { // null if ok, str msg if error
        App.AppUtil.logInfo(TAG, "GP url ${url}")
        // Every early return below clears the flag before leaving; a new exit path must do the
        // same, or all later imports report busy.
        if (tryLock() ) return "busy"
        setLocked(true)
            val uri = Uri.parse(url)
            if(uri.scheme != getScheme()) {
                setLocked(false)
                return "Invalid scheme"
            }
            App.AppUtil.logInfo(TAG, "GP scheme ${uri.scheme}")
            if(uri.host != getHost()) {
                setLocked(false)
                return "Invalid host"
            }
            App.AppUtil.logInfo(TAG, "GP host ${uri.host}")
            val data = uri.getQueryParameters(PARAM_DATA)
            if(data.size <=0) {
                setLocked(false)
                return "Empty list"
            }
            // When data appears several times, only its first value is decoded.
            App.AppUtil.logInfo(TAG, "GP host ${data[0]}")
            val payload = try { Base64.decode(data[0], Base64.DEFAULT) }
            catch(e: Exception) {
                setLocked(false)
                App.AppUtil.logInfo(TAG, "GP 64 ${e.message}")
                return "Not Base64 encoded"
            }
            // Any protobuf parse exception becomes null and so the corrupted-input message.
            val parsed = try { proto.MigrationPayload.newBuilder().mergeFrom(payload) } catch (e: Exception) { null }
            if(parsed == null) { // corrupted
                setLocked(false)
                return "Corrupted input"
            }
            val list = parsed.getOtpParametersList()
            if(list == null || list.size <=0) {
                setLocked(false)
                return "Empty input received"
            }
            App.AppUtil.logInfo(TAG,"LSIZE ${list.size}")
            for(index in 0 until list.size) {
                val accountData = AccountModel(false, "", "", AccountModel.NO_ORDER)
                val a = list.get(index)
                // account name is name@issuer, or the issuer alone when there is no name
                var aname = AddAccountFragment.sanitizeAccount(a.name)
                // For example, name user with issuer Example gives user@Example, while an empty
                // name or _NO_NAME_ leaves the issuer alone; the result is sanitized again below.
                aname = if (aname != null && !aname.isEmpty() && aname != "_NO_NAME_")
                    "$aname@${a.issuer}"
                else
                    a.issuer
                accountData.account = AddAccountFragment.sanitizeAccount(aname)
                App.AppUtil.logInfo(TAG, "ANAME ${accountData.account}")
                // The raw secret bytes from the payload are stored as Base32 text.
                accountData.code = Base32.encode(a.secret.toByteArray())
                // Any algorithm other than SHA256 or SHA512, including unspecified ones, falls
                // back to HmacSHA1.
                accountData.algo = when(a.algorithm) {
                    proto.MigrationPayload.Algorithm.ALGORITHM_SHA256 -> "HmacSHA256"
                    proto.MigrationPayload.Algorithm.ALGORITHM_SHA512 -> "HmacSHA512"
                    else -> "HmacSHA1"
                }
                // Only the eight-digit value gives 8; every other value gives 6.
                accountData.len = when(a.digits) {
                    proto.MigrationPayload.DigitCount.DIGIT_COUNT_EIGHT -> 8
                    else -> 6
                }
                // Each account is saved as soon as it is built, so entries handled before an
                // exception stay saved.
                saveAcct(accountData)
            }
            setLocked(false)
        return null
    }

}
