/*
 * Groups one page's thumbnail, mdf, bitmap-store and text-store paths with the issue file source
 * they are resolved against. It opens each of those files as a stream through that source and
 * makes the whole group Parcelable.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.IssueFileSource
import java.io.InputStream

data class EditionPageFilePaths(
    val fileSource: IssueFileSource,
    val thumbnailPath: String,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String) : Parcelable {

    fun bitmapStoreStream(): InputStream? = fileSource.fileStream(bitmapStorePath)

    fun mdfStream(): InputStream? = fileSource.fileStream(mdfPath)

    fun textStoreStream(): InputStream? = fileSource.fileStream(textStorePath)

    fun thumbnailStream(): InputStream? = fileSource.fileStream(thumbnailPath)

    override fun describeContents() = 0

    override fun writeToParcel(destination: Parcel, flags: Int) {
        // The file source is written first and the paths follow in a fixed order. createFromParcel
        // reads them back in exactly this order, so the two must be changed together.
        fileSource.writeToParcel(destination, flags)
        destination.writeString(thumbnailPath)
        destination.writeString(mdfPath)
        destination.writeString(bitmapStorePath)
        destination.writeString(textStorePath)
    }

    companion object CREATOR : Parcelable.Creator<EditionPageFilePaths> {
        /**
         * The source is rebuilt through IssueFileSource.CREATOR, then the four strings in write
         * order. A null string in the parcel throws at !! rather than producing an empty path.
         */
        override fun createFromParcel(parcel: Parcel) : EditionPageFilePaths =
            EditionPageFilePaths(
                fileSource = IssueFileSource.CREATOR.createFromParcel(parcel),
                thumbnailPath = parcel.readString()!!,
                mdfPath = parcel.readString()!!,
                bitmapStorePath = parcel.readString()!!,
                textStorePath = parcel.readString()!!)

        override fun newArray(size: Int): Array<EditionPageFilePaths?> {
            return arrayOfNulls(size)
        }
    }
}
