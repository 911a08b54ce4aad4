/*
 * Tab callback for RootActivity notifications; BaseTabFragment's default ignores them.
 */
package app.accounts

import info.altezo.gac.mobile.fragments.RootActivity

interface TabEventListener {
    fun onEvent(
        type: RootActivity.NotificationType,
        obj: Any?
    )
}
