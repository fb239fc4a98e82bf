// Stand-in for the ad service's ad view, which this build does not include: it renders no ad and shows a plain
// placeholder colour where the ad would be, with the identifier of the slot ad that it shows.
package fi.selbenix.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import fi.selbenix.common.R

class AdView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(context.getColor(R.color.m_ad_placeholder))
    }

    /** Listens to what happens in a shown ad. */
    interface Listener

    fun configure(flight: SlotAdFlight?, listener: Listener?) {
        removeAllViews()
        if (flight != null) {
            addView(TextView(context).apply {
                text = flight.adIdentifier
                gravity = Gravity.CENTER
                // Dark on the light placeholder, whatever the screen's theme
                setTextColor(Color.BLACK)
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    fun didAppear() = Unit

    fun didDisappear() = Unit

    fun dispose() {
        removeAllViews()
    }
}
