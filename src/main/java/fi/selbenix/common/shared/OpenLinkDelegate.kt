package fi.selbenix.common.shared

/** Lets the host app decide how a link tapped in an ad or a page opens. */
interface OpenLinkDelegate {
    enum class Action {
        InAppBrowser, ExternalBrowser, HandledByHost, Ignore
    }

    fun onOpenAdLink(url: String): Action
}
