package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.reader.EditionsReader

/** The editions reader as the host program drives it. */
class Editions(private val context: Context) {
    /** Closes every open reader: a close-edition broadcast that names no edition. */
    fun closeEditionReader() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(EditionsReader.ACTION_CLOSE_EDITION))
    }
}
