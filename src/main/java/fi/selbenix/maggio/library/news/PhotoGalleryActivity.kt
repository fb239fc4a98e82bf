/*
 * Hosts the photo gallery fragment full screen. intent() packs the photos, start index, article id
 * and title, section and navigation source into extras, and onCreate reads them back, rebuilds the
 * NewsArticle and adds the fragment on the back stack. Each photo's file is resolved as the remote
 * articles folder, then the article id, then the local name.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import java.io.File
import java.util.UUID

/**
 * Shows an article's photo gallery. The photos are the article's files in the remote articles
 * folder, one folder per article id. The screen ends when the gallery closes.
 */
class PhotoGalleryActivity : OrientationControlActivity(), PhotoPathProvider {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is the only back stack entry, so when back pops it the count drops to zero
        // and the activity finishes instead of showing an empty screen.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) finish()
        }
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // The id must be a UUID string as intent() writes it, because UUID.fromString throws
            // on anything else. A missing gallery becomes an empty list, and a missing start index
            // becomes 0.
            val article = NewsArticle(UUID.fromString(intent.getStringExtra(EXTRA_ARTICLE_ID)), intent.getStringExtra(EXTRA_ARTICLE_TITLE))
            val fragment = PhotoGalleryFragment.newInstance(
                intent.getParcelableArrayListExtra(EXTRA_GALLERY) ?: ArrayList(),
                intent.getIntExtra(EXTRA_START_INDEX, 0),
                article,
                intent.getStringExtra(EXTRA_SECTION).orEmpty(),
                intent.getStringExtra(EXTRA_NAVIGATION_SOURCE).orEmpty(),
            )
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun localPathFromLocalName(localName: String, articleId: String): String? {
        // Null until NewsArticlesSwiperContentProviderFactoryHolder.configure has run. For
        // example, folder "/files/remote", id "a1" and name "p.jpg" give "/files/remote/a1/p.jpg".
        val articlesDir = NewsArticlesSwiperContentProviderFactoryHolder.remoteArticlesDir ?: return null
        return File(File(articlesDir, articleId), localName).absolutePath
    }

    companion object {
        private const val EXTRA_GALLERY = "gallery"
        private const val EXTRA_START_INDEX = "start_index"
        private const val EXTRA_ARTICLE_ID = "article_id"
        private const val EXTRA_ARTICLE_TITLE = "article_title"
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_NAVIGATION_SOURCE = "navigation_source"

        fun intent(context: Context, gallery: ArrayList<NewsPhoto>, startIndex: Int, article: NewsArticle, section: String, navigationSource: String): Intent =
            Intent(context, PhotoGalleryActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_GALLERY, gallery)
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_ARTICLE_ID, article.uuid().toString())
                .putExtra(EXTRA_ARTICLE_TITLE, article.title)
                .putExtra(EXTRA_SECTION, section)
                .putExtra(EXTRA_NAVIGATION_SOURCE, navigationSource)
    }
}
