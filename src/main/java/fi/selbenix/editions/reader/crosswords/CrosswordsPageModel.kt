package fi.selbenix.editions.reader.crosswords

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The crosswords of a page, read with Gson from the page's JSON ("crosswords": a list of
 * crosswords in page coordinates).
 */
@Parcelize
data class CrosswordsPageModel(val crosswords: List<CrosswordsModel>) : Parcelable
