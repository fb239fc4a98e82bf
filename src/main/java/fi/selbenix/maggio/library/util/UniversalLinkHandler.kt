/*
 * Routes an incoming URL to an Action and reports back through a completion callback. Purchase
 * flow callbacks for sign in, subscribe and register are matched first and returned with their
 * parameters, and any other URL goes through UniversalLinkParser. An article result is opened with
 * a NewsArticleOpener when an article provider exists, and other parse results are handed back as
 * UlpResult. Every path except opening the article calls completion(true) before returning.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Class to handle url received from universal links. Will try to figure out if url is article id or
 * some other ulp url.
 *
 * @param universalLinkParserJs to parse article ids
 * @param activity to launch new activities
 * @param newsArticleProvider to handle article opening
 */
class UniversalLinkHandler(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Tells the caller what still needs doing: SignIn, PurchaseFlow and RegisterUser carry the
     * callback's parameters, and UlpResult carries a non-article parse result.
     */
    sealed interface Action {
        data object ArticlePresented : Action

        data object NotHandled : Action

        data class SignIn(val params: Map<String, String>) : Action

        data class PurchaseFlow(val params: Map<String, String>) : Action

        data class RegisterUser(val params: Map<String, String>) : Action

        data class UlpResult(val result: UniversalLinkParserResult) : Action
    }

    /**
     * Built once from the parser source string passed to the constructor and shared by every call.
     */
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)

    /** Invalidates the universal link parser. */
    fun invalidate() {
        universalLinkParser.invalidate()
    }

    fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        completion: (Boolean) -> Unit,
    ): Action {
        // Purchase flow callbacks are checked before parsing, so those URLs never reach the
        // parser.
        when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                completion(true)

                return Action.SignIn(callback.params)
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                completion(true)

                return Action.PurchaseFlow(callback.params)
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                completion(true)

                return Action.RegisterUser(callback.params)
            }
            else -> {}
        }

        // Didn't call completion(true) yet if this ends up handling as article below.
        val result = universalLinkParser.parse(url)
        if (result is UniversalLinkParserResult.Article) {
            newsArticleProvider?.let {
                // A new opener is made for each article, and its completion result is passed
                // through to the caller's completion.
                val opener =
                    NewsArticleOpener(
                        provider = it,
                        userProfile = userProfile,
                        activity = activity,
                        remotePresenter = remoteArticlesPresenter,
                    )

                opener.openArticleId(result.id, navigationSource, false, true) { completion(it) }
                return Action.ArticlePresented
            }

            // Without an article provider the article cannot be opened, yet completion still gets
            // true and the caller is told NotHandled.
            completion(true)

            return Action.NotHandled
        }

        // Any non-article parse result is left for the caller to act on.
        completion(true)

        return Action.UlpResult(result)
    }
}
