/*
 * An ItemTouchHelper callback that lets the user reorder RecyclerView items by long-press drag.
 * getMovementFlags limits the drag directions by layout type. onMove accepts a drop only between
 * items of the same view type and asks the adapter to move them. onSelectedChanged and clearView
 * tell ItemTouchViewHolder items when a drag starts and when it ends.
 */
package info.altezo.gac.mobile

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import site.icons.ItemTouchAdapter
import site.icons.ItemTouchViewHolder

class SwipeCallback(private val adapter: ItemTouchAdapter)
    : ItemTouchHelper.Callback() {

    companion object {
        private const val TAG = "GAC-SIMPLE"
        private const val defaultAlpha = 1.0f
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    /**
     * Grids allow all four drag directions, since a cell can move across columns; other layouts
     * allow only UP and DOWN. Swipe flags are 0, so no swipe direction is enabled.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags: Int
        if (recyclerView.layoutManager is GridLayoutManager)
            dragFlags=ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        else
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN

        val swipeFlags = 0
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val sourceType = source.itemViewType
        val targetType = target.itemViewType
        App.logInfo( TAG, "onMove $sourceType $targetType")

        // Dropping a holder onto one of another view type returns false, so the item stays where
        // it is and the adapter is not called. Returning true tells ItemTouchHelper that the move
        // was applied.
        if (source.itemViewType!=target.itemViewType ) return false
        adapter.onItemMove(source, target)
        return  true
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                             viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                             actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState === ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            val alpha =
                defaultAlpha - abs(dX) / viewHolder.itemView.width
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        } else {
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Resets any alpha lowered by the swipe drawing, then lets the holder return to its idle
        // look.
        viewHolder.itemView.alpha =
            defaultAlpha
        if (viewHolder is ItemTouchViewHolder) {
            // Tell the view holder it's time to restore the idle state
            viewHolder.onItemClear(adapter)
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        App.logInfo(TAG, "selchanged $actionState ${viewHolder is ItemTouchViewHolder}")
        // The idle state comes at the end of a gesture, when clearView does the holder's cleanup.
        // So onItemSelected is called only when a drag or swipe starts.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemTouchViewHolder) {
                // Tell the view holder it has been selected
                viewHolder.onItemSelected()
            }

        }
        super.onSelectedChanged(viewHolder, actionState)
    }
}
