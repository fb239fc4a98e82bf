package fi.selbenix.richiefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final AtomicInteger fileRequests = new AtomicInteger();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (!exchange.getRequestURI().getPath().endsWith(".json")) {
                fileRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        served.put("/issue/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        served.put("/issue/b.txt", "bravo!".getBytes(StandardCharsets.UTF_8));
        served.put("/issue/pages/c.txt", "charlie".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serveManifest(long sizeOfC) {
        String json = "{\"files\":["
                + "{\"path\":\"a.txt\",\"url\":\"a.txt\",\"hash\":\"ha\",\"size\":5},"
                + "{\"path\":\"b.txt\",\"url\":\"b.txt\",\"hash\":\"hb\",\"size\":6},"
                + "{\"path\":\"pages/c.txt\",\"url\":\"pages/c.txt\",\"hash\":\"hc\",\"size\":" + sizeOfC + "}]}";
        served.put("/issue/manifest.json", json.getBytes(StandardCharsets.UTF_8));
    }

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

    private Fetch newFetch() throws Exception {
        File base = folder.newFolder();
        OkHttpClient client = new OkHttpClient();
        return new Fetch(base, new File(base, "fetch-temp"), () -> client);
    }

    @Test
    public void downloadsManifestFilesOnceIntoPlace() throws Exception {
        serveManifest(7);
        Fetch fetch = newFetch();
        File issue = folder.newFolder("issue");

        assertTrue(download(fetch, issue));
        assertEquals("alpha", new String(Files.readAllBytes(new File(issue, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("charlie", new String(Files.readAllBytes(new File(issue, "pages/c.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(issue, "manifest.json").isFile());
        assertEquals(3, fileRequests.get());

        // Again into the same folder and into another one: the files come from disk.
        assertTrue(download(fetch, issue));
        File copy = folder.newFolder("copy");
        assertTrue(download(fetch, copy));
        assertEquals("bravo!", new String(Files.readAllBytes(new File(copy, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, fileRequests.get());
    }

    @Test
    public void fileOfAnotherSizeFailsTheDownload() throws Exception {
        serveManifest(8);
        File issue = folder.newFolder("issue");

        assertFalse(download(newFetch(), issue));
        assertFalse(new File(issue, "pages/c.txt").exists());
        assertTrue(new File(issue, "a.txt").isFile());
    }

    @Test
    public void missingFileFailsTheDownload() throws Exception {
        serveManifest(7);
        served.remove("/issue/b.txt");
        File issue = folder.newFolder("issue");

        assertFalse(download(newFetch(), issue));
        assertFalse(new File(issue, "b.txt").exists());
    }

    @Test
    public void cleanupWaitsForADownloadStartedAfterIt() throws Exception {
        List<Runnable> arrivals = new ArrayList<>();
        List<Runnable> cleanups = new ArrayList<>();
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
        RunnableQueue inline = new RunnableQueue() {
            public void post(Runnable runnable) { runnable.run(); }
            public void postDelayed(long delayMillis, Runnable runnable) { cleanups.add(runnable); }
        };
        File base = folder.newFolder();
        File temp = new File(base, "fetch-temp");
        temp.mkdirs();
        Fetch fetch = new Fetch(base, temp, null, Runnable::run, inline, inline, inline, manifests);
        AtomicBoolean second = new AtomicBoolean();
        Download.DownloadDelegate ignore = new Download.DownloadDelegate() {
            public void onProgress(Download download, int completedFiles, int totalFiles) { }
            public void onComplete(Download download, boolean success) { }
        };

        fetch.startDownloadingManifest(base + "first", new File(base, "first.json").getPath(), base.getPath(), ignore);
        arrivals.remove(0).run();
        fetch.startDownloadingManifest(base + "second", new File(base, "second.json").getPath(), base.getPath(),
                new Download.DownloadDelegate() {
                    public void onProgress(Download download, int completedFiles, int totalFiles) { }
                    public void onComplete(Download download, boolean success) { second.set(success); }
                });
        assertEquals(1, cleanups.size());
        cleanups.get(0).run();
        arrivals.remove(0).run();

        assertTrue(second.get());
    }
}
