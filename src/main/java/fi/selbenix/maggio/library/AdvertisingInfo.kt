package fi.selbenix.maggio.library

/**
 * The advertising id, and whether the user has limited ad tracking.
 */
class AdvertisingInfo(val identifier: String?, val isLimitTrackingEnabled: Boolean)
