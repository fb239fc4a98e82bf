package fi.selbenix.editions.reader.crosswords

/**
 * The crosswords of a page, read by Gson from the page's JSON (its "crosswords" array) and written
 * back under that key.
 */
class CrosswordsPageModel(val crosswords: List<Any>?)
