package info.altezo.gac.mobile.fragments

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The account list's vertical layout; rowHeight is the height of one row in pixels.
 */
class LayoutManager(context: Context, val rowHeight: Int) : LinearLayoutManager(context)
