/*
 * Answers whether the device has an internet-capable network by asking ConnectivityManager about
 * the current default network on each call.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkStateProvider(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** True when the active network says it reaches the internet. */
    fun isInternetConnectionAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // INTERNET means the network is meant to reach the internet, not that this was checked; a
        // network without VALIDATED still passes.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
