/*
 * Decides how an ad link opened from the editions reader is handled. If the opener currently held
 * by the provider recognizes the URL as a universal link, the reader is closed, the host is told
 * it handled the link, and the link is opened once a valid opener is available. Any other URL, or
 * no opener yet, falls back to the in-app browser. The editions instance and the opener are both
 * looked up on the provider on every access instead of being stored.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.editions.Editions
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.NavigationSource

class EditionsOpenLinkDelegate() : OpenLinkDelegate {
    private val editions: Editions?
        get() = Provider.editionsStandalone.get()?.editions
    private val universalLinkOpener: ProviderActivityLifecycleCurrentValueWrapper<UniversalLinkOpener>
        get() = Provider.universalLinkOpener

    override fun onOpenAdLink(url: String): OpenLinkDelegate.Action {
        val currentOpener = universalLinkOpener.observable.value?.value

        // The check uses only the opener present right now, so the returned action is decided at
        // once and does not wait for the asynchronous open started below.
        if (currentOpener != null && currentOpener.isUniversalLink(url)) {
            editions?.closeEditionReader()
            // Open the link once a valid opener is available
            universalLinkOpener.validSingle.subscribeBy(onSuccess = { opener ->
                opener.tryToOpenUniversalLink(url, NavigationSource.Editions, null) {
                    /* no-op */
                }
            })
            return OpenLinkDelegate.Action.HandledByHost
        }

        return OpenLinkDelegate.Action.InAppBrowser
    }
}
