/*
 * Callback object that forwards each (Boolean, Bundle?) call to handleResult, whose body is empty.
 */
package app.accounts

import android.os.Bundle

object BundleResultHandler : ((Boolean, Bundle?) -> Unit)  {
    override fun invoke(handled: Boolean, bundle: Bundle?) {
        handleResult(handled, bundle)
    }

    fun handleResult(handled: Boolean, bundle: Bundle?) {
    }

}
