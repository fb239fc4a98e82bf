package fi.selbenix.maggio.library

/**
 * The launch keeps this notifier for the news feed updates; nothing listens to it in this app.
 */
object UpdateNewsFeedsNotifier
