/*
 * Callback a row uses to ask for its own drag to begin.
 */
package site.icons

import androidx.recyclerview.widget.RecyclerView

/**
 * Starts a drag of the given row.
 */
interface DragStartListener {
    fun startDrag(viewHolder: RecyclerView.ViewHolder)
}
