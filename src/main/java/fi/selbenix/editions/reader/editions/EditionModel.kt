/*
 * Converts an issue's presentation info into the reader model by walking its spreads in order and
 * turning each into a two-page spread, a single cover or back page, or an ad entry, dropping
 * spreads that cannot be shown. Every content page is read in portrait orientation. A running
 * counter numbers content pages from 1 across the issue, and ads do not advance it. The resulting
 * spread list is used twice: flattened into the page list of the legacy edition, and passed
 * unchanged next to it.
 */
package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.hasLoadedAdInternal
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.model.view.IssueViewModel
import java.util.UUID

/**
 * Copies issue metadata field by field; pages and articles come from the caller as given, with no
 * ordering or filtering here.
 */
fun issueToEdition(issue: IssueViewModel, pages: List<Page>, articles: List<LegacyArticle>): LegacyEdition = LegacyEdition(
    id = issue.id,
    title = issue.title,
    productName = issue.productName,
    productTag = issue.productTag,
    adSlotName = issue.adSlotName,
    maxZoomFactor = issue.issue.maximumZoomFactor,
    pages = pages,
    articles = articles
)

/**
 * Throws IllegalStateException when the orientation has no thumbnails or the first one has no file
 * path. Nothing here catches it, so it escapes presentationInfoToEditionsReaderModel and aborts
 * the whole conversion.
 */
private fun orientationToEditionPageFilePaths(orientation: PageOrientation): EditionPageFilePaths = EditionPageFilePaths(
    fileSource = orientation.page.issue.issueFileSource,
    thumbnailPath = orientation.thumbnails.firstOrNull()?.fileReference?.filePath
        ?: throw IllegalStateException("Thumbnail path not found"),
    mdfPath = orientation.pageFileReference.mdfPath,
    bitmapStorePath = orientation.pageFileReference.bitmapStorePath,
    textStorePath = orientation.pageFileReference.textStorePath,
)

/**
 * When manager is null, every ad spread that names a slot identifier is dropped, and only ads that
 * carry just a slot ad flight remain.
 */
