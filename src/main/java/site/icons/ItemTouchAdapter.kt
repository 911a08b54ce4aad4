/*
 * Contract for reordering the list's data as a dragged row passes over another row.
 */
package site.icons

import androidx.recyclerview.widget.RecyclerView

/**
 * Moves the item of one view holder to the position of another while it is dragged.
 */
interface ItemTouchAdapter {
    fun onItemMove(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean
}
