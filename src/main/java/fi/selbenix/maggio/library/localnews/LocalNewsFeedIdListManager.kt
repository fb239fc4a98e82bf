package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences

/**
 * The local news feeds that the user picked, kept in the shared preferences; nothing in the app
 * reads or sets them yet.
 */
class LocalNewsFeedIdListManager(sharedPreferences: SharedPreferences)
