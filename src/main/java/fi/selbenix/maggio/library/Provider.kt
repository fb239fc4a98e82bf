/*
 * Holds app-wide instances in AtomicReference holders, so one thread can set them and others read
 * the latest value without locking. Each holder starts empty, and get() returns null until a value
 * is set.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import java.util.concurrent.atomic.AtomicReference

/**
 * The app-wide providers that the launch sets once its app config is there.
 */
object Provider {
    val loginStateProvider = AtomicReference<LoginStateProvider>()
    val localNewsFeedIdListManager = AtomicReference<LocalNewsFeedIdListManager>()
    /**
     * Holds an AppConfig instance itself, set through the same AtomicReference pattern as the
     * other holders.
     */
    val tabGroupConfigProvider = AtomicReference<AppConfig>()
    val editionsStandalone = AtomicReference<EditionsStandalone>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<UniversalLinkOpener>()
}
