// Stand-in for the ad service's ad view, which this build does not include: it renders no ad (the stand-in
// AdManager has none to give it) and shows a plain placeholder colour where the ad would be.
package fi.selbenix.ads

import android.content.Context
import android.widget.FrameLayout
import fi.selbenix.common.R

class AdView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(context.getColor(R.color.m_ad_placeholder))
    }

    /** Listens to what happens in a shown ad. */
    interface Listener

    fun configure(flight: SlotAdFlight?, listener: Listener?) {}

    fun didAppear() = Unit

    fun didDisappear() = Unit

    fun dispose() {
        removeAllViews()
    }
}
