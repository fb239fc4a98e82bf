/*
 * Callback form of the suspending lookup for callers outside coroutines: it runs in Scopes.main,
 * hands the callback a ResultCompat, and returns the Job, and a cancelled Job never calls back.
 */
@file:JvmName("AdInfoGatewayKt")

package fi.selbenix.ads

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.Job

@Suppress("Unused")
@Beta
fun AdInfoGateway.adInfo(adIdentifier: String, callback: (ResultCompat<AdInfo>) -> Unit): Job = Scopes.main.launchWithOuterScope {
    val result = adInfo(adIdentifier)
    callback(result.fold(
        onSuccess = { adInfo -> ResultCompat.Success(adInfo) },
        onFailure = { exception -> ResultCompat.Failure(exception) }
    ))
}
