package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatProvider {
    private val patterns = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /**
     * An ISO 8601 date and time with its time zone ("2024-12-04T06:00:00+02:00", "…Z", with or without
     * milliseconds); null when the text is null or not such a date.
     */
    fun parseWithTimeZone(text: String?): Date? {
        if (text == null) return null
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text)
            } catch (e: ParseException) {
                // tried with the next pattern
            }
        }
        Log.warn("Not a date with a time zone: $text")
        return null
    }
}
