/*
 * Checks TarIndex against tar archives built by IssueArchiveBuilder, both plain and encrypted with
 * a fixed key and IV. Every check reads entries back through the index, either as bytes or as
 * streams from an IssueFileSource. One check sends that source through a Parcel first. Another
 * extracts an archive, built directly with commons-compress, to the file system.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcel
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.stub.IssueArchiveBuilder
import java.io.File
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TarIndexTest {
    /**
     * Each test writes its archive into this folder under the Robolectric app's files directory.
     */
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "tar")

    /**
     * Writes the builder's archive to issue.tar, creating the folder first, and returns that file
     * for TarIndex.create.
     */
    private fun archive(builder: IssueArchiveBuilder): File =
        File(dir, "issue.tar").apply { dir.mkdirs(); writeBytes(builder.archive()) }

    private fun assertReadsEveryEntry(index: TarIndex) {
        // Two directories and four files a page: directories get no entry but move the offsets.
        assertEquals(12, index.entries.size)
        // Page files are numbered from 0 while their text counts from 1, so pages/2.txt holds the
        // third page.
        assertEquals("Page 3\n", String(index.entryBytes(index.entries.getValue("pages/2.txt"))!!))
        val thumbnail = index.entryBytes(index.entries.getValue("thumbs/2.png"))!!
        // Bytes 1 to 3 of a PNG signature spell "PNG", so this shows the thumbnail bytes start at
        // the entry's own offset.
        assertEquals("PNG", String(thumbnail, 1, 3))
        // The byte count must match the entry's recorded size, so nothing from the next entry is
        // read along with it.
        assertEquals(index.entries.getValue("thumbs/2.png").size, thumbnail.size.toLong())
    }

    @Test
    fun indexesPlainArchive() {
        // With null key and IV the index reads the archive as plain tar.
        assertReadsEveryEntry(TarIndex.create(archive(IssueArchiveBuilder("g", "t")), null, null))
    }

    @Test
    fun indexesEncryptedArchiveAndReadsEachEntryWithItsOwnIv() {
        val file = archive(IssueArchiveBuilder("g", "t").encrypt(KEY, IV))
        // The index gets the same key and IV strings that the builder encrypted with.
        val index = TarIndex.create(file, KEY, IV)
        assertReadsEveryEntry(index)

        // Read back after a trip through a Parcel, as the reader screen gets it.
        val parcel = Parcel.obtain()
        IssueFileSource(dir, index).writeToParcel(parcel, 0)
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0)
        val source = IssueFileSource.CREATOR.createFromParcel(parcel)
        assertEquals("Page 1\n", source.fileStream("pages/0.txt")!!.readBytes().toString(Charsets.UTF_8))
        // The default builder archive has three pages, so thumbnail 9 is not in the index.
        assertFalse(source.fileExists("thumbs/9.png"))

        // Without its key the archive reads as garbage.
        assertThrows(IOException::class.java) { TarIndex.create(file, null, null) }
    }

    @Test
    fun extractsFilesInFoldersThatHaveNoEntryOfTheirOwn() {
        // The archive holds one file entry under pages/ and no directory entry for pages itself.
        val file = File(dir, "plain.tar").apply { dir.mkdirs() }
        TarArchiveOutputStream(file.outputStream()).use { tar ->
            val data = "Page 1\n".toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("pages/0.txt").apply { size = data.size.toLong() })
            tar.write(data)
            tar.closeArchiveEntry()
        }
        val target = File(dir, "extracted")

        // extract must create the pages folder on its own, since the archive never names it.
        TarIndex.create(file, null, null).extract(target)

        assertEquals("Page 1\n", File(target, "pages/0.txt").readText())
    }

    companion object {
        /**
         * The same pair is used both to build and to read the encrypted archive.
         */
        const val KEY = "000102030405060708090a0b0c0d0e0f"
        const val IV = "f0e0d0c0b0a090807060504030201000"
    }
}
