// Part of the stand-in for the ad service's client (see ../AdManager.kt).
package fi.selbenix.ads.interfaces

interface SlotListener {
    fun onSlotsDownloaded()
}
