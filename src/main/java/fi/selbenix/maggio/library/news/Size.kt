/*
 * Holds a width and height read from the JSON keys w and h; it is parcelable and converts to
 * IntSize.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.IntSize
import kotlinx.parcelize.Parcelize

@Parcelize
data class Size(
    @SerializedName("w") val width: Int,
    @SerializedName("h") val height: Int,
): Parcelable {
    fun toIntSize() = IntSize(width, height)
}
