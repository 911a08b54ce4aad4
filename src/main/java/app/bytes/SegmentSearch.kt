package app.bytes

import okio.SegmentedByteString

/**
 * Searches the sorted `IntArray` between `fromIndex` and `toIndex` for the `value`. Returns its
 * index, or `-(insertion point) - 1` if it isn't in the array.
 */
public fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
    var from: Int = fromIndex
    var to: Int = toIndex - 1
    loop@ while (from <= to) {
        // `ushr` keeps the midpoint correct even when from + to overflows Int.
        val mid: Int = (from + to).ushr(1)
        val midVal = this[mid]
        when {
            midVal < value -> from = mid + 1
            midVal > value -> to = mid - 1
            else -> return mid
        }
    }
    return -(from + 1)
}

/** Returns the index of the segment containing the byte at `pos` in the [SegmentedByteString]  */
fun SegmentedByteString.segment(pos: Int): Int {
    // Searches pos + 1 among the first segments.size directory entries. On a miss, inv() turns
    // -(insertion point) - 1 back into the insertion point, which is the segment index.
    val segmentIndex: Int = directory.binarySearch(pos + 1, 0, segments.size)
    return segmentIndex.takeIf { it >= 0 } ?: segmentIndex.inv()
}
