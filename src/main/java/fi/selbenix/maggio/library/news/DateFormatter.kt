package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats times of day in the 24-hour or 12-hour form that the device uses.
 */
class DateFormatter(private val is24HourFormat: Boolean) {
    fun formatTime(date: Date): String =
        SimpleDateFormat(if (is24HourFormat) "HH:mm" else "h:mm a", Locale.getDefault()).format(date)
}
