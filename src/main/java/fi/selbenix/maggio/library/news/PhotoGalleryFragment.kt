/*
 * Shows a swipeable pager over a list of news photos passed in through fragment arguments, with an
 * "n/total" counter, a close button, and a toolbar and captions that a tap fades in or out.
 * newInstance packs the photos, start index, article id, analytics attributes as a JSON string and
 * navigation source into a Bundle, and onCreate unpacks them into fields before onCreateView
 * builds the pager. previousIndex is shared by onCreate and the page listener to tell real swipes
 * from the pager's initial selection and to find their direction. Open, photo-view and close
 * analytics events are sent only when the stored attributes parse, and the close event comes from
 * a back-stack listener registered in onCreate.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.talentum.talouselama.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticle
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import java.util.HashMap
import kotlin.math.max
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * The counter text is built by string concatenation, which this lint suppression covers.
 */
@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {
    /**
     * Null when the arguments carry no gallery, and then onCreateView returns no view.
     */
    private var gallery: ArrayList<NewsPhoto>? = null
    /**
     * Zero-based, and newInstance clamps negative values to 0.
     */
    private var startIndex = 0
    private lateinit var containerArticleId: String
    private lateinit var navigationSource: String

    private lateinit var toolbar: Toolbar
    private lateinit var titleTextView: TextView
    private lateinit var viewPager: ViewPager

    /**
     * Index of the last page counted as viewed. It starts at startIndex so the pager's own
     * selection of the start page is ignored, and it is compared with each new position to pick
     * the swipe direction.
     */
    private var previousIndex = -1
    /**
     * Holds only VISIBLE or GONE. switchFullImageMode toggles it, and the adapter's alpha lambda
     * reads it so that pages built later match the current fade.
     */
    private var decorationVisibility = View.VISIBLE
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext
    private lateinit var photoPathProvider: PhotoPathProvider
    /**
     * Set only when the host activity supports orientation control; otherwise every orientation
     * call is skipped.
     */
    private var orientationControl: OrientationControlActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PhotoPathProvider, or attaching fails at once.
        if (activity !is PhotoPathProvider) {
            throw IllegalStateException("$activity does not implement ${PhotoPathProvider::class.java}")
        }
        photoPathProvider = activity as PhotoPathProvider
        if (activity is OrientationControlActivity) {
            orientationControl = activity as OrientationControlActivity
            // Full orientation stays enabled while the gallery is shown, and close and the
            // dismissal listener restore the default.
            orientationControl?.enableFullOrientationSupport()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reset zoom shortly after the configuration change
        Handler(Looper.getMainLooper()).postDelayed({ resetZoom() }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallery = arguments?.getParcelableArrayList(GALLERY_KEY)
        // A missing key and missing arguments both give 0.
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        previousIndex = startIndex
        // The open event and the first photo-view event go out only on a fresh creation, not when
        // the fragment is restored from saved state.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }
        // This is registered on every creation, restored or not.
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view is created without a context or a gallery.
        val safeContext = context ?: return null
        val safeGallery = gallery ?: return null

        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val closeButton = view.findViewById<Button>(R.id.m_photo_gallery_close_button)!!
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener { close() }

        titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)!!
        // For example, startIndex 0 in a 5-photo gallery shows "1/5".
        titleTextView.text = (startIndex + 1).toString() + "/" + (safeGallery.size)

        toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)!!
        viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)!!
        with(viewPager) {
            // Only current + adjacent pages are prepared
            offscreenPageLimit = 1

            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) = Unit
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) = Unit

                override fun onPageSelected(position: Int) {
                    // The pager also reports the start page when it opens there: that is no swipe.
                    if (position == previousIndex) return
                    updateUI(position)

                    // Going from page 2 to page 3 counts as a left swipe, and going from 3 to 2
                    // counts as a right swipe. A jump over several pages is named by its direction
                    // alone.
                    val swipe = if (previousIndex < position) Gesture.LEFT_SWIPE.value else Gesture.RIGHT_SWIPE.value
                    previousIndex = position
                    sendGalleryPhotoViewEvent(swipe)
                }
            })
            // The adapter gets three lambdas: a tap callback that toggles full image mode, the
            // current decoration alpha, and a resolver that turns a photo file name into a local
            // path for this article.
            this.adapter = PhotoGalleryPageAdapter(
                safeContext,
                safeGallery,
                { switchFullImageMode() },
                { if (decorationVisibility == View.VISIBLE) 1f else 0f },
                { fileName -> photoPathProvider.localPathFromLocalName(fileName, containerArticleId) }
            )
            // previousIndex already equals startIndex, so any selection callback this causes sends
            // no event.
            setCurrentItem(startIndex, false)
        }

        return view
    }

    /**
     * Parses the JSON string that newInstance wrote with Gson into a map, using Jackson. It
     * returns null when the argument is missing or not a string, and each analytics sender then
     * skips its event.
     */
    private fun articleAttributes(): Map<String, Any>? {
        @Suppress("UNCHECKED_CAST")
        return (arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String)?.let { attr ->
            ObjectMapper().readValue(attr, HashMap::class.java) as? Map<String, Any>
        }
    }

    /**
     * Popping the back stack is what lets the dismissal listener fire and send the close event.
     */
    private fun close() {
        activity?.supportFragmentManager?.popBackStack()
        orientationControl?.setDefaultOrientationSupport()
    }

    private fun currentPhoto(): NewsPhoto? {
        val index = viewPager.currentItem
        // The bounds check makes an out-of-range current item give null instead of throwing.
        return if (index < 0 || index >= (gallery?.size ?: 0)) null else gallery?.get(index)
    }

    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    /**
     * Calls callback once, on the first back-stack change after which this fragment is no longer
     * among the manager's fragments, and then unregisters itself. Without an attached activity
     * nothing is registered.
     */
    private fun onFragmentDismissed(callback: () -> Unit) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val currentFragments = fragmentManager.fragments
                if (!currentFragments.contains(this@PhotoGalleryFragment)) {
                    callback()
                    fragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    private fun resetZoom() {
        // With a missing gallery there is nothing to reset.
        val count = gallery?.size ?: return

        for (i in 0 until count) {
            // Walks the pager's child views, which exist only for attached pages, and skips any
            // index with no child.
            val page = viewPager.getChildAt(i) ?: continue
            val photoView: PhotoView = page.findViewById(R.id.m_gallery_photo)!!

            // A scale of 1 means unzoomed.
            if (photoView.scale <= 1) continue // Reset only the zoomed-in views
            val mat = Matrix()
            val attacher = photoView.iPhotoViewImplementation as PhotoViewAttacher
            val imageView = attacher.imageView
            if (imageView != null && imageView.drawable != null) {
                // An identity display matrix returns the photo to its base fit. This is skipped
                // while the image has no drawable yet.
                attacher.setDisplayMatrix(mat)
            }
        }
    }

    private fun sendGalleryCloseEvent() {
        // The gesture sent is always "tap", however the gallery was left.
        val attr = articleAttributes() ?: return
        val photo = currentPhoto() ?: return
        onGalleryClose(navigationSource, "tap", attr, photo)
    }

    private fun sendGalleryOpenEvent(gesture: String) {
        val attr = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        onGalleryOpen(navigationSource, gesture, attr, photo)
    }

    /**
     * Takes an explicit photo and is used for the initial photo in onCreate, before the pager
     * exists.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
        if (photo == null) return
        val attr = articleAttributes() ?: return
        onGalleryPhotoView(navigationSource, gesture, attr, photo)
    }

    /**
     * Reads the pager's current item, so it must run only after onCreateView has set viewPager.
     */
    private fun sendGalleryPhotoViewEvent(gesture: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), gesture)
    }

    private fun setupSendingGalleryCloseEvent() {
        // However the gallery is left, by its close button or by back, the screen's own
        // orientation support comes back.
        onFragmentDismissed {
            sendGalleryCloseEvent()
            orientationControl?.setDefaultOrientationSupport()
        }
    }

    private fun switchFullImageMode() {
        val size = gallery?.size ?: 0
        // Each tap flips the flag. The value is never applied to a view directly; it only becomes
        // an alpha of 1 or 0.
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        val alpha = if (decorationVisibility == View.VISIBLE) 1f else 0f
        // Milliseconds, used for both the toolbar fade and the caption fade.
        val duration = 250

        // Fade toolbar in or out
        with(toolbar) {
            clearAnimation()
            animate().duration = duration.toLong()
            animate().alpha(alpha)
        }

        // Fade caption containers in or out
        for (i in 0 until size) {
            // Only attached pages are faded here, while pages built later take their alpha from
            // the adapter's decoration lambda.
            val page = viewPager.getChildAt(i) ?: continue
            val captionContainer: FrameLayout = page.findViewById(R.id.m_gallery_photo_caption_container)!!
            with(captionContainer) {
                clearAnimation()
                animate().duration = duration.toLong()
                animate().alpha(alpha)
            }
        }
    }

    private fun updateUI(index: Int) {
        val size = gallery?.size ?: return
        // The counter is one-based, so index 2 of 5 shows "3/5".
        titleTextView.text = (index + 1).toString() + "/" + size
        // Any zoom left on the attached pages is cleared on each page change.
        resetZoom()
    }

    companion object {
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        fun newInstance(gallery: ArrayList<NewsPhoto>, startIndex: Int, containerArticle: NewsArticle, section: String, navigationSource: String): PhotoGalleryFragment {
            return PhotoGalleryFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into a new ArrayList before it is stored.
                    putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                    // A negative start index is stored as 0.
                    putInt(START_INDEX_KEY, max(0, startIndex))
                    putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())

                    val attr = containerArticle.analyticsParametersFromArticle().toMutableMap()
                    // The section goes under the "Section" key and replaces any value taken from
                    // the article.
                    attr["Section"] = section

                    // Stored as a JSON string, which articleAttributes parses back into a map.
                    putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(attr))
                    putString(NAVIGATION_SOURCE, navigationSource)
                }
            }
        }
    }
}
