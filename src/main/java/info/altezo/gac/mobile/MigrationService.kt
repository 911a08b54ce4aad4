/*
 * A bound service whose binder gives clients no service instance, since getService always returns
 * null.
 */
package info.altezo.gac.mobile

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class MigrationService : Service() {
    override fun onBind(intent: Intent): IBinder {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        // no service instance is handed out to clients
        fun getService(): MigrationService? {
            return null
        }
    }

}
