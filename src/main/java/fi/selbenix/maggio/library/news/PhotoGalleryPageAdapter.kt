/*
 * Supplies one inflated page per photo to a ViewPager. Each page is its own key: isViewFromObject
 * compares it by identity, and destroyItem removes it from the container. localPath finds the
 * photo file, which is decoded at full size into a zoomable PhotoView.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.talentum.talouselama.R
import fi.selbenix.maggio.library.news.model.NewsPhoto
import uk.co.senab.photoview.PhotoView

/**
 * The pages of a photo gallery: each photo zoomable, with its caption over it. A tap on a photo
 * calls onTap; new pages take their caption's alpha from captionAlpha, so they match the others.
 */
class PhotoGalleryPageAdapter(
    private val context: Context,
    private val gallery: List<NewsPhoto>,
    private val onTap: () -> Unit,
    private val captionAlpha: () -> Float,
    private val localPath: (String) -> String?,
) : PagerAdapter() {

    override fun getCount(): Int = gallery.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photo = gallery[position]
        // Inflated without attaching, then added by hand below, so the same view can be returned
        // as the page's key.
        val page = LayoutInflater.from(context).inflate(R.layout.m_photo_gallery_page, container, false)

        val photoView: PhotoView = page.findViewById(R.id.m_gallery_photo)!!
        // A null path, or a file that BitmapFactory can't decode, leaves the page without an image
        // instead of failing.
        localPath(photo.localName)?.let { path -> BitmapFactory.decodeFile(path)?.let { photoView.setImageBitmap(it) } }
        photoView.setOnViewTapListener { _, _, _ -> onTap() }

        page.findViewById<TextView>(R.id.m_gallery_photo_caption)!!.text = photo.caption.orEmpty()
        val captionContainer = page.findViewById<View>(R.id.m_gallery_photo_caption_container)!!
        // INVISIBLE rather than GONE keeps the container's space in the layout. Null and blank
        // captions are both hidden.
        captionContainer.visibility = if (photo.caption.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
        captionContainer.alpha = captionAlpha()

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
