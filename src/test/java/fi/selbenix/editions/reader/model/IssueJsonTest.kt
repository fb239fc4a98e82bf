/*
 * Parses issue JSON from IssueArchiveBuilder into an Issue and checks how spreads, pages,
 * orientations and articles link to each other. It also checks that jsonRepresentation round-trips
 * both the data and the isMandatoryPagesProcessed flag. A second test removes one required field
 * and expects JSONParsingException.
 */
package fi.selbenix.editions.reader.model

import fi.selbenix.common.Orientation
import fi.selbenix.editions.stub.IssueArchiveBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IssueJsonTest {
    /**
     * Four pages lay out as a cover, one pair and a lone left page.
     */
    private val json = IssueArchiveBuilder("7b0d4a52-4c61-4f5e-9a57-2d8e1d0a6f10", "Issue 1").pages(4).issueJson()

    @Test
    fun readsSpreadsPagesAndArticlesAndWritesThemBack() {
        val issue = Issue(JSONObject(json))

        // Cover, a pair, then a lone left page.
        assertEquals(listOf(1, 2, 1), issue.spreads.map { it.pageCount })
        // indexInIssue counts from 0 across the whole issue, regardless of spreads.
        assertEquals(listOf(0, 1, 2, 3), issue.pages.map { it.indexInIssue })
        // The right page of the pair is issue index 2.
        val page = issue.spreads[1].rightPage
        val orientation = page.getPageOrientation(Orientation.PORTRAIT)
        // The orientation links back to the page object, and the page links back to its issue.
        assertSame(page, orientation.page)
        assertSame(issue, page.issue)
        assertEquals("thumbs/2.png", orientation.thumbnails.single().fileReference.filePath)
        // 600 is the portrait width that the builder writes for each page.
        assertEquals(600f, orientation.pageSize.width)
        // The builder's single article starts on the cover page.
        assertSame(issue.pages[0], issue.articlesForToc.single().firstPage)

        // The flag is set before serializing, so the round trip shows that it is written and read
        // back.
        issue.isMandatoryPagesProcessed = true
        val again = Issue(issue.jsonRepresentation())
        assertTrue(again.isMandatoryPagesProcessed)
        assertEquals(issue.pages.map { it.guid }, again.pages.map { it.guid })
        // pages[3] is the lone left page, and its portrait thumbnail path survives the round trip.
        assertEquals("thumbs/3.png", again.pages[3].getPageOrientation(Orientation.PORTRAIT).thumbnails[0].fileReference.filePath)
    }

    @Test(expected = JSONParsingException::class)
    fun pageOrientationWithoutPageSizeIsRejected() {
        val broken = JSONObject(json)
        // The cover is stored as the first spread's rightPage; pageSize is removed from its first
        // orientation.
        broken.getJSONArray("spreads").getJSONObject(0).getJSONObject("rightPage")
            .getJSONArray("pageOrientations").getJSONObject(0).remove("pageSize")
        Issue(broken)
    }
}
