/*
 * Checks Fetch's manifest downloads against a FileServer serving a temporary folder. Each test
 * writes a manifest that lists files with their expected sizes, downloads it into a folder, and
 * reads the success flag the delegate reports. The download helper blocks on a latch until
 * onComplete, so every download ends before the test asserts. Files already fetched are expected
 * to be reused from disk after the server loses them, while a size mismatch or a missing file must
 * fail the download. The last test swaps in a stub manifest downloader and inline queues to
 * control when a manifest arrives relative to a delayed cleanup.
 */
package fi.selbenix.richiefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import fi.selbenix.maggio.library.MaggioStandaloneApplication;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.library.util.FetchHolder;
import fi.selbenix.stubs.FileServer;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File served;
    private FileServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        served = folder.newFolder("served");
        new File(served, "issue/pages").mkdirs();
        write(new File(served, "issue/a.txt"), "alpha");
        write(new File(served, "issue/b.txt"), "bravo!");
        write(new File(served, "issue/pages/c.txt"), "charlie");
        server = new FileServer(served, 0);
        // Built from the port the server reports rather than the 0 it was given, so the URLs
        // follow the port it actually listens on.
        base = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The declared sizes match the served bytes: alpha is 5, bravo! is 6 and charlie is 7. sizeOfC
     * lets a test declare c.txt with a wrong size, as 8 does.
     */
    private void serveManifest(long sizeOfC) throws Exception {
        write(new File(served, "issue/manifest.json"), "{\"files\":["
                + "{\"path\":\"a.txt\",\"url\":\"a.txt\",\"hash\":\"ha\",\"size\":5},"
                + "{\"path\":\"b.txt\",\"url\":\"b.txt\",\"hash\":\"hb\",\"size\":6},"
                + "{\"path\":\"pages/c.txt\",\"url\":\"pages/c.txt\",\"hash\":\"hc\",\"size\":" + sizeOfC + "}]}");
    }

    /**
     * Saves the manifest inside destination, then waits up to 20 seconds for onComplete. A timeout
     * fails the test through assertTrue instead of returning false. Progress callbacks are
     * ignored.
     */
    private boolean download(Fetch fetch, File destination) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        fetch.startDownloadingManifest(base + "issue/manifest.json", new File(destination, "manifest.json").getPath(),
                destination.getPath(), new Download.DownloadDelegate() {
                    @Override
                    public void onProgress(Download download, int completedFiles, int totalFiles) {
                    }

                    @Override
                    public void onComplete(Download download, boolean success) {
                        result.set(success);
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    /** Made as the app's launch makes it, over the app's networking. */
    private Fetch newFetch() {
        Context context = RuntimeEnvironment.getApplication();
        return new Fetch(context.getFilesDir(), new File(context.getFilesDir(), "fetch-temp"),
                AppdataNetworkingPrivateApi.INSTANCE.createAppdataNetworking(context));
    }

    /** The program's own Fetch, made as its Application starts. */
    @Test
    @Config(application = MaggioStandaloneApplication.class)
    public void downloadsManifestFilesOnceIntoPlace() throws Exception {
        serveManifest(7);
        // Taken from FetchHolder, which the configured Application sets up, so this test exercises
        // the app's own instance.
        Fetch fetch = FetchHolder.INSTANCE.getFetch();
        File issue = folder.newFolder("issue");

        assertTrue(download(fetch, issue));
        assertEquals("alpha", read(new File(issue, "a.txt")));
        assertEquals("charlie", read(new File(issue, "pages/c.txt")));
        assertTrue(new File(issue, "manifest.json").isFile());

        // The files are gone from the server: asking again, into the same folder or another one,
        // takes them from disk.
        new File(served, "issue/a.txt").delete();
        new File(served, "issue/b.txt").delete();
        new File(served, "issue/pages/c.txt").delete();
        assertTrue(download(fetch, issue));
        File copy = folder.newFolder("copy");
        assertTrue(download(newFetch(), copy));
        assertEquals("bravo!", read(new File(copy, "b.txt")));
    }

    @Test
    public void fileOfAnotherSizeFailsTheDownload() throws Exception {
        // c.txt is declared as 8 bytes while 7 are served. The download fails and c.txt is not
        // left in place, yet a.txt, whose size matches, stays.
        serveManifest(8);
        File issue = folder.newFolder("issue");

        assertFalse(download(newFetch(), issue));
        assertFalse(new File(issue, "pages/c.txt").exists());
        assertTrue(new File(issue, "a.txt").isFile());
    }

    @Test
    public void missingFileFailsTheDownload() throws Exception {
        serveManifest(7);
        // The file is deleted from the server only, so the manifest still names b.txt but nothing
        // can be served for it.
        new File(served, "issue/b.txt").delete();
        File issue = folder.newFolder("issue");

        assertFalse(download(newFetch(), issue));
        assertFalse(new File(issue, "b.txt").exists());
    }

    @Test
    public void cleanupWaitsForADownloadStartedAfterIt() throws Exception {
        List<Runnable> arrivals = new ArrayList<>();
        List<Runnable> cleanups = new ArrayList<>();
        // Stub manifest downloader: start writes an empty file list to the destination at once but
        // holds back completion in arrivals, so the test decides when each manifest arrives.
        IFileDownloadFactory manifests = (url, destinationPath, prioritized) -> new IFileDownload() {
            public String getDestinationPath() { return destinationPath; }
            public void cancel() { }
            public void start(Listener listener) {
                try {
                    Files.write(new File(destinationPath).toPath(), "{\"files\":[]}".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                arrivals.add(() -> listener.onComplete(true));
            }
        };
        // post runs the task at once; postDelayed is only recorded in cleanups, to be run by hand
        // later.
        RunnableQueue inline = new RunnableQueue() {
            public void post(Runnable runnable) { runnable.run(); }
            public void postDelayed(long delayMillis, Runnable runnable) { cleanups.add(runnable); }
        };
        File base = folder.newFolder();
        File temp = new File(base, "fetch-temp");
        temp.mkdirs();
        // Built with the stub factory and inline queues, so every step below runs synchronously on
        // this thread.
        Fetch fetch = new Fetch(base, temp, null, Runnable::run, inline, inline, inline, manifests);
        AtomicBoolean second = new AtomicBoolean();
        Download.DownloadDelegate ignore = new Download.DownloadDelegate() {
            public void onProgress(Download download, int completedFiles, int totalFiles) { }
            public void onComplete(Download download, boolean success) { }
        };

        fetch.startDownloadingManifest(base + "first", new File(base, "first.json").getPath(), base.getPath(), ignore);
        // The first manifest arrives, and with no files listed its download finishes.
        arrivals.remove(0).run();
        fetch.startDownloadingManifest(base + "second", new File(base, "second.json").getPath(), base.getPath(),
                new Download.DownloadDelegate() {
                    public void onProgress(Download download, int completedFiles, int totalFiles) { }
                    public void onComplete(Download download, boolean success) { second.set(success); }
                });
        // Exactly one delayed run is pending at this point. Running it while the second manifest
        // is still held back, then letting that manifest arrive, must still end in success.
        assertEquals(1, cleanups.size());
        cleanups.get(0).run();
        arrivals.remove(0).run();

        assertTrue(second.get());
    }
}
