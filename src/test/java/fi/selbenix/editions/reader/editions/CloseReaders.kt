package fi.selbenix.editions.reader.editions

import android.app.Activity
import android.os.Looper
import fi.selbenix.editions.reader.EditionsReader
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Closes the screens still open, in the given order, then the reader instance. Compose's main dispatcher outlives
 * the test: what it has queued, and what the pages' rendering still hands it, runs first, or the looper's reset
 * drops it and the dispatcher waits for it in every later test.
 */
fun closeReaders(screens: List<ActivityController<out Activity>>) {
    screens.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    repeat(40) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    EditionsReader.invalidateInstance()
}
