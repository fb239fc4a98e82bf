/*
 * Turns a status bar style string into one of three appearance values.
 */
package fi.selbenix.maggio.library.ui.config

enum class StatusBarStyle {
    LightAppearance,
    DarkAppearance,
    Default;

    companion object {
        /**
         * "black" gives LightAppearance and "white" gives DarkAppearance; null or any other text,
         * including other letter case, throws IllegalArgumentException.
         */
        fun fromString(value: String?) = when (value) {
            "black" -> LightAppearance
            "white" -> DarkAppearance
            "default" -> Default
            else -> throw IllegalArgumentException("Unknown value: $value")
        }
    }
}
