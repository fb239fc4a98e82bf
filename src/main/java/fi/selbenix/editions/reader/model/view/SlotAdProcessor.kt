/*
 * Assigns slot ad flights to the gaps after an issue's spreads and reports back through a
 * CompletionListener. Each early exit calls onComplete at once. Otherwise performPageViews stores
 * the flights and then calls onComplete, either right away or from a SlotListener once slot ads
 * finish downloading. The AdManager overload passes one object in all three roles, while the
 * longer overload lets the download state, the listener registry and the flight source be supplied
 * separately.
 */
package fi.selbenix.editions.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.ads.interfaces.SlotListener
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.model.SlotAdInfo

object SlotAdProcessor {

    interface CompletionListener {
        fun onComplete()
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: SlotAdProcessor.CompletionListener
    ) {
        // The AdManager acts as the download-state source, the listener registry and the flight
        // source at once.
        processAdSlot(
            adManager = adManager,
            adManagerListening = adManager,
            slotAds = adManager,
            issue = issue,
            completionListener = completionListener,
        )
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: SlotAdProcessor.CompletionListener
    ) {
        // With zero or one spread there is no spread other than the last, which performPageViews
        // skips, so no flight could be placed.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }

        val adSlotName = issue.adSlotName
        if (adSlotName == null) {
            completionListener.onComplete()
            return
        }

        // If the slots haven't finished downloading yet wait for the download before calling nextFlightForSlot()
        // for the slot.
        if (adManager.isDownloadingSlotAds()) {
            // Returning here leaves completion to the listener, so onComplete is not called until
            // onSlotsDownloaded fires.
            adManagerListening.addSlotListener(
                slotListener(
                    adManagerListening = adManagerListening,
                    issue = issue,
                    adSlotName = adSlotName,
                    slotAds = slotAds,
                    completionListener = completionListener,
                )
            )
            return
        }

        performPageViews(model = issue, adSlotName = adSlotName, slotAds = slotAds, pageViewListener = completionListener)
    }

    private fun performPageViews(
        model: IssueViewModel,
        adSlotName: String,
        slotAds: SlotAds,
        pageViewListener: CompletionListener,
    ) {
        val nextAds = ArrayList<SlotAdInfo>()

        // The last spread won't contain ads
        val lastSpread = model.getSpread(model.spreadCount() - 1)
        for (spread in model.getSpreads()) {
            if (!spread.noAdsAfter() && spread != lastSpread) {
                Log.debug { "Calling nextFlightForSlot for slot '$adSlotName', spread index: ${spread.indexInIssue}" }
                // One flight is requested per eligible spread, in spread order. A spread with
                // indexInIssue 2 gets its flight at position 3, just after it, and a null flight
                // simply leaves that gap empty.
                val nextAd = slotAds.nextFlightForSlot(adSlotName)
                if (nextAd != null) {
                    Log.debug { "Got flight: $nextAd" }
                    nextAds.add(SlotAdInfo(nextAd, spread.indexInIssue + 1))
                }
            }
        }

        // All flights found are added in one call before the listener is told the work is
        // complete.
        model.addSlotInfos(nextAds)
        pageViewListener.onComplete()
    }

    // Performs the page views once the slot ads have been downloaded.
    private fun slotListener(
        adManagerListening: AdManagerListening,
        issue: IssueViewModel,
        adSlotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener,
    ) = object : SlotListener {
        override fun onSlotsDownloaded() {
            // The listener unregisters itself before placing flights, so it acts as a one-shot
            // callback for this issue.
            adManagerListening.removeSlotListener(this)
            performPageViews(
                model = issue,
                adSlotName = adSlotName,
                slotAds = slotAds,
                pageViewListener = completionListener,
            )
        }
    }
}
