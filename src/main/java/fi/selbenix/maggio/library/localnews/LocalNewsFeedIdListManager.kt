package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences

/**
 * The local news feeds that the user picked, by id, in the order picked; kept in the shared
 * preferences.
 */
class LocalNewsFeedIdListManager(private val sharedPreferences: SharedPreferences) {
    fun feedIds(): List<String> =
        sharedPreferences.getString(KEY, null)?.split(SEPARATOR)?.filter { it.isNotEmpty() } ?: emptyList()

    fun setFeedIds(feedIds: List<String>) {
        sharedPreferences.edit().putString(KEY, feedIds.joinToString(SEPARATOR)).apply()
    }

    private companion object {
        const val KEY = "local_news_feed_ids"
        const val SEPARATOR = "\n"
    }
}
