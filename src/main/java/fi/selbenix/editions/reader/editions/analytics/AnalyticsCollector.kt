package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.Page

/**
 * Hands the pages the analytics calls they make; didStartFillingCrossword is called with the page
 * whose crossword the user began to fill.
 */
class AnalyticsCollector(val didStartFillingCrossword: (Page) -> Unit)
