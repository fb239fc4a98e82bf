// Stand-in for the ad service's ad view, which this build does not include: an empty view that shows nothing,
// since the stand-in AdManager never has an ad to give it.
package fi.selbenix.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    /** Listens to what happens in a shown ad. */
    interface Listener

    private var flight: SlotAdFlight? = null

    fun configure(flight: SlotAdFlight?, listener: Listener?) {
        this.flight = flight
    }

    fun didAppear() = Unit

    fun didDisappear() = Unit

    fun dispose() {
        flight = null
        removeAllViews()
    }
}
