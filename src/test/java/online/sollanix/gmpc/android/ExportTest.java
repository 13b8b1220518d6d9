/*
 * Drives the app's file exports end to end against an HttpServer on a free local port. serve
 * installs a stream handler that sends every https URL's path and query there, and answer replies
 * from ANSWERS by request path, or waits on RELEASE and then answers 404. Each test starts an
 * export through the WebView's download listener or its link handling, then await idles the looper
 * until a share chooser starts or the FAILED line appears. Successful exports are read back
 * through their content URI, and failed ones are checked to leave nothing under the cache's
 * exports directory.
 */
package online.sollanix.gmpc.android;

import static online.sollanix.gmpc.android.Screens.business;
import static online.sollanix.gmpc.android.Screens.idle;
import static online.sollanix.gmpc.android.Screens.request;
import static online.sollanix.gmpc.android.Screens.shown;
import static online.sollanix.gmpc.android.Screens.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Exports against a server on this machine, to which the https origin is routed. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String ORIGIN = AppPolicy.PRODUCTION;
    /**
     * The line the app shows for each failed export here; await takes it as the end of an export
     * that started no activity.
     */
    private static final String FAILED = "导出未完成。文件需小于50MiB，请检查网络后重新点击导出。";
    /** Each path's answer: status, content type, Content-Disposition or null, and body size. */
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
    /**
     * Holds unlisted paths open so the slow export stays in flight while a second one starts. It
     * is counted down once, after which every unlisted path answers 404 at once; the 10 second
     * timeout bounds the wait if it never is.
     */
    private static final CountDownLatch RELEASE = new CountDownLatch(1);
    private static int port;

    @BeforeClass
    public static void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ExportTest::answer);
        server.start();
        port = server.getAddress().getPort();
        // A stream handler factory can be installed only once per JVM, so this runs once per
        // class. Returning null for other protocols keeps their default handlers, and url.getFile
        // keeps path and query while the host and port are dropped.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Object[] answer = ANSWERS.get(exchange.getRequestURI().getPath());
        if (answer == null) {
            try { RELEASE.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            answer = new Object[]{404, "text/plain", null, 1L};
        }
        exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
        // Without this header the app names the file itself; the second export expects
        // document.png for /api/v1/jobs/7/document served as image/png.
        if (answer[2] != null) exchange.getResponseHeaders().set("Content-Disposition", (String) answer[2]);
        // The entry must hold a Long, as in 3000L, or this cast fails. The length sent is -1 for
        // no body, 0 for chunked, else the exact size: 0 gives -1, 3000 gives 3000, and 50 MiB
        // plus one byte goes chunked.
        long size = (long) answer[3];
        // A body over 1 MiB is sent chunked, so only the streamed count can stop it.
        exchange.sendResponseHeaders((int) answer[0], size == 0 ? -1 : size > 1 << 20 ? 0 : size);
        try (OutputStream body = exchange.getResponseBody()) {
            byte[] chunk = new byte[64 * 1024];
            // Each byte is its own offset in the body cast to byte, the pattern body() builds for
            // comparison. For 70000 bytes the loop writes 65536 and then 4464.
            for (long sent = 0; sent < size; sent += chunk.length) {
                for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (sent + i);
                body.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
            }
        } catch (IOException ignored) {
            // The app hung up on a body it refused.
        }
    }

    private static byte[] body(long size) {
        byte[] bytes = new byte[(int) size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        return bytes;
    }

    /** Idles the main looper until the export has handed on a chooser or shown its line. */
    private static Intent await(Activity activity) throws InterruptedException {
        // Polls for up to about ten seconds, a thousand rounds of idling plus a 10 ms sleep, and
        // returns the started chooser, or null once the failure line shows first.
        for (int i = 0; i < 1000; i++) {
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null || shown(activity, FAILED)) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("the export did not end");
    }

    private static File[] exports(Activity activity) {
        File[] jobs = new File(activity.getCacheDir(), "exports").listFiles();
        return jobs == null ? new File[0] : jobs;
    }

    @Test
    public void exportsReachTheShareChooserThroughTheFileProvider() throws Exception {
        // The content type carries a charset parameter that the shared intent is expected to drop,
        // and the disposition supplies the name report.pdf.
        ANSWERS.put("/api/v1/files/a1/download",
            new Object[]{200, "application/pdf; charset=binary", "attachment; filename=\"report.pdf\"", 3000L});
        ANSWERS.put("/api/v1/jobs/7/document", new Object[]{200, "image/png", null, 70000L});
        Activity activity = business().get();
        WebView web = web(activity);
        shadowOf(web).getDownloadListener()
            .onDownloadStart(ORIGIN + "/api/v1/files/a1/download", "agent", null, "application/pdf", 3000);
        assertShared(activity, "report.pdf", "application/pdf", body(3000));
        // A link to an export endpoint is taken over, returning true, and runs the same export as
        // the download listener.
        assertTrue(shadowOf(web).getWebViewClient()
            .shouldOverrideUrlLoading(web, request(ORIGIN + "/api/v1/jobs/7/document", true, true)));
        assertShared(activity, "document.png", "image/png", body(70000));
    }

    /**
     * Checks that the chooser wraps an ACTION_SEND with a read grant, that EXTRA_STREAM and the
     * clip data hold the same content URI under the package's .files authority, and that reading
     * it yields exactly the served bytes.
     */
    private static void assertShared(Activity activity, String name, String type, byte[] bytes) throws Exception {
        Intent chooser = await(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".files", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, input.readAllBytes());
        }
    }

    @Test
    public void failedExportsShowTheirLineAndLeaveNoFile() throws Exception {
        Activity activity = business().get();
        // A host other than the origin is refused with its own line, so this case needs no ANSWERS
        // entry.
        shadowOf(web(activity)).getDownloadListener()
            .onDownloadStart("https://evil.example/api/v1/files/a/download", "agent", null, "application/pdf", 1);
        assertTrue(shown(activity, "仅支持导出本站文件。"));

        // One path per rejection: an error status, an HTML page, JSON, an empty body, and one byte
        // over 50 MiB sent chunked.
        ANSWERS.put("/api/v1/files/missing/download", new Object[]{404, "application/pdf", null, 10L});
        ANSWERS.put("/api/v1/files/page/download", new Object[]{200, "text/html; charset=utf-8", null, 10L});
        ANSWERS.put("/api/v1/files/json/download", new Object[]{200, "application/json", null, 10L});
        ANSWERS.put("/api/v1/files/empty/download", new Object[]{200, "application/pdf", null, 0L});
        ANSWERS.put("/api/v1/files/huge/download",
            new Object[]{200, "application/pdf", null, 50L * 1024 * 1024 + 1});
        for (String id : new String[]{"missing", "page", "json", "empty", "huge"}) {
            Activity exporting = business().get();
            shadowOf(web(exporting)).getDownloadListener()
                .onDownloadStart(ORIGIN + "/api/v1/files/" + id + "/download", "agent", null, null, -1);
            assertNull(id, await(exporting));
            assertEquals(id, 0, exports(exporting).length);
        }

        // slow has no entry, so its handler blocks on RELEASE and the first export is still
        // running when other starts and gets the busy line. Releasing lets slow end in a 404 and
        // the failure line.
        Activity busy = business().get();
        shadowOf(web(busy)).getDownloadListener()
            .onDownloadStart(ORIGIN + "/api/v1/files/slow/download", "agent", null, null, -1);
        shadowOf(web(busy)).getDownloadListener()
            .onDownloadStart(ORIGIN + "/api/v1/files/other/download", "agent", null, null, -1);
        assertTrue(shown(busy, "已有文件正在导出，请稍候。"));
        RELEASE.countDown();
        assertNull(await(busy));
    }

    @Test
    public void buildingTheBusinessScreenPurgesExportsOlderThanADay() throws Exception {
        File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
        File old = new File(exports, "old");
        File recent = new File(exports, "recent");
        for (File job : new File[]{old, recent}) {
            assertTrue(job.mkdirs());
            assertTrue(new File(job, "a.pdf").createNewFile());
        }
        // Twenty-five hours back puts old past the one-day cutoff while recent keeps the current
        // time; the whole old directory is expected to go.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        business();
        assertFalse(old.exists());
        assertTrue(new File(recent, "a.pdf").exists());
    }
}
