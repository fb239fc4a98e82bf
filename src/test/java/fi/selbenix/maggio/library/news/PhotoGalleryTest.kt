/*
 * Robolectric tests of PhotoGalleryActivity over a three-photo gallery of a news article. setUp
 * configures the locale context and routes LibraryAnalytics to a logger that appends every event
 * to events. It also writes each photo as a small PNG under filesDir/articles/<article uuid>/ and
 * points the swiper content factory at that articles directory. Tests open the gallery at a start
 * index through its intent builder. They then check the count indicator, pager position, zoom,
 * toolbar and caption fading, requested orientation and the analytics events with their
 * attributes.
 */
package fi.selbenix.maggio.library.news

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.talentum.talouselama.R
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.event.EventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.richiefetch.Fetch
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uk.co.senab.photoview.PhotoView

@RunWith(RobolectricTestRunner::class)
class PhotoGalleryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val article = NewsArticle(UUID.randomUUID(), "Harbour")
    private val events = mutableListOf<Event>()
    /**
     * Three photos, so the count indicator reads index + 1 over 3, for example "2/3" when opened
     * at index 1.
     */
    private val gallery = arrayListOf(NewsPhoto("p0.png", "First"), NewsPhoto("p1.png", "Second"), NewsPhoto("p2.png", "Third"))

    @Before
    fun setUp() {
        LocaleContextHolder.configure(app)
        LibraryAnalytics.configure(listOf(object : EventLogger {
            override fun log(event: Event) { events += event }
            override fun flush() = Unit
        }), AnalyticsSessionIdCoordinator(), EventIdDecorator, ScreenIdCoordinator())
        val articles = File(app.filesDir, "articles")
        // The directory is named by the article UUID, matching the article passed to the intent in
        // open.
        val photos = File(articles, article.uuid().toString()).apply { mkdirs() }
        for (photo in gallery) {
            File(photos, photo.localName).outputStream().use {
                // A blank 40 by 30 bitmap is enough for a decodable image; the drawable check in
                // the first test relies on it being loaded.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        val fetch = Fetch(app.filesDir, File(app.filesDir, "fetch-temp"), AppdataNetworkingPrivateApi.createAppdataNetworking(app))
        NewsArticlesSwiperContentProviderFactoryHolder.configure(articles.path, 0, 1, fetch)
    }

    private fun open(startIndex: Int) = Robolectric.buildActivity(
        PhotoGalleryActivity::class.java,
        PhotoGalleryActivity.intent(app, gallery, startIndex, article, "Home", "article")
    ).setup().get()

    /**
     * Advances the main looper's clock by 400 ms, running posted work so fades and finishing can
     * complete.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    private fun PhotoGalleryActivity.count() = findViewById<TextView>(R.id.m_photo_gallery_count_indicator)!!.text.toString()
    private fun PhotoGalleryActivity.pager() = findViewById<ViewPager>(R.id.m_photo_gallery_view_pager)!!
    /**
     * Gives one alpha per page the pager has created: opened at index 0 these are pages 0 and 1,
     * hence the two-element list in the tap test.
     */
    private fun PhotoGalleryActivity.captionAlphas(): List<Float> {
        val pager = pager()
        return (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.m_gallery_photo_caption_container)!!.alpha }
    }
    private fun PhotoGalleryActivity.tapPhoto() {
        // Child 0 is the first attached page, not necessarily the current one.
        val photo = pager().getChildAt(0).findViewById<PhotoView>(R.id.m_gallery_photo)!!
        // Calls the PhotoView tap listener directly at (1, 1) instead of dispatching a touch
        // event.
        photo.onViewTapListener.onViewTap(photo, 1f, 1f)
        idle()
    }

    /** In the start's native graphics, as the program draws its photos. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensAtStartIndexSwipesCloses() {
        val activity = open(1)
        assertEquals("2/3", activity.count())
        assertEquals(1, activity.pager().currentItem)
        assertTrue(activity.pager().getChildAt(0).findViewById<PhotoView>(R.id.m_gallery_photo)!!.drawable != null)

        val pager = activity.pager()
        val zoomed = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<PhotoView>(R.id.m_gallery_photo)!! }
            .onEach { it.setScale(2f) }
        // The threshold of 1.9 rather than exactly 2 allows for float rounding in the scale read
        // back.
        assertTrue(zoomed.all { it.scale > 1.9f })

        activity.pager().setCurrentItem(2, false)
        assertEquals("3/3", activity.count())
        // Leaving a photo resets the zoom of the pages kept alive.
        assertTrue(zoomed.filter { it.isAttachedToWindow }.all { it.scale <= 1f })
        activity.pager().setCurrentItem(0, false)
        assertEquals("1/3", activity.count())

        activity.findViewById<Button>(R.id.m_photo_gallery_close_button)!!.performClick()
        idle()
        assertTrue(activity.isFinishing)

        // Events map to name, gesture and photo. Moving from index 1 to 2 is logged as "left
        // swipe" and from 2 to 0 as "right swipe", even though setCurrentItem was called without a
        // drag; opening and closing are logged as taps.
        val seen = events.map { listOf(it.name, it.attributes["Gesture"], it.attributes["Photo"]) }
        assertEquals(listOf(
            listOf("Gallery Opened", "tap", "p1.png"),
            listOf("Gallery Photo Viewed", "tap", "p1.png"),
            listOf("Gallery Photo Viewed", "left swipe", "p2.png"),
            listOf("Gallery Photo Viewed", "right swipe", "p0.png"),
            listOf("Gallery Closed", "tap", "p0.png"),
        ), seen)
        // Every event carries the article id, section and navigation source given to the intent.
        events.forEach {
            assertEquals(article.uuid().toString(), it.attributes["ArticleId"])
            assertEquals("Home", it.attributes["Section"])
            assertEquals("article", it.attributes["NavigationSource"])
        }
    }

    @Test
    fun negativeStartIndexOpensTheFirstPhoto() {
        // A start index of -1 is shown as the first photo, and the opening event names p0.png.
        val activity = open(-1)
        assertEquals("1/3", activity.count())
        assertEquals("p0.png", events.first().attributes["Photo"])
    }

    @Test
    fun leavingByBackGivesTheScreenItsOwnOrientationsBack() {
        val activity = open(0)
        // The gallery requests FULL_USER while open; the test checks only that back replaces that
        // request, not what it becomes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        assertTrue(activity.isFinishing)
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
    }

    @Test
    fun tapHidesAndShowsToolbarAndCaptionsAlsoOnPagesMadeLater() {
        val activity = open(0)
        val toolbar = activity.findViewById<Toolbar>(R.id.m_photo_gallery_toolbar)!!

        activity.tapPhoto()
        // The first tap fades the toolbar and the captions of both created pages to alpha 0.
        assertEquals(0f, toolbar.alpha)
        assertEquals(listOf(0f, 0f), activity.captionAlphas())

        // Page 2 is made only now, and comes hidden like the others.
        activity.pager().setCurrentItem(2, false)
        idle()
        assertTrue(activity.captionAlphas().all { it == 0f })

        // A second tap brings the toolbar and every caption back to alpha 1, including page 2's.
        activity.tapPhoto()
        assertEquals(1f, toolbar.alpha)
        assertTrue(activity.captionAlphas().all { it == 1f })
    }
}
