/*
 * Tests Downloader end to end against a small HTTP server on the loopback address. Downloads are
 * queued through the stub Engine, the same way the native engine queues them. Each test then polls
 * the Engine's call record for the worker's callback and checks the file it left behind. The
 * shared requests counter sees only fetches of /world.dat. A path with no handler, such as
 * /missing.dat, gets the server's 404 answer.
 */
package org.peldaren.vp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldaren.vp.engine.Engine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final byte[] WORLD = "world data".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private File folder;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/world.dat", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, WORLD.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(WORLD);
            }
        });
        // A response length of 0 makes HttpServer send a chunked body. The handler writes the data
        // and then throws without ending the body, so the client gets a stream that stops part
        // way. The download must fail and must not leave a partial file.
        server.createContext("/cut.dat", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(WORLD);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        folder = Files.createTempDirectory("downloads").toFile();
        // Setting up MainActivity starts the download workers (three threads named Downloader
        // Thread, as MainActivityTest counts). It also gives VPApplication its context. Without
        // this step no callback would ever arrive.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Queues a download as the engine does and waits for a worker's callback. */
    private String download(String path, File file) throws InterruptedException {
        long handle = Engine.queueDownload(url(path), file.getPath());
        // Waits at most 100 polls of 100 ms, about 10 seconds. It returns the last word of the
        // matching line, so "runDownloadCallback 3 true" gives "true". Handles only grow, and the
        // space after the handle keeps handle 1 from matching the line for handle 12.
        for (int i = 0; i < 100; i++) {
            for (String call : Engine.getCalls()) {
                if (call.startsWith("runDownloadCallback " + handle + " ")) return call.substring(call.lastIndexOf(' ') + 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no callback for " + path);
    }

    @Test
    public void workerFetchesQueuedUrlIntoItsFile() throws Exception {
        File file = new File(folder, "world.dat");
        assertEquals("true", download("/world.dat", file));
        assertArrayEquals(WORLD, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void existingFileSucceedsWithoutRequestAndMissingOrCutDownloadFails() throws Exception {
        File existing = new File(folder, "existing.dat");
        Files.write(existing.toPath(), new byte[] { 1 });
        assertEquals("true", download("/world.dat", existing));
        // The existing file holds one byte that differs from WORLD, yet it counts as a success
        // with no request made. A file that is already present is therefore not fetched again.
        assertEquals(0, requests.get());
        File missing = new File(folder, "missing.dat");
        assertEquals("false", download("/missing.dat", missing));
        assertFalse(missing.exists());
        File cut = new File(folder, "cut.dat");
        assertEquals("false", download("/cut.dat", cut));
        assertFalse(cut.exists());
    }

    @Test
    public void cachePathIsExternalCacheWithNomediaAndOldCacheMovedIn() throws Exception {
        // The test creates /sdcard if it is missing and plants an old vpcache there, holding a
        // textures folder and a loose file. getCachePath must move the folder into the external
        // cache, must not carry the loose file over, and must remove the old directory.
        File sdcard = new File("/sdcard");
        boolean madeSdcard = !sdcard.exists();
        File old = new File(sdcard, "vpcache");
        new File(old, "textures").mkdirs();
        Files.write(new File(old, "stale.dat").toPath(), new byte[] { 1 });
        try {
            String path = Downloader.getCachePath();
            File cache = VPApplication.getVpAppContext().getExternalCacheDir();
            // The cache path ends with a slash, so callers can append a file name straight to it.
            assertEquals(cache.getPath() + "/", path);
            assertTrue(new File(cache, ".nomedia").exists());
            assertTrue(new File(cache, "textures").isDirectory());
            assertFalse(new File(cache, "stale.dat").exists());
            assertFalse(old.exists());
        } finally {
            new File(old, "textures").delete();
            new File(old, "stale.dat").delete();
            old.delete();
            if (madeSdcard) sdcard.delete();
        }
    }
}
