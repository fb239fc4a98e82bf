/*
 * Builds fixed Page and EditionsReaderModel values for reader tests from plain numbers. Each page
 * id is a name-based UUID of "page" plus the number, so calling testPage twice with one number
 * yields equal ids, and every page shares one 800x1000 size and a file set named after its number.
 * testModel numbers pages upward from the cover, puts an ad spread between spreads without using a
 * page number, then flattens the spreads back into the edition's page list. Its one article points
 * at the fourth page of that list.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.model.IssueFileSource
import java.io.File
import java.util.UUID

/** Pages of 800x1000 in a folder issue; numbers count from 1. */
internal fun testPage(
    number: Int,
    dir: File = File("build-test-issue"),
    links: List<EditionsLink>? = null,
    crosswords: CrosswordsPageModel? = null,
) = Page(
    id = UUID.nameUUIDFromBytes("page$number".toByteArray()),
    pageNumber = number,
    title = "Page $number",
    kicker = null,
    analyticsId = "p$number",
    size = IntSize(800, 1000),
    // In points: 2 x 2.5 inches larger than the page at 160 dpi, so a double tap zooms in
    originalSize = IntSize(1600, 2000),
    paths = EditionPageFilePaths(IssueFileSource(dir), "thumb$number.png", "page$number.mdf", "page$number.bs", "page$number.ts"),
    noAdsAfter = false,
    crosswordsModel = crosswords,
    links = links,
)

/** Cover, spreads of two pages, back; an ad spread after the first spread when withAd. */
internal fun testModel(spreadCount: Int = 2, withAd: Boolean = false, pages: (Int) -> Page = { testPage(it) }): EditionsReaderModel {
    // The cover always takes page 1, so the spreads start from page 2.
    val spreads = mutableListOf<EditionsSpreadModel>(EditionsSpreadModel.Cover(pages(1)))
    // Holds the left page number of the next spread and, after the loop, the back page's number.
    var number = 2
    repeat(spreadCount) {
        // Each spread takes two consecutive numbers, for example 2 and 3, then 4 and 5.
        spreads.add(EditionsSpreadModel.Spread(pages(number), pages(number + 1)))
        number += 2
        // The ad goes in only on the first repetition (it == 0), right after the first spread, and
        // it uses no page number, so numbering stays continuous across it.
        if (withAd && it == 0) spreads.add(EditionsSpreadModel.Ad(EditionsAd.Static("ad1", File("ads"), null)))
    }
    // With spreadCount 2 the pages run cover 1, spreads 2-3 and 4-5, back 6; with 0 the back page
    // is 2.
    spreads.add(EditionsSpreadModel.Back(pages(number)))
    // Ad spreads give no pages, so allPages holds the pages in reading order with no gaps. With
    // spreadCount 2 it is pages 1 to 6.
    val allPages = spreads.flatMap { s ->
        when (s) {
            is EditionsSpreadModel.Cover -> listOf(s.page)
            is EditionsSpreadModel.Back -> listOf(s.page)
            is EditionsSpreadModel.Spread -> listOf(s.left, s.right)
            is EditionsSpreadModel.Ad -> emptyList()
        }
    }
    // allPages[3] is page 4: the left page of the second spread when spreadCount is 2 or more, or
    // the back page when spreadCount is 1. With spreadCount 0 there are only two pages, so this
    // index throws.
    val article = LegacyArticle("Article", "Author", null, null, listOf(allPages[3].id), "4")
    val edition = LegacyEdition(
        UUID.nameUUIDFromBytes("edition".toByteArray()).toString(), "Edition", "Product", null, null, 1f, allPages, listOf(article)
    )
    // The model pairs the edition, holding pages and article, with the spread list that still
    // includes the ad.
    return EditionsReaderModel(edition, spreads)
}
