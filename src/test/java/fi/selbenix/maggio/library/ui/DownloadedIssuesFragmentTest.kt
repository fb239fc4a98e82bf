/*
 * Robolectric tests of DownloadedIssuesFragment host it in a minimal activity that records the
 * issues the fragment passes to onIssueSelected. library() builds issue archives on disk, writes
 * an issue list from their entries and configures IssueDownloader with inert listeners. It marks
 * the first issues as downloaded by copying their issue files into their issue directories, then
 * installs the catalog, ad manager and locale holders. The grid tests check names, selection
 * marks, delete mode and view holder lookup. One test instead starts LibraryActivity against a
 * local file server, downloads both issues and opens one in the reader.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.talentum.talouselama.R
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.LibraryIssue
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.closeReaders
import fi.selbenix.editions.stub.IssueArchiveBuilder
import fi.selbenix.maggio.library.MaggioStandaloneApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.stubs.FileServer
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DownloadedIssuesFragmentTest {
    /**
     * Host implements IssueCallbacks, so taps outside delete mode land in opened.
     */
    class Host : AppCompatActivity(), IssueCallbacks {
        val opened = mutableListOf<CatalogEntry>()
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // commitNow adds the fragment synchronously, so its views exist as soon as setup
            // returns.
            supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadedIssuesFragment.newInstance(0)).commitNow()
        }
        override fun onIssueSelected(issue: CatalogEntry, view: View, position: Int) { opened += issue }
    }

    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = EditionsReader.invalidateInstance()

    /** An issue list of the given issues, of which the first [downloaded] are on the device. */
    private fun library(names: List<String>, downloaded: Int): IssueCatalog {
        val served = File(context.cacheDir, "served")
        // nameUUIDFromBytes makes a name-based UUID, so the same issue name always gets the same
        // guid and directory.
        val entries = names.map { name ->
            val guid = UUID.nameUUIDFromBytes(name.toByteArray()).toString()
            IssueArchiveBuilder(guid, name).pages(1).writeTo(File(served, guid), "http://localhost:1/$guid")
            // Each entry is parsed into a JsonElement so that the list's toString renders it as
            // JSON.
            JsonParser.parseString(File(served, "$guid/issue-list-entry.json").readText())
        }
        // A list of JsonElements prints as "[a, b]" with each element as JSON, so the file reads
        // {"issues":[...]}.
        File(context.filesDir, "editions-issue-list.json").writeText("{\"issues\":$entries}")
        val catalog = IssueCatalog(context) { null }
        val adManager = AdManager.create(context, "test", StorageOption.INTERNAL, URLDownloadQueue("ads", context))
        IssueDownloader.configure(context, StorageOption.INTERNAL, catalog,
            object : IssueDownloader.ConfigProvider {
                override fun dataEncryptionIv(): String? = null
                override fun dataEncryptionKey(): String? = null
                override fun isPreview() = false
                override fun issueMaxZoomFactor() = 3f
                override fun isDebug() = false
            },
            object : IssueDownloader.EventListener {
                override fun onIssueDownloadStarted(entry: CatalogEntry) = Unit
                override fun onIssueDownloadFinished(entry: CatalogEntry) = Unit
                override fun onIssueDownloadFailed(entry: CatalogEntry, error: Exception) = Unit
            },
            object : IssueDownloader.ErrorHandler {
                override fun onIssueDownloadError(entry: CatalogEntry, error: Exception) = Unit
            },
            object : IssueDownloader.MaggioConfigurator {
                // Configures EditionsReader only if no instance exists yet, using the ad manager
                // and the default display.
                override fun ensureMaggio() {
                    if (!EditionsReader.isInstanceConfigured()) {
                        EditionsReader.configureInstance(adManager, context.getSystemService(android.view.WindowManager::class.java)!!.defaultDisplay, context)
                    }
                }
            })
        // Only the first downloaded catalog issues get issue.json in their issue directory; for
        // example, names A, B, C with 2 leave C out of the grid.
        catalog.issues.take(downloaded).forEach {
            File(served, "${it.guid}/issue.json").copyTo(File(IssueDownloader.issueDirectory(it.guid), LibraryIssue.ISSUE_JSON))
        }
        shadowOf(context).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        IssueCatalogHolder.setIssueCatalog(catalog)
        AdManagerHolder.configure(adManager)
        LocaleContextHolder.configure(context)
        return catalog
    }

    /**
     * Idles after setup so work posted during creation has run before the grid is read.
     */
    private fun open(): Host = Robolectric.buildActivity(Host::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Host.grid() = findViewById<RecyclerView>(R.id.m_grid)!!
    /**
     * Children whose view holder is not an IssueViewHolder are skipped, so names and selection
     * marks cover only issue cells.
     */
    private fun Host.cells() = (0 until grid().childCount).map { grid().getChildAt(it) }.filter { grid().getChildViewHolder(it) is IssueViewHolder }
    private fun Host.names() = cells().map { it.findViewById<TextView>(R.id.m_name)!!.text.toString() }
    private fun Host.selected() = cells().map { it.findViewById<View>(R.id.m_issue_selected_mark)!!.visibility == View.VISIBLE }
    private fun Host.click(id: Int) { findViewById<View>(id)!!.performClick(); idle() }

    @Test
    fun showsDownloadedIssuesAndOpensTheTappedOne() {
        library(listOf("Issue A", "Issue B", "Issue C"), downloaded = 2)
        val host = open()

        assertEquals(listOf("Issue A", "Issue B"), host.names())
        assertEquals(View.GONE, host.findViewById<View>(android.R.id.empty)!!.visibility)
        host.cells()[1].performClick()
        assertEquals(listOf("Issue B"), host.opened.map { it.name })
    }

    /** From the program's start: the launcher shows the downloaded issues, and a tap opens one in the reader. */
    @Test
    @Config(application = MaggioStandaloneApplication::class)
    fun theLauncherShowsDownloadedIssuesAndOpensOneInTheReader() {
        // The issue archives, their list, the app config and an empty entitlements document are
        // served from this directory on port 18780, which the config's issue list URL also names.
        val served = File(context.cacheDir, "served-start")
        val entries = listOf("Issue A", "Issue B").map { name ->
            val guid = UUID.nameUUIDFromBytes(name.toByteArray()).toString()
            // Two pages and a cover link to an example.com story, which the link opener stubbed
            // below recognises.
            IssueArchiveBuilder(guid, name).pages(2).coverLink("https://example.com/story").writeTo(File(served, guid), "http://localhost:18780/$guid")
            File(served, "$guid/issue-list-entry.json").readText()
        }
        File(served, "issues.json").writeText(entries.joinToString(",", "[", "]"))
        File(served, "config").writeText("{\"maggio_enabled\": true, \"richie_app_id\": \"magazine\", \"editions_issue_list_url\": \"http://localhost:18780/issues.json\"}")
        File(served, "dist").mkdirs()
        File(served, "dist/entitlements").writeText("{\"entitlements\": []}")
        shadowOf(context).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // use closes the server when the block ends, even when an assertion fails.
        FileServer(served, 18780).use {
            val controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
            val activity = controller.get()
            waitUntil { activity.findViewById<View>(R.id.m_library_container)!!.visibility == View.VISIBLE }
            waitUntil { IssueCatalogHolder.getIssueCatalog()?.issues?.size == 2 }
            // Downloads are started explicitly, once the catalog has loaded both entries.
            IssueCatalogHolder.getIssueCatalog()!!.issues.forEach { IssueDownloader.downloadIssue(it) }
            // There are three children for two issues; the test takes the issue cells from index 1
            // on, so the first child is something else.
            waitUntil { activity.findViewById<RecyclerView>(R.id.m_grid)?.let { grid -> grid.childCount == 3 } == true }
            val grid = activity.findViewById<RecyclerView>(R.id.m_grid)!!
            val cells = (1 until grid.childCount).map { grid.getChildAt(it) }
            assertEquals(listOf("Issue A", "Issue B"), cells.map { it.findViewById<TextView>(R.id.m_name)!!.text.toString() })

            cells[1].performClick()
            var started: android.content.Intent? = null
            // nextStartedActivity is polled until the library has started something, and that
            // intent is kept to build the reader.
            waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
            assertEquals(EditionsReaderActivity::class.java.name, started!!.component!!.className)

            // The reader shows the issue. Its cover links to a page that the host's universal link opener takes: the
            // program's link delegate closes the reader and hands the link on.
            val opened = mutableListOf<String>()
            // The stub treats example.com URLs as universal links and records each one with its
            // navigation source; it never calls completion.
            Provider.universalLinkOpener.observable.onNext(ProviderActivityLifecycleCurrentValueWrapper.CurrentValue(object : UniversalLinkOpener {
                override fun isUniversalLink(url: String) = url.startsWith("https://example.com/")
                override fun tryToOpenUniversalLink(url: String, navigationSource: NavigationSource, activity: android.app.Activity?, completion: (Boolean) -> Unit) {
                    opened += "$url from $navigationSource"
                }
            }))
            val readerController = Robolectric.buildActivity(EditionsReaderActivity::class.java, started).setup()
            val reader = readerController.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            // Laid out as a frame would (Robolectric draws none), then tapped in the middle
            fun root(view: View): RootForTest? = view as? RootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
            // root() searches the hierarchy depth-first and returns the first view that is a
            // RootForTest, which is then measured and laid out.
            root(reader.window.decorView)!!.measureAndLayoutForTest()
            val downTime = SystemClock.uptimeMillis()
            // A DOWN and an UP with the same down time at the centre of the decor view, with 50 ms
            // of idling after each, make one tap.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val decor = reader.window.decorView
                decor.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, decor.width / 2f, decor.height / 2f, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            // Each check first idles 100 ms, since the reader finishes only after the link
            // delegate has run.
            waitUntil {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                reader.isFinishing
            }
            // Exactly one link was handed on, from the Editions navigation source.
            assertEquals(listOf("https://example.com/story from Editions"), opened)
            // Clears the stub so the opener holds no value after the test.
            Provider.universalLinkOpener.observable.onNext(ProviderActivityLifecycleCurrentValueWrapper.CurrentValue(null))
            closeReaders(listOf(readerController, controller))
        }
    }

    /**
     * Polls condition against a 20-second deadline. Each pass drains the main looper and sleeps 10
     * ms, giving work on other threads real time. Once the deadline passes with the condition
     * still false, the assertion fails with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun emptyLibraryShowsItsMessage() {
        library(listOf("Issue A"), downloaded = 0)
        val host = open()

        val empty = host.findViewById<TextView>(android.R.id.empty)!!
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(context.getString(R.string.ui_my_library_empty_msg), empty.text.toString())
        // With no downloaded issue the grid has no children at all.
        assertEquals(0, host.grid().childCount)
    }

    @Test
    fun selectingInDeleteModeDeletesOnlyTheSelectedIssue() {
        val catalog = library(listOf("Issue A", "Issue B"), downloaded = 2)
        val host = open()
        val deleteButton = host.findViewById<View>(R.id.m_toolbar_delete_items_delete)!!

        // Entering delete mode leaves delete disabled until an issue is selected.
        host.click(R.id.m_toolbar_delete_items_edit_inactive)
        assertFalse(deleteButton.isEnabled)
        // In delete mode a tap marks the issue instead of opening it, so opened stays empty.
        host.cells()[1].performClick()
        idle()
        assertEquals(listOf(false, true), host.selected())
        assertTrue(deleteButton.isEnabled)
        assertTrue(host.opened.isEmpty())

        // Deleting removes issue B from the grid, from the catalog's downloaded issues and from
        // disk, while A's directory stays.
        host.click(R.id.m_toolbar_delete_items_delete)
        assertEquals(listOf("Issue A"), host.names())
        assertEquals(listOf("Issue A"), catalog.downloadedIssues.map { it.name })
        assertFalse(IssueDownloader.issueDirectory(catalog.issues[1].guid).exists())
        assertTrue(IssueDownloader.issueDirectory(catalog.issues[0].guid).exists())
        // Deleting leaves delete mode: a tap opens again.
        host.cells()[0].performClick()
        assertEquals(listOf("Issue A"), host.opened.map { it.name })
    }

    @Test
    fun selectAllTogglesEveryIssueAndDoneClearsTheSelection() {
        library(listOf("Issue A", "Issue B", "Issue C"), downloaded = 3)
        val host = open()

        host.click(R.id.m_toolbar_delete_items_edit_inactive)
        // Select marks every issue, and pressing it again clears them all.
        host.click(R.id.m_toolbar_delete_items_select)
        assertEquals(listOf(true, true, true), host.selected())
        host.click(R.id.m_toolbar_delete_items_select)
        assertEquals(listOf(false, false, false), host.selected())

        host.cells()[0].performClick()
        // Done clears the one selected issue.
        host.click(R.id.m_toolbar_delete_items_done)
        assertEquals(listOf(false, false, false), host.selected())
    }

    @Test
    fun findsTheCellOfAnIssueAtTheTopOfAScrolledGrid() {
        library((1..12).map { "Issue $it" }, downloaded = 12)
        val host = open()
        val grid = host.grid()
        // After the scroll, measure and layout are forced by hand at the grid's current size so
        // the children match the scrolled position.
        grid.scrollToPosition(12)
        idle()
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.height, View.MeasureSpec.EXACTLY))
        grid.layout(grid.left, grid.top, grid.right, grid.bottom)

        val first = grid.getChildViewHolder(grid.getChildAt(0))
        assertTrue(first is IssueViewHolder)
        val fragment = host.supportFragmentManager.fragments.single() as DownloadedIssuesFragment
        // Looking up the view holder by the issue id of the top child must find it.
        assertNotNull(fragment.getIssueViewHolder((first as IssueViewHolder).issueId))
    }
}
