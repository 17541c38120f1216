/*
 * Exercises HTTPConnection against a local HttpServer on a free port, with the test as delegate:
 * each callback is recorded as a string in told, and each finished file in finished. Callbacks
 * arrive on the main looper, so await idles that looper every 10 ms until its condition holds. The
 * release latch holds /held responses mid-body so a download can be cancelled while in flight.
 */
package jp.co.solritec.HTTP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Downloads and their cancel against a server on this machine: /sized sends a length, other
 * paths none; /held sends the first 16 KiB and then the rest once released.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionTest implements HTTPConnectionDelegate {

    /**
     * Filled with i's low 8 bits in startServer, so a reordered or truncated body fails the
     * content checks.
     */
    private static final byte[] BODY = new byte[40000];

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> told = new ArrayList<>();
    private final List<File> finished = new ArrayList<>();
    private HTTPConnection http;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of 0 makes HttpServer send the body chunked without a Content-Length, which
            // the download reports as max -1.
            exchange.sendResponseHeaders(200, path.equals("/sized") ? BODY.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/held")) {
                    // /held flushes 16384 bytes, blocks until release, then writes the whole BODY,
                    // so a released response carries 56384 bytes.
                    out.write(BODY, 0, 16384);
                    out.flush();
                    release.await();
                }
                out.write(BODY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        http = new HTTPConnection(RuntimeEnvironment.getApplication());
        http.delegate = this;
    }

    @After
    public void stopServer() {
        // Releasing first keeps a /held handler from staying blocked when the server stops.
        release.countDown();
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s, before the assertion below fails with every
        // callback in its message.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(told.toString(), done.getAsBoolean());
    }

    @Override
    public void downloadDidReceiveData(int id, int max, int amount) {
        told.add("progress " + id + " " + max + " " + amount);
    }

    @Override
    public void downloadDidFinishLoading(int id, File file) {
        told.add("finish " + id);
        finished.add(file);
    }

    @Override
    public void downloadErrorDidOccur(int id, URL url) {
        told.add("error " + id + " " + url.getPath());
    }

    @Test
    public void downloadsWithProgressAndFinish() throws Exception {
        File given = File.createTempFile("given", ".bin");
        // A null URL returns -1 and takes no id, so the next two downloads get 0 and 1.
        assertEquals(-1, http.download(null, given));
        assertEquals(0, http.download(url("/sized"), given));
        // A null file makes the download use a temporary file in the external cache dir, checked
        // below.
        assertEquals(1, http.download(url("/chunked"), null));
        await(() -> finished.size() == 2);

        assertTrue(told.contains("progress 0 40000 40000"));
        assertTrue(told.contains("progress 1 -1 40000"));
        // remove is true only if the given file was reported, which leaves the temporary one at
        // index 0.
        assertTrue(finished.remove(given));
        File temp = finished.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), temp.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(given.toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void reportsAnUnreachableURL() throws Exception {
        URL unreachable = url("/sized");
        // With the server stopped the download still returns id 0, and the failure arrives as an
        // error with its URL.
        server.stop(0);
        assertEquals(0, http.download(unreachable, null));
        await(() -> told.contains("error 0 /sized"));
    }

    @Test
    public void cancelsOneDownloadAndIgnoresUnknownIds() throws Exception {
        File file = File.createTempFile("held", ".bin");
        assertEquals(0, http.download(url("/sized"), null));
        assertEquals(1, http.download(url("/held"), file));
        await(() -> told.contains("finish 0") && told.contains("progress 1 -1 16384"));

        // the id stays the task's after an earlier task has finished
        http.cancel(5);
        http.cancel(-1);
        // Cancelling the held download deletes its file once the body resumes, and no finish is
        // reported.
        http.cancel(1);
        release.countDown();
        await(() -> !file.exists());
        assertFalse(told.contains("finish 1"));
    }

    @Test
    public void destroyCancelsAll() throws Exception {
        File first = File.createTempFile("held", ".bin");
        File second = File.createTempFile("held", ".bin");
        http.download(url("/held"), first);
        http.download(url("/held"), second);
        await(() -> !told.isEmpty());

        // destroy cancels both held downloads; both given files are deleted and neither finishes.
        http.destroy();
        release.countDown();
        await(() -> !first.exists() && !second.exists());
        assertFalse(told.toString(), told.stream().anyMatch(s -> s.startsWith("finish")));
    }
}
