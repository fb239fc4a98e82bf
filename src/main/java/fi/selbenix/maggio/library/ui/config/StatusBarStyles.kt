/*
 * Keeps one status bar style for the dark theme and one for the light theme, and turns the current
 * one into a light-bar flag.
 */
package fi.selbenix.maggio.library.ui.config

data class StatusBarStyles(
    val dark: StatusBarStyle = StatusBarStyle.Default,
    val light: StatusBarStyle = StatusBarStyle.Default
) {
    fun isAppearanceLightStatusBars(isDarkTheme: Boolean): Boolean? {
        // Default gives null instead of a flag; for example, isDarkTheme true with dark set to
        // LightAppearance returns true.
        return when (if (isDarkTheme) dark else light) {
            StatusBarStyle.LightAppearance -> true
            StatusBarStyle.DarkAppearance -> false
            StatusBarStyle.Default -> null
        }
    }
}
