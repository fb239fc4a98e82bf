package fi.selbenix.editions.reader.rendering

import android.graphics.Bitmap

/**
 * A width x height image cut into divider x divider tiles, stored row by row; the last column and
 * row take the remainder of the division.
 */
class TiledBitmap(val bitmaps: List<Bitmap>, val width: Int, val height: Int, val divider: Int)
