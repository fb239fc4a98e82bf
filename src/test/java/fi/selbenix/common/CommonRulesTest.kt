/*
 * Checks three shared helpers: the app-wide lifecycle tracker that reports foreground and
 * background from activity starts and stops, the parser for timestamps that carry a zone, and the
 * recursive directory deletion helpers. Each test builds its own inputs, with real activities from
 * Robolectric and a fresh temporary directory.
 */
package fi.selbenix.common

import android.app.Activity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonRulesTest {

    @Test
    fun appGoesToBackgroundOnlyWhenItsLastStartedActivityStops() {
        val events = mutableListOf<String>()
        val lifecycle = ApplicationLifecycle(RuntimeEnvironment.getApplication(), object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() { events += "foreground" }
            override fun onAppToBackground() { events += "background" }
        })

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Only one of the two started activities has stopped and the other is still started, so no
        // background event may fire yet.
        first.pause().stop()
        assertFalse(lifecycle.appIsInBackground())
        second.pause().stop()

        // Each transition is reported once: a single foreground for the first start and a single
        // background for the last stop.
        assertEquals(listOf("foreground", "background"), events)
        assertTrue(lifecycle.appIsInBackground())
    }

    @Test
    fun datesAreReadWithTheirTimeZone() {
        // The +02:00 offset turns 06:00 into 04:00 UTC. This string and the next therefore name
        // the same instant apart from the .500 fraction, which is why the expected values differ
        // by exactly 500 ms.
        assertEquals(1733284800000, DateFormatProvider.parseWithTimeZone("2024-12-04T06:00:00+02:00")!!.time)
        assertEquals(1733284800500, DateFormatProvider.parseWithTimeZone("2024-12-04T04:00:00.500Z")!!.time)
        // A date without a time or zone is not accepted and yields null.
        assertNull(DateFormatProvider.parseWithTimeZone("2024-12-04"))
    }

    @Test
    fun deleteDirectoryRemovesTheTreeAndContentsDeletionKeepsTheDirectory() {
        val dir = Files.createTempDirectory("helpers").toFile()
        File(dir, "a/b").mkdirs()
        File(dir, "a/b/c.txt").writeText("c")
        File(dir, "d.txt").writeText("d")

        // Removing the contents must clear the nested subtree and the plain file alike while
        // leaving dir itself in place. deleteDirectory then removes a rebuilt tree together with
        // dir and reports true.
        Helpers.deleteDirectoryContents(dir)
        assertTrue(dir.exists() && dir.list()!!.isEmpty())
        File(dir, "e/f").mkdirs()
        assertTrue(Helpers.deleteDirectory(dir))
        assertFalse(dir.exists())
    }
}
