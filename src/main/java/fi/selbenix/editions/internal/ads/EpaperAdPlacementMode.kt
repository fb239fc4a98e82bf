package fi.selbenix.editions.internal.ads

/**
 * Where the ads of an e-paper issue come from: placed in the issue by the publisher, or inserted
 * while reading.
 */
enum class EpaperAdPlacementMode {
    PREPLACED,
    DYNAMIC,
}
