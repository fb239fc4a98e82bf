/*
 * Runs the program from MaggioStandaloneApplication into LibraryActivity, with the app config
 * served either by a FileServer over a temporary folder or by a JDK HttpServer whose handlers can
 * be held back with latches. Tests decide the outcome from three views: the library container's
 * visibility, the launch error text and the launch log text. waitUntil pumps the main looper while
 * server threads answer, and idleFor moves the looper's clock ahead to reach timed retries and
 * delays. tearDown ends the activity and whichever servers a test started.
 */
package fi.selbenix.maggio.library

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.FileServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The program from its Application to the launch screen, against a server on the port that the
 * resource m_app_config_endpoint names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaggioStandaloneApplication::class)
class ProgramStartTest {
    /**
     * Each test gets a fresh temporary folder, so newFolder("served") can be called once in every
     * test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each test sets only the servers it needs; tearDown acts only on those that are not null.
     */
    private var fileServer: FileServer? = null
    private var httpServer: HttpServer? = null
    private var controller: ActivityController<LibraryActivity>? = null

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy so nothing from it outlives the test.
        controller?.pause()?.stop()?.destroy()
        fileServer?.close()
        // Stops at once (delay 0), without waiting for open exchanges.
        httpServer?.stop(0)
    }

    @Test
    fun startsAndShowsTheLibraryWithTheServersAppConfig() {
        // The app config's fields are served at /config with server_name "served".
        val served = serverFolder(appConfig("\"server_name\": \"served\""))
        fileServer = FileServer(served, PORT)

        val activity = launch()
        waitUntil { activity.libraryShown() }

        // A fresh UserProfile reads what is stored, so this shows that the launch stored the
        // served config.
        assertEquals("served", UserProfile.newInstance(activity).appConfig?.serverName)
    }

    /**
     * A missing app config shows its code and the sync is tried again after a while; a config
     * that is no JSON object shows the other code; a good one then ends the launch.
     */
    @Test
    fun aMissingOrWrongAppConfigEndsInItsLaunchError() {
        // The folder has no config file, so the request for it gets a 404.
        val served = folder.newFolder("served")
        fileServer = FileServer(served, PORT)

        val activity = launch()
        waitUntil { activity.errorText().contains(LaunchError.APP_CONFIG_404.code) }

        File(served, "config").writeText("not an app config")
        // Moves the main looper's clock 10 seconds ahead, so the scheduled retry of the sync runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { activity.errorText().contains(LaunchError.APP_CONFIG.code) }
        assertFalse(activity.libraryShown())

        // appConfig returns bare fields, so braces are added to make a JSON object.
        File(served, "config").writeText("{" + appConfig("\"server_name\": \"fixed\"") + "}")
        File(served, "issues.json").writeText("[]")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { activity.libraryShown() }
    }

    /**
     * With an app config stored, the launch goes on 2500 ms after it began even though the sync
     * has not ended.
     */
    @Test
    fun aStoredAppConfigLaunchesAfter2500MsWithoutTheSync() {
        // Holds the /config answer back until the end of the test, so the sync cannot finish.
        val answerConfig = CountDownLatch(1)
        // Answers 404 after the latch opens, or after at most 20 seconds.
        httpServer = httpServer(PORT, "/config") { exchange ->
            answerConfig.await(20, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(404, -1)
        }
        httpServer!!.createContext("/issues.json") { exchange -> exchange.use { respond(it, "[]") } }
        val context = RuntimeEnvironment.getApplication()
        // The config is stored before the launch; setAppConfig returning true shows it was
        // accepted.
        assertTrue(UserProfile.newInstance(context).setAppConfig("{" + appConfig("\"server_name\": \"stored\"") + "}"))

        val activity = launch()
        idleMain()
        // 2400 ms of looper time stays short of the 2500 ms delay, so the library must still be
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        idleMain()
        assertFalse(activity.libraryShown())

        // The extra 100 ms brings the total to 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitUntil { activity.libraryShown() }
        assertEquals("stored", UserProfile.newInstance(context).appConfig?.serverName)
        // Opens the latch so the blocked handler thread finishes instead of waiting out its 20
        // seconds.
        answerConfig.countDown()
    }

    /**
     * With an entitlements worker in the app config and a signed-in user, the library is shown
     * only after the worker answered.
     */
    @Test
    fun theLaunchWaitsForTheEntitlementsWorker() {
        val answerWorker = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        httpServer = httpServer(0, "/worker") { exchange ->
            answerWorker.await(20, TimeUnit.SECONDS)
            respond(exchange, "{\"entitlements\": [\"all-issues\"]}")
        }
        val workerUrl = "http://localhost:${httpServer!!.address.port}/worker"
        fileServer = FileServer(serverFolder(appConfig("\"entitlements_worker_url\": \"$workerUrl\"")), PORT)
        // A stored token makes the user count as signed in, which the worker wait requires.
        UserProfile.newInstance(RuntimeEnvironment.getApplication()).setTokenAuthorization("token")

        val activity = launch()
        waitUntil { activity.logText() == "Waiting for entitlements" }
        // Twenty more pumps while the worker is still held back, so the library must still be
        // hidden.
        repeat(20) { idleMain() }
        assertFalse(activity.libraryShown())

        answerWorker.countDown()
        waitUntil { activity.libraryShown() }
    }

    /**
     * The external sign-in service that the build holds (the stand-in) gets its button on the sign-in screen, and
     * its sign-in ends in its "not available" alert; a service that the build doesn't hold gets none.
     */
    @Test
    fun theSignInScreenOffersTheExternalServiceThatTheBuildHolds() {
        // Template for one external sign-in item; format fills in the authenticator name and the
        // title.
        val external = """{"type": "sign_in_external", "external_authenticator": "%s", "title": "%s"}"""
        // Both authenticators are listed, and the login view has a plain sign-in item plus one
        // external item for each.
        fileServer = FileServer(serverFolder(appConfig("\"external_authenticators\": [\"standin\", \"elsewhere\"], " +
            "\"login_view_configuration\": {\"items\": [{\"type\": \"sign_in\", \"title\": \"Sign in\", \"fields\": [], \"buttons\": []}, " +
            external.format("standin", "Stand-in service") + ", " + external.format("elsewhere", "Elsewhere") + "]}")), PORT)
        // The library must be shown first, so the served config is stored before LoginActivity
        // reads it.
        val library = launch()
        waitUntil { library.libraryShown() }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val bottom = login.findViewById<LinearLayout>(R.id.m_bottom_buttons)!!
        val buttons = (0 until bottom.childCount).map { bottom.getChildAt(it) }.filterIsInstance<Button>()
        // Only the service the build holds gets a button in the bottom row: no "Elsewhere", and no
        // button from the plain sign-in item.
        assertEquals(listOf("Stand-in service"), buttons.map { it.text.toString() })

        buttons.single().performClick()
        idleMain()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(login.getString(R.string.ui_error_code) + ": standin sign-in is not available",
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Keeps the controller so tearDown can end the activity.
     */
    private fun launch(): LibraryActivity {
        controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        return controller!!.get()
    }

    /**
     * Returns fields without braces: the library switch and the issue list URL on PORT, followed
     * by the caller's extra fields.
     */
    private fun appConfig(extra: String): String =
        "\"maggio_enabled\": true, \"editions_issue_list_url\": \"http://localhost:$PORT/issues.json\", $extra"

    /**
     * Lays out what a full launch requests: the config, an empty issue list and empty dist
     * entitlements.
     */
    private fun serverFolder(appConfigFields: String): File {
        val served = folder.newFolder("served")
        File(served, "config").writeText("{$appConfigFields}")
        File(served, "issues.json").writeText("[]")
        File(served, "dist").mkdirs()
        File(served, "dist/entitlements").writeText("{\"entitlements\": []}")
        return served
    }

    /**
     * Sends 200 with the exact body length, then writes and closes the body.
     */
    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The server listens on the loopback address only. Each exchange is closed after its handler
     * runs.
     */
    private fun httpServer(port: Int, path: String, handler: (HttpExchange) -> Unit): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext(path) { exchange -> exchange.use(handler) }
        // A cached pool lets other paths answer while one handler is blocked on a latch.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        return server
    }

    private fun LibraryActivity.libraryShown() = findViewById<View>(R.id.m_library_container)!!.visibility == View.VISIBLE

    private fun LibraryActivity.errorText() = findViewById<TextView>(R.id.m_launch_error_text)!!.text.toString()

    private fun LibraryActivity.logText() = findViewById<TextView>(R.id.m_launch_log_text)!!.text.toString()

    /**
     * The 10 ms sleep gives the server threads time between looper runs.
     */
    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /**
     * Fails after 15 seconds of wall-clock time; each round first checks the condition, then pumps
     * the main looper.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for the launch")
            idleMain()
        }
    }

    companion object {
        /**
         * The same port is hard-coded in the served URLs and in the other launch helpers.
         */
        const val PORT = 18780
    }
}
