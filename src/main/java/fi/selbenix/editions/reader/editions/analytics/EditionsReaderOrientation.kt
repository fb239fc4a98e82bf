/*
 * Device orientation for reader events; description is the analytics name.
 */
package fi.selbenix.editions.reader.editions.analytics

enum class EditionsReaderOrientation(val description: String) {
    Portrait("portrait"),
    Landscape("landscape")
}
