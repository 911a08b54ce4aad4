/*
 * Keeps one process-wide Dropbox session in a companion object and uses it to check, upload and
 * download files. startAuth must run first: it stores the hosting fragment and token and builds
 * the request config, and starts authorization only when no token is given. ensureClient builds
 * the client on first use and returns null until both the config and the token exist. Each file
 * operation runs its network call on the IO dispatcher inside the activity's lifecycle scope and
 * posts the result to the UI thread; with no fragment or activity nothing is launched and no
 * callback fires.
 */
package app.dropbox

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dropbox.core.DbxException
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.WriteMode
import info.altezo.gaservices.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DropboxManager {
    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * Supplies the lifecycle scope and UI thread for every operation, so startAuth must set it
         * before any of them is called.
         */
        var fragment: Fragment? = null
        var dbxClient: DbxClientV2? = null
        var dbxConfig: DbxRequestConfig? = null

        /**
         * Passed to the client constructor as its credential; a null value here is what makes
         * startAuth begin authorization, and its setter shares the lock with ensureClient.
         */
        var accountId: String? = null
            @Synchronized set

        // Creates the client lazily once both the config and the token are known.
        @Synchronized
        fun ensureClient(): DbxClientV2? {
            if (dbxClient == null) {
                if(dbxConfig == null || accountId == null) return null
                // The client is cached from here on, and startAuth never clears it, so later
                // changes to the token or config do not reach an existing client.
                dbxClient = DbxClientV2(dbxConfig!!, accountId!!)
            }
            return dbxClient
        }

        fun startAuth(accountId: String?, fragment: Fragment, requestCode: Int) {
            this.fragment = fragment
            this.accountId = accountId
            dbxConfig = DbxRequestConfig
                .newBuilder("2fahub")
                .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build()
            // Authorization is only started when no token is stored yet.
            if(this.accountId == null) {
                DropboxAuth.authorize(fragment, fragment.getString(R.string.dbx_key), dbxConfig, listOf(
                    "account_info.read",
                    "files.content.write",
                    "files.content.read",
                ),  requestCode)
            }
        }

        fun checkFile(file: String, callback: (Boolean) -> Unit) {
            fragment?.activity?.lifecycleScope?.launch {
                try {
                    val isPresent = withContext(Dispatchers.IO) {
                        try {
                            // Any exception, including a missing file, becomes false, as does a
                            // null client, so a network failure cannot be told apart from absence;
                            // a name like "backup.json" is looked up as "/backup.json" in the
                            // root.
                            val metadata = ensureClient()?.files()?.getMetadata("/$file")
                            metadata != null
                        } catch (ex: Exception) {
                            false
                        }
                    }
                    fragment?.activity?.runOnUiThread { callback(isPresent) }
                } catch (ex: Exception) {
                    // Failures are ignored; the callback is not invoked.
                }
            }
        }

        fun upload(content: String?, file: String, callback: (errorMessage: String?) -> Unit) {
            // Null and empty content are both rejected before launching, so this callback runs on
            // the caller's thread.
            if(content.isNullOrEmpty()) {
                callback("Account list is empty")
                return
            }
            fragment?.activity?.lifecycleScope?.launch {
                try {
                    val errorMsg = withContext(Dispatchers.IO) {
                        var errorMsg: String? = null
                        ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)).use { inputStream ->
                            try {
                                // A null result can only come from a null client through the safe
                                // calls; OVERWRITE replaces any file already at the path.
                                val downloadResult = ensureClient()
                                    ?.files()
                                    ?.uploadBuilder("/$file")
                                    ?.withMode(WriteMode.OVERWRITE)
                                    ?.uploadAndFinish(inputStream)
                                if (downloadResult == null) {
                                    errorMsg = "Unknown error"
                                }
                            } catch (ex: DbxException) {
                                errorMsg = ex.message
                            } catch (ex: IOException) {
                                errorMsg = ex.message
                            }
                        }
                        errorMsg
                    }
                    fragment?.activity?.runOnUiThread {
                        callback(errorMsg)
                    }
                } catch (ex: Exception) {
                    // This callback is invoked directly in the coroutine instead of through
                    // runOnUiThread.
                    callback("Backup failed: ${ex.message}")
                }
            }
        }

        fun download(file: String, callback: (Pair<String?, String?>) -> Unit) {
            fragment?.activity?.lifecycleScope?.launch {
                try {
                    val pair: Pair<String?, String?> = withContext(Dispatchers.IO) {
                        var errorMsg: String? = null
                        var accountList: String? = null
                        ByteArrayOutputStream().use { outputStream ->
                            try {
                                val downloadResult = ensureClient()?.files()?.download("/$file")
                                    ?.download(outputStream)
                                if (downloadResult == null) {
                                    errorMsg = "Unknown error"
                                }
                                // Runs even when the result is null, so a missing client yields an
                                // error together with an empty string; the bytes are decoded with
                                // the platform default charset.
                                accountList = outputStream.toString()
                            } catch (ex: DbxException) {
                                errorMsg = ex.message
                            } catch (ex: IOException) {
                                errorMsg = ex.message
                            }
                        }
                        // The first element is the error message and the second is the content; a
                        // null error means the download succeeded.
                        return@withContext Pair(errorMsg, accountList)
                    }
                    fragment?.activity?.runOnUiThread {
                        callback(pair)
                    }
                } catch (ex: Exception) {
                    callback(Pair("Restore failed: ${ex.message}", null))
                }
            }
        }
    }
}
