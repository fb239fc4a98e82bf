package fi.selbenix.maggio.library.news.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A photo of a news article's gallery: the local name of its image file among the article's files,
 * and its caption.
 */
@Parcelize
data class NewsPhoto(val localName: String, val caption: String?) : Parcelable
