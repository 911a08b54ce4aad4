/*
 * Hooks a row implements to change its look during a drag.
 */
package site.icons

/**
 * A row that is told when a drag picks it up and when it is released.
 */
interface ItemTouchViewHolder {
    fun onItemSelected()
    fun onItemClear(ad: ItemTouchAdapter)
}
