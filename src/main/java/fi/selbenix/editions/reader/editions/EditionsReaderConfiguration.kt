/*
 * Holds the reader's crossword settings and its dynamic-ads flag.
 */
package fi.selbenix.editions.reader.editions

data class EditionsReaderConfiguration(
    val crosswordsConfig: CrosswordsConfig,
    val useDynamicAds: Boolean)
