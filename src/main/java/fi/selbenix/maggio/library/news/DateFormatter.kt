package fi.selbenix.maggio.library.news

/**
 * Formats times of day in the 24-hour or 12-hour form that the device uses; the app asks it for
 * nothing yet.
 */
class DateFormatter(is24HourFormat: Boolean)
