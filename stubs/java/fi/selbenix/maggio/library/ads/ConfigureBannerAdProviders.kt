// Stand-in for the banner ad providers, which this build does not include: no ad service serves
// banners, so no provider is set up.
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

fun configureBannerAdProviders(appConfig: AppConfig?, privacyPolicyConsent: PrivacyPolicyConsent?, context: Context) {
    Log.debug { "No banner ad providers in this build" }
}
