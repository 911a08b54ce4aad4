package app.util

import android.os.Bundle

object BundleHelper {
    /**
     * Copies every entry of extras into bundle. A null extras leaves bundle as it is.
     */
    fun putArgs(bundle: Bundle, extras: Bundle?) {
        if (extras != null)
            bundle.putAll(extras)
    }
}
