package fi.selbenix.common

/**
 * Page or screen orientation as stored in the issue JSON, with the integer codes of
 * android.content.res.Configuration (1 portrait, 2 landscape); any other code reads as INVALID.
 */
enum class Orientation(private val value: Int) {
    INVALID(0), PORTRAIT(1), LANDSCAPE(2);

    fun toInt(): Int = value

    companion object {
        @JvmStatic
        fun fromInt(value: Int): Orientation = entries.firstOrNull { it.value == value } ?: INVALID
    }
}