fun presentationInfoToEditionsReaderModel(
    info: EditionsReader.IssuePresentationInfo,
    manager: AdManager?
): EditionsReaderModel {
    val issue = info.issue

    val spreads = run {
        // Captured by the mapNotNull lambda and increased just before each Page is built, so
        // numbers follow spread order; e.g. cover 1, spread 2 and 3, ad (unchanged), spread 4 and
        // 5.
        var pageIndex = 0

        issue.spreads.mapNotNull { spread ->
            val leftPage = spread.leftPage
            val rightPage = spread.rightPage

            // If both pages are present the result is always a Spread, because isAdPage is checked
            // only when one side is missing.
            return@mapNotNull if (leftPage != null && rightPage != null) {
                // Double spread
                val leftPageOrientation = leftPage.getPageOrientation(Orientation.PORTRAIT)
                val rightPageOrientation = rightPage.getPageOrientation(Orientation.PORTRAIT)

                val leftPageSize = leftPageOrientation.pageSize
                val rightPageSize = rightPageOrientation.pageSize

                val leftRetinaPageSize = leftPageOrientation.originalPageSize
                val rightRetinaPageSize = rightPageOrientation.originalPageSize

                pageIndex += 1
                // UUID.fromString throws IllegalArgumentException on a guid that is not in UUID
                // form, which also aborts the conversion.
                val lpage = Page(
                    id = UUID.fromString(leftPage.guid),
                    pageNumber = pageIndex,
                    title = leftPage.title,
                    kicker = leftPage.kicker,
                    analyticsId = leftPage.analyticsID,
                    size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                    originalSize = run {
                        // A missing original size becomes 0 in each dimension. pageSize has no
                        // such fallback and is read directly.
                        IntSize(leftRetinaPageSize?.width?.toInt() ?: 0, leftRetinaPageSize?.height?.toInt() ?: 0)
                    },
                    paths = orientationToEditionPageFilePaths(leftPageOrientation),
                    noAdsAfter = leftPage.page.isNoAdsAfter,
                    crosswordsModel = leftPageOrientation.crosswords,
                    links = leftPageOrientation.links?.map { EditionsLink.fromLegacyLink(leftPage.guid, it) }
                )

                // The left page is numbered first, so it always gets the lower number of the pair.
                pageIndex += 1
                val rpage = Page(
                    id = UUID.fromString(rightPage.guid),
                    pageNumber = pageIndex,
                    title = rightPage.title,
                    kicker = rightPage.kicker,
                    analyticsId = rightPage.analyticsID,
                    size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                    originalSize = IntSize(rightRetinaPageSize?.width?.toInt() ?: 0, rightRetinaPageSize?.height?.toInt() ?: 0),
                    paths = orientationToEditionPageFilePaths(rightPageOrientation),
                    noAdsAfter = rightPage.page.isNoAdsAfter,
                    crosswordsModel = rightPageOrientation.crosswords,
                    links = rightPageOrientation.links?.map { EditionsLink.fromLegacyLink(rightPage.guid, it) }
                )

                EditionsSpreadModel.Spread(lpage, rpage)
            } else if (!spread.firstPage.isAdPage) {
                // Cover / Back
                if (leftPage != null) {
                    // With only the left page present the spread becomes Back, and with only the
                    // right page it becomes Cover.
                    val orientation = leftPage.getPageOrientation(Orientation.PORTRAIT)

                    val pageSize = orientation.pageSize
                    val retinaPageSize = orientation.originalPageSize

                    pageIndex += 1
                    val page = Page(
                        id = UUID.fromString(leftPage.guid),
                        pageNumber = pageIndex,
                        title = leftPage.title,
                        kicker = leftPage.kicker,
                        analyticsId = leftPage.analyticsID,
                        size = IntSize(pageSize.width.toInt(), pageSize.height.toInt()),
                        originalSize = IntSize(retinaPageSize?.width?.toInt() ?: 0, retinaPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(orientation),
                        noAdsAfter = leftPage.page.isNoAdsAfter,
                        crosswordsModel = orientation.crosswords,
                        links = orientation.links?.map { EditionsLink.fromLegacyLink(leftPage.guid, it) }
                    )

                    EditionsSpreadModel.Back(page)
                } else {
                    if (rightPage == null)
                        // When neither page is present the spread is dropped before the counter is
                        // touched, so numbering has no gap.
                        return@mapNotNull null

                    val orientation = rightPage.getPageOrientation(Orientation.PORTRAIT)

                    val pageSize = orientation.pageSize
                    val retinaPageSize = orientation.originalPageSize

                    pageIndex += 1
                    val page = Page(
                        id = UUID.fromString(rightPage.guid),
                        pageNumber = pageIndex,
                        title = rightPage.title,
                        kicker = rightPage.kicker,
                        analyticsId = rightPage.analyticsID,
                        size = IntSize(pageSize.width.toInt(), pageSize.height.toInt()),
                        originalSize = IntSize(retinaPageSize?.width?.toInt() ?: 0, retinaPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(orientation),
                        noAdsAfter = rightPage.page.isNoAdsAfter,
                        crosswordsModel = orientation.crosswords,
                        links = orientation.links?.map { EditionsLink.fromLegacyLink(rightPage.guid, it) }
                    )

                    EditionsSpreadModel.Cover(page)
                }
            } else {
                // Reached only when one side is missing and the first page is an ad page.
                val adSlotIdentifier = spread.firstPage.adID
                val slotAdFlight: SlotAdFlight? = spread.firstPage.slotAdFlight

                if (adSlotIdentifier == null && slotAdFlight == null)
                    // An ad with neither an identifier nor a flight has nothing to show, so it is
                    // dropped.
                    return@mapNotNull null

                // Page is an ad

                // Skip ad slots whose ad has not been loaded
                if (adSlotIdentifier != null &&
                    (manager == null || !manager.hasLoadedAdInternal(adSlotIdentifier, issue.adsContainerPath))
                ) {
                    return@mapNotNull null
                }

                // Ads don't take into account the pageIndex increment
                EditionsSpreadModel.Ad(EditionsAd.Static(adSlotIdentifier, issue.adsContainerPath, slotAdFlight))
            }
        }
    }

    // Article page numbers come from firstPage.indexInIssue plus one, e.g. index 0 gives "1", and
    // not from the pageIndex counter behind Page.pageNumber.
    return EditionsReaderModel(
        issueToEdition(
            issue,
            spreads.flatMap {
                // Ads add no pages, Back and Cover add one, and Spread adds left then right, so
                // the flat list follows the same order as the pageNumber values.
                when (it) {
                    is EditionsSpreadModel.Ad -> emptyList()
                    is EditionsSpreadModel.Back -> listOf(it.page)
                    is EditionsSpreadModel.Cover -> listOf(it.page)
                    is EditionsSpreadModel.Spread -> listOf(it.left, it.right)
                }
            },
            issue.articlesForToc.map { article ->
                LegacyArticle(
                    title = article.title,
                    author = article.author,
                    kicker = article.kicker,
                    shortDescription = article.shortDescription,
                    pagesIds = article.pages.map { UUID.fromString(it.guid) },
                    pageNumber = (article.firstPage.indexInIssue + 1).toString()
                )
            },
        ),
        spreads
    )
}
