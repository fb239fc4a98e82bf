package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import java.io.File

/**
 * Downloads the feeds of the app config's news tabs into the news folder (the feed's file in the
 * front images store's folder). The completion runs when every
 * feed has answered, at once when there is none or news feeds are not configured yet.
 */
class NewsFeedsUpdater(private val userProfile: UserProfile, sharedPreferences: SharedPreferences) {

    fun updateNewsFeeds(completion: () -> Unit) {
        val configuration = NewsFeedProviderFactoryHolder.configuration
        val urls = userProfile.tabConfigurations?.filter { it.isNewsTab() }?.mapNotNull { it.newsFeedConfig?.url }.orEmpty()
        if (configuration == null || urls.isEmpty()) {
            completion()
            return
        }
        var left = urls.size
        urls.forEach { url ->
            val file = File(configuration.frontImagesStore.feedPath(url), "feed.json")
            file.parentFile?.mkdirs()
            val download = configuration.networking.downloadToFile(URLDownload.getUrlFromString(url), file)
            download.listener = object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (!success) Log.warn("News feed update failed: $url", exception)
                    synchronized(this@NewsFeedsUpdater) {
                        left--
                        if (left == 0) {
                            fi.selbenix.common.UiThreadExecutor.execute { completion() }
                        }
                    }
                }
            }
            configuration.networking.queueDownload(download)
        }
    }
}
