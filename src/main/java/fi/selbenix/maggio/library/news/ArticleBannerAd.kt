/*
 * Holds one banner ad as provider name, ad data and JSON strings.
 */
package fi.selbenix.maggio.library.news

public data class ArticleBannerAd(
    public val provider: String,
    public val adData: String,
    public val json: String,
)
