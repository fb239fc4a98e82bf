// Stand-in for the advertising id service (Google Play services), which this build does not include:
// there is no advertising id, so the lookup fails at once and the launch goes on without one.
package fi.selbenix.maggio.library

import android.content.Context
import nl.komponents.kovenant.Promise

object AdvertisingIdentifierProvider {
    fun advertisingIdentifier(context: Context): Promise<AdvertisingInfo, Exception> =
        Promise.ofFail(IllegalStateException("No advertising id service in this build"))
}
