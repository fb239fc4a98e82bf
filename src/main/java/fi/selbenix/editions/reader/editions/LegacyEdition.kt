package fi.selbenix.editions.reader.editions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The issue as the reader shows it: its identity, pages in reading order (ads left out) and the
 * articles of its table of contents.
 */
@Parcelize
data class LegacyEdition(
    val id: String,
    val title: String,
    val productName: String,
    val productTag: String?,
    val adSlotName: String?,
    val maxZoomFactor: Float,
    val pages: List<Page>,
    val articles: List<LegacyArticle>,
) : Parcelable
