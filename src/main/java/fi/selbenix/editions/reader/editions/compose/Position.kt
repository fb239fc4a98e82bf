package fi.selbenix.editions.reader.editions.compose

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.UUID

/**
 * The reader's current place: the content id of a page (or of an ad spread) in the model.
 */
@Parcelize
internal data class Position(val modelItemId: UUID) : Parcelable
