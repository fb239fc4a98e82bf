package fi.selbenix.editions.reader.editions

/**
 * Whether crossword pages show their fillable boxes.
 */
data class CrosswordsConfig(
    val enabled: Boolean,
    val highlightColor: Int?,
)
