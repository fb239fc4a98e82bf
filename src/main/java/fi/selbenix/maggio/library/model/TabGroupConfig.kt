package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A group of tabs in the app config's "tab_groups" list.
 */
class TabGroupConfig(
    val name: String?,
    val type: Type?,
) {
    enum class Type {
        @SerializedName("news_feed")
        NEWS_FEED,
    }
}
