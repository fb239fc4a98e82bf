/*
 * Keeps the set of entitlement names that the verify server grants for the stored purchase tokens,
 * and renews that set when verifyEntitlements() is called. That method reads the tokens through
 * the gateway and posts them with the subscription product identifiers. On the main thread it then
 * replaces the set, writes the answer to the data file and drops the tokens that the answer lists
 * as consumed, before telling listeners. Listener calls from this class are all posted through the
 * main-thread handler.
 */
package fi.selbenix.maggio.library.entitlements

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.IapProducts
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entitlements from in-app purchases, verified by the app config's IAP verify URL: the purchase
 * tokens are posted as {"purchases": [...], "products": [...]} and the answer
 * {"entitlements": [...], "consumed": [...]} is kept in the data file. With no purchases nothing
 * is asked and there are no entitlements.
 */
class IapVerifyEntitlementsProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val iapProducts: IapProducts,
    private val gateway: UserProfilePurchasedProductsGateway,
    private val dataFile: File,
    private val consumePurchaseHelper: IapVerifyConsumePurchaseHelper,
) : IssueAccessInformationProvider() {
    /**
     * The download callback changes the entitlements and notifies only through this handler,
     * whatever thread the callback itself runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A new instance starts from the last stored answer before any request finishes; with no data
     * file the set is empty.
     */
    override var entitlements: Set<String> = readEntitlements(if (dataFile.isFile) dataFile.readText() else null)
        private set

    fun verifyEntitlements() {
        val purchases = gateway.purchaseTokens()
        // With no tokens the stored answer is deleted, so a restart also starts empty, and
        // listeners are still told so they drop earlier entitlements.
        if (purchases.isEmpty()) {
            entitlements = emptySet()
            dataFile.delete()
            mainHandler.post { notifyUpdated() }
            return
        }
        val body = JSONObject()
            .put("purchases", JSONArray(purchases))
            .put("products", JSONArray(iapProducts.subscriptionProducts?.map { it.identifier } ?: emptyList<String>()))
        val download = appdataNetworking.urlDownloadFactory.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.bytesToUpload = body.toString().toByteArray()
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Only a successful download with status 200 gives text; for example, a 304 or 500
                // answer goes to notifyFailed.
                val text = if (success && download.httpStatusCode == 200) download.responseAsUTF8String else null
                mainHandler.post {
                    if (text != null) {
                        try {
                            // readEntitlements runs before the file is written, so text that is
                            // not a JSON object throws and reaches notifyFailed before the file
                            // changes.
                            entitlements = readEntitlements(text)
                            dataFile.writeText(text)
                            // Each consumed token is removed from the stored purchases, so the
                            // next verifyEntitlements() no longer posts it.
                            JSONObject(text).optJSONArray("consumed")?.let { consumed ->
                                for (i in 0 until consumed.length()) consumePurchaseHelper.consume(consumed.getString(i))
                            }
                            notifyUpdated()
                        } catch (e: Exception) {
                            notifyFailed(e)
                        }
                    } else {
                        // Without an exception from the download, the error carries the status,
                        // for example "IAP verification answered 404".
                        notifyFailed(exception ?: Exception("IAP verification answered ${download.httpStatusCode}"))
                    }
                }
            }
        }
        appdataNetworking.queueDownload(download)
    }

    private fun readEntitlements(text: String?): Set<String> {
        // Null text, or an answer without an "entitlements" array, gives an empty set; duplicate
        // names collapse into one.
        val list = text?.let { JSONObject(it).optJSONArray("entitlements") } ?: return emptySet()
        return (0 until list.length()).map { list.getString(it) }.toSet()
    }
}
