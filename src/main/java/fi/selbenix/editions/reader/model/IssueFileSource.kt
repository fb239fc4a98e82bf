/*
 * Resolves issue content paths either through a TarIndex, when one is given, or against files
 * under issueContentsDir, and can be passed between components as a Parcelable. The parcel holds
 * the directory as a Serializable, then an int flag, then the TarIndex only when the flag is
 * nonzero, and CREATOR reads them back in that order.
 */
package fi.selbenix.editions.reader.model

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.editions.reader.loading.TarIndex
import kotlinx.parcelize.parcelableCreator

import java.io.File
import java.io.InputStream

class IssueFileSource(val issueContentsDir: File, private val tarIndex: TarIndex? = null) : Parcelable {

    fun fileExists(filePath: String): Boolean {
        if (tarIndex != null) {
            // With an index present, only the index entries are consulted and issueContentsDir is
            // never checked.
            return tarIndex.entries[filePath] != null
        } else {
            return issueContentsDir.resolve(filePath).exists()
        }
    }

    fun fileStream(filePath: String): InputStream? {
        if (tarIndex != null) {
            // A path absent from the index yields null, whereas the directory branch below opens
            // the file without first checking that it exists.
            val entry = tarIndex.entries[filePath] ?: return null
            return tarIndex.entryStream(entry)
        } else {
            return issueContentsDir.resolve(filePath).inputStream()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(issueContentsDir)
        if (tarIndex == null) {
            // Flag 0 marks a missing index, and createFromParcel maps 0 back to null and any other
            // value to a TarIndex read from the rest of the parcel.
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            tarIndex.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IssueFileSource> = object : Parcelable.Creator<IssueFileSource> {
            override fun createFromParcel(p: Parcel): IssueFileSource {
                return IssueFileSource(
                    p.readSerializable() as File,
                    when (p.readInt()) {
                        0 -> null
                        else -> parcelableCreator<TarIndex>().createFromParcel(p)
                    },
                )
            }

            override fun newArray(size: Int): Array<IssueFileSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
