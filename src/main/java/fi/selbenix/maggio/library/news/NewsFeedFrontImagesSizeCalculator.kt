package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Sizes the front images of a news tab's feed for this device; nothing in the app asks it yet.
 */
class NewsFeedFrontImagesSizeCalculator(context: Context, tabConfiguration: TabConfiguration)
