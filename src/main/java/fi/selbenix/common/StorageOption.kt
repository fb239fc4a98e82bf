package fi.selbenix.common

/** Where the app keeps its downloaded data: the app's internal storage or its external (shared) storage. */
enum class StorageOption {
    INTERNAL, EXTERNAL
}
