package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.loopj.android.http.RequestParams;
import com.renvitix.sharedService.CacheManager;
import com.renvitix.sharedService.DownloadManager;
import com.renvitix.sharedService.wwDownloadListener;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The key/value cache and the file downloads that the engine's scripts call.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedServicesTest implements wwDownloadListener {
    private Activity activity;
    private HttpServer server;
    /**
     * Synchronized lists are used because server handler threads and download callbacks add to
     * them while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
    /**
     * The latch is released once, by the cancel test or at teardown. Until then each /slow request
     * waits up to 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Any path added here gets 404 from then on, so a name that once downloaded can be made to
     * fail.
     */
    private final Set<String> gone = ConcurrentHashMap.newKeySet();

    @Before
    public void startServer() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system choose a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getQuery and getFirst give null when the value is absent, so a request with no query
            // and no header is recorded as "/path?null null".
            requests.add(path + "?" + exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            if (path.startsWith("/slow")) {
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean missing = path.startsWith("/missing") || gone.contains(path);
            byte[] body = ((missing ? "no " : "body of ") + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        // A cached pool lets a /slow request block one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets any blocked /slow handler finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    @Override
    public void onDownloadComplete(String filePath) {
        outcomes.add("saved " + filePath);
    }

    @Override
    public void onDownloadFailed(int statusCode, String message) {
        outcomes.add("failed " + statusCode);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String saved(String folder, String name) throws Exception {
        // Downloads land under the activity's files directory, in the named folder, under the
        // URL's last path segment. If the file is absent, the assertion message lists every
        // outcome.
        File file = new File(activity.getFilesDir(), folder + "/" + name);
        assertTrue(outcomes.toString(), outcomes.contains("saved " + file.getPath()));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void cacheKeepsValuesPerComponentAndServiceInItsFile() throws Exception {
        CacheManager cache = new CacheManager();
        // Before init nothing is loaded, so lookups give null.
        assertNull(cache.getVal("game", "scores", "best"));
        cache.init(activity);
        cache.setCache("game", "scores", new HashMap<>(Map.of("best", "10", "last", "3")));
        // Setting a single key after a whole map updates that map's entry.
        cache.setCache("game", "scores", "last", "7");
        cache.setCache("robot", "names", "dash", "Rex");
        assertEquals("10", cache.getVal("game", "scores", "best"));
        assertEquals("7", cache.getVal("game", "scores", "last"));
        // The pair is stored under component + "_" + service.
        cache.setCache("a_b", "c", "k", "v");
        // "a_b" with "c" and "a" with "b_c" both join to "a_b_c", so they share one entry.
        assertEquals("v", cache.getVal("a", "b_c", "k"));

        // A fresh manager reads the file the first one wrote, so values survive a new instance.
        CacheManager reread = new CacheManager();
        reread.init(activity);
        assertEquals("10", reread.getVal("game", "scores", "best"));
        assertEquals("Rex", reread.getVal("robot", "names", "dash"));
        // clearCache removes one key and leaves the other pairs in place. clearAllCache then
        // empties everything.
        reread.clearCache("game", "scores", "best");
        assertNull(reread.getVal("game", "scores", "best"));
        assertEquals("Rex", reread.getVal("robot", "names", "dash"));
        reread.clearAllCache();
        assertNull(reread.getVal("robot", "names", "dash"));

        File file = new File(activity.getExternalFilesDir(null), "WWCache.json");
        // Unparseable file content is treated as an empty cache, and the manager can still store
        // new values.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        CacheManager corrupt = new CacheManager();
        corrupt.init(activity);
        assertNull(corrupt.getVal("robot", "names", "dash"));
        corrupt.setCache("robot", "names", "dot", "Pip");
        assertEquals("Pip", corrupt.getVal("robot", "names", "dot"));
    }

    @Test
    public void downloadsAreSavedInTheirFolder() throws Exception {
        DownloadManager downloads = new DownloadManager();
        downloads.downloadAndSave(url("/plain.txt"), activity, false, "songs", this);
        idleUntil(() -> outcomes.size() == 1);
        assertEquals("body of /plain.txt", saved("songs", "plain.txt"));

        downloads.downloadAndSave(url("/headed.txt"), activity, false, "songs", this,
                new Header[]{new BasicHeader("X-Token", "abc")});
        idleUntil(() -> outcomes.size() == 2);
        RequestParams params = new RequestParams();
        params.put("level", "3");
        // The params become the query string level=3.
        downloads.downloadAndSave(url("/query.txt"), activity, false, "maps", this, params);
        idleUntil(() -> outcomes.size() == 3);
        // The static main-thread variant saves the file the same way.
        DownloadManager.downloadAndSaveFromMainThread(url("/main.txt"), activity, false, "maps", this);
        idleUntil(() -> outcomes.size() == 4);

        assertTrue(requests.contains("/headed.txt?null abc"));
        // The headers go with their own download alone.
        assertTrue(requests.toString(), requests.contains("/query.txt?level=3 null"));
        assertEquals("body of /query.txt", saved("maps", "query.txt"));
        assertEquals("body of /main.txt", saved("maps", "main.txt"));

        downloads.downloadAndSave(url("/missing.txt"), activity, false, "songs", this);
        idleUntil(() -> outcomes.size() == 5);
        // A 404 is reported as failed with its status code.
        assertEquals("failed 404", outcomes.get(4));
        // The error answer is left under no name, and an earlier download of the same name stays.
        gone.add("/plain.txt");
        downloads.downloadAndSave(url("/plain.txt"), activity, false, "songs", this);
        idleUntil(() -> outcomes.size() == 6);
        assertEquals("failed 404", outcomes.get(5));
        assertEquals("body of /plain.txt", saved("songs", "plain.txt"));
        // The songs folder holds only the two successful downloads, since query.txt and main.txt
        // went to maps.
        assertEquals(Set.of("plain.txt", "headed.txt"), Set.of(new File(activity.getFilesDir(), "songs").list()));
        downloads.quit();
    }

    @Test
    public void aCancelledDownloadNeverSucceedsAndTheDialogShowsWhileItRuns() throws Exception {
        DownloadManager downloads = new DownloadManager();
        // With the dialog flag set, a ProgressDialog shows while the request runs. The returned
        // handler identifies the download to cancel.
        DownloadManager.DownloadSaveHandler slow = downloads.downloadAndSave(url("/slow.txt"), activity, true, "songs", this);
        idleUntil(() -> !requests.isEmpty() && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The cancel arrives while the server still holds the response. The sleeps let the
        // released response reach the client before the test checks that no save was reported and
        // that the dialog has closed.
        downloads.cancelDownload(slow);
        Thread.sleep(200);
        slowRelease.countDown();
        Thread.sleep(300);
        AppTestSupport.idleFor(300);
        assertFalse(outcomes.stream().anyMatch(o -> o.startsWith("saved")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A later download still works and closes its own dialog when it is done.
        downloads.downloadAndSave(url("/quick.txt"), activity, true, "songs", this);
        idleUntil(() -> outcomes.contains("saved " + new File(activity.getFilesDir(), "songs/quick.txt").getPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        downloads.quit();
    }
}
