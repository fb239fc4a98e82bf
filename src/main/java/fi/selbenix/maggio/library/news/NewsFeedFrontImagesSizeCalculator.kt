package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Sizes the front images of a news tab's feed for this device.
 */
class NewsFeedFrontImagesSizeCalculator(val context: Context, val tabConfiguration: TabConfiguration)
