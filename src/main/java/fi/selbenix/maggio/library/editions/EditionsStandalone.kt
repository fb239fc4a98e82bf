package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Editions

/** The editions reader of the standalone program, set in Provider once the reader is configured. */
class EditionsStandalone(val editions: Editions)
