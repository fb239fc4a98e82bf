// Part of the stand-in for the ad service's client (see ../AdManager.kt).
package fi.selbenix.ads.interfaces

interface AdManagerListening {
    fun addSlotListener(slotListener: SlotListener)

    fun removeSlotListener(slotListener: SlotListener)
}
