/*
 * Tests DownloadManager and TaskStore against an in-process HttpServer on a free local port. The
 * server sends one fixed 50000-byte body and honours Range headers except under /whole. It answers
 * 404 under /missing and trickles /slow while the gate latch is closed. Each test gets a manager
 * rebuilt by newManager() over a dl folder in the app files directory. It follows task status
 * through the store and records listener callbacks in Recorder as strings such as complete3.
 * Statuses are plain numbers: tasks wait at 6, run at 2, pause at 3, finish at 4 and fail at 5, as
 * the tests check them.
 */
package download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Filled below with the pattern i * 7, so a byte written at the wrong offset changes the
     * compared contents.
     */
    private static final byte[] BODY = new byte[50000];
    private HttpServer server;
    private String base;
    private File dir;
    private DownloadManager manager;
    /**
     * A count of zero means await returns at once and nothing trickles. Tests that need a download
     * held open replace it with a latch of one.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private final AtomicInteger refererHits = new AtomicInteger();
    /**
     * Holds the Range header of every request, or null when none was sent. The pool threads add to
     * it, hence the synchronized block in serve.
     */
    private final ArrayList<String> ranges = new ArrayList<>();
    private final Recorder listener = new Recorder();

    /**
     * Turns each callback into event name plus task id, so tests can check both which events fired
     * and in what order.
     */
    static class Recorder implements DownloadListener {
        final ArrayList<String> events = new ArrayList<>();

        public void onProgress(DownloadTask t) {
            events.add("progress" + t.id);
        }

        public void onPaused(DownloadTask t) {
            events.add("paused" + t.id);
        }

        public void onComplete(DownloadTask t) {
            events.add("complete" + t.id);
        }

        public void onError(DownloadTask t) {
            events.add("error" + t.id);
        }
    }

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    /**
     * Request paths decide the behaviour: /missing gets 404 with no body, and /whole and requests
     * without Range get 200 with the full body. Any other ranged request gets 206 with the rest of
     * the body from the requested offset.
     */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        // a /whole file is always sent whole, as by a server that ignores ranges
        String range = exchange.getRequestURI().getPath().startsWith("/whole") ? null : exchange.getRequestHeaders().getFirst("Range");
        if (exchange.getRequestURI().getPath().startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Keeping only the digits turns bytes=1000- into 1000, so the response carries 50000 -
        // 1000 = 49000 bytes.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        synchronized (ranges) {
            ranges.add(range);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
        OutputStream out = exchange.getResponseBody();
        try {
            // On an unranged /slow request, 100 bytes are written per 20 ms wait until the gate
            // opens or 40000 bytes are out, and the remainder is then sent at once. A resumed
            // ranged request is never slowed.
            int pos = from;
            // a slow file trickles until the test opens the gate
            while (range == null && exchange.getRequestURI().getPath().startsWith("/slow") && pos < 40000
                    && !gate.await(20, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                out.write(BODY, pos, 100);
                out.flush();
                pos += 100;
            }
            // A client that stops mid-transfer makes this write throw, which is swallowed so the
            // exchange is still closed.
            out.write(BODY, pos, BODY.length - pos);
        } catch (Exception closedByClient) {
        }
        exchange.close();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The chosen port is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // This more specific context takes /referer requests away from serve and only counts them.
        server.createContext("/referer", exchange -> {
            refererHits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // A cached pool lets a held /slow download and other requests be served at the same time.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        manager = newManager();
    }

    @After
    public void tearDown() {
        // Opens the gate so any handler still trickling can finish before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private DownloadManager newManager() throws Exception {
        // Both singletons are cleared so getInstance builds a new manager and a new store. The
        // store's records outlive the old instance, as unfinishedTasksTakenUpAgainByNewManager
        // relies on.
        for (Class<?> type : new Class<?>[]{DownloadManager.class, TaskStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return DownloadManager.getInstance(RuntimeEnvironment.getApplication(), dir.getPath());
    }

    /**
     * Each round sleeps 10 ms and advances the main looper by 10 ms. After 1000 rounds it asserts
     * the condition, so a timeout fails the test.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }

    private TaskStore store() {
        return TaskStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private void waitForStatus(DownloadTask task, int status) throws Exception {
        // Reads status from the store's record rather than from the task object, so it checks what
        // was saved.
        waitUntil(() -> store().findById(task.id).status == status);
    }

    @Test
    public void downloadsFileWithProgressAndCompletion() throws Exception {
        // No referer URL is given, so the referer endpoint must stay unvisited.
        DownloadTask task = manager.download("k1", "Book", "books", base + "/files/book.zip", listener, null);
        waitForStatus(task, 4);
        waitUntil(() -> listener.events.contains("complete" + task.id));
        // At least one progress event must come before completion.
        assertTrue(listener.events.indexOf("progress" + task.id) < listener.events.indexOf("complete" + task.id));
        assertArrayEquals(BODY, Files.readAllBytes(new File(task.filePath).toPath()));
        assertEquals(dir, new File(task.filePath).getParentFile());
        assertEquals(0, refererHits.get());
    }

    @Test
    public void oneDownloadAtATimeAndStopResume() throws Exception {
        gate = new CountDownLatch(1);
        DownloadTask first = manager.download("a", "A", "books", base + "/slow/a.zip", listener, null);
        DownloadTask second = manager.download("b", "B", "books", base + "/files/b.zip", listener, null);
        // The slow download is still running, so the second one is expected to wait at status 6.
        assertEquals(6, second.status);
        // Reads the task object handed back by download, which the manager is expected to keep up
        // to date while it runs.
        waitUntil(() -> first.status == 2 && first.progress > 0);
        manager.stop(first.id);
        waitUntil(() -> listener.events.contains("paused" + first.id));
        assertEquals(3, store().findById(first.id).status);
        // the waiting download starts once the running one stops
        waitForStatus(second, 4);
        // Whatever part arrived before the stop stays on disk, and it must be neither empty nor
        // whole.
        long partial = new File(first.filePath).length();
        assertTrue(partial > 0 && partial < BODY.length);

        manager.resume(first.id, listener);
        waitForStatus(first, 4);
        // Resuming must ask for the bytes from the partial length onward.
        assertEquals("bytes=" + partial + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.filePath).toPath()));
    }

    @Test
    public void resumeFromServerIgnoringRangeStartsOver() throws Exception {
        // A paused task with its first 1000 bytes on disk is made by hand, so resume meets a
        // server that ignores Range.
        DownloadTask task = new DownloadTask("w", "W", "books", base + "/whole/w.zip", new File(dir, "w.zip").getPath(), 1);
        task.status = 3;
        store().insert(task);
        Files.write(new File(task.filePath).toPath(), java.util.Arrays.copyOf(BODY, 1000));
        manager.resume(task.id, listener);
        waitForStatus(task, 4);
        // The server replies 200 with the full body. Appending it after the 1000 bytes would give
        // 51000, so the manager must write from the start.
        assertArrayEquals(BODY, Files.readAllBytes(new File(task.filePath).toPath()));
    }

    @Test
    public void errorsAreKeptAndReported() throws Exception {
        DownloadTask missing = manager.download("m", "M", "books", base + "/missing/x.zip", listener, null);
        waitForStatus(missing, 5);
        waitUntil(() -> listener.events.contains("error" + missing.id));
        assertTrue(store().findById(missing.id).errorMessage.contains("/missing/x.zip"));
        // With the server stopped, the connection is refused, and that task must end at status 5
        // with a message.
        server.stop(0);
        DownloadTask refused = manager.download("r", "R", "books", base + "/files/r.zip", listener, null);
        waitForStatus(refused, 5);
        assertNotNull(store().findById(refused.id).errorMessage);
        // asking again for a task in error only reports it
        listener.events.clear();
        // The same key while in error gives back the existing task and reports the error first,
        // without starting a new download.
        assertEquals(missing.id, manager.download("m", "M", "books", base + "/missing/x.zip", listener, null).id);
        assertEquals("error" + missing.id, listener.events.get(0));
    }

    @Test
    public void completedKeyIsHandedBackOrDownloadedAgainAndDeleted() throws Exception {
        DownloadTask task = manager.download("c", "C", "books", base + "/files/c.zip", listener, null);
        waitForStatus(task, 4);
        listener.events.clear();
        // A completed key hands back the same task and reports completion at once.
        assertEquals(task.id, manager.download("c", "C", "books", base + "/files/c.zip", listener, null).id);
        assertEquals("complete" + task.id, listener.events.get(0));

        // Once the file is gone, the same key gets a new task, and the old record is removed from
        // the store.
        new File(task.filePath).delete();
        DownloadTask again = manager.download("c", "C", "books", base + "/files/c.zip", listener, null);
        assertNotEquals(task.id, again.id);
        assertNull(store().findById(task.id));
        waitForStatus(again, 4);
        assertTrue(new File(again.filePath).exists());

        // delete is expected to remove both the file and the record, leaving no tasks.
        manager.delete(again.id);
        assertFalse(new File(again.filePath).exists());
        assertNull(store().findById(again.id));
        assertTrue(manager.getAllTasks().isEmpty());
    }

    @Test
    public void listsTasksNewestFirstWithLiveState() throws Exception {
        gate = new CountDownLatch(1);
        DownloadTask running = manager.download("l1", "One", "books", base + "/slow/1.zip", listener, null);
        // Keeps the two download calls apart in time, so newest-first order between them is
        // distinct.
        Thread.sleep(5);
        DownloadTask waiting = manager.download("l2", "Two", "audio", base + "/files/2.zip", listener, null);
        waitUntil(() -> running.progress > 0);
        ArrayList all = manager.getAllTasks();
        // The waiting task only needs to equal the listed one, but the running task must be the
        // very same live object.
        assertEquals(waiting, all.get(0));
        assertSame(running, all.get(1));
        // Filtering by category books leaves only the running task, with its title.
        ArrayList books = manager.getTasks("books");
        assertEquals(1, books.size());
        assertEquals(running.id, ((DownloadTask) books.get(0)).id);
        assertEquals("One", ((DownloadTask) books.get(0)).title);
    }

    @Test
    public void unfinishedTasksTakenUpAgainByNewManager() throws Exception {
        // One task per status. The paused task (3) and the finished one (4) stay as they are. The
        // other four (2, 5, 1, 6) are expected to be taken up, with one finishing and three
        // waiting when the check runs.
        int[] states = {2, 5, 1, 6, 3, 4};
        for (int i = 0; i < states.length; i++) {
            DownloadTask t = new DownloadTask("u" + i, "U", "books", base + "/files/u" + i, new File(dir, "u" + i).getPath(), i);
            t.status = states[i];
            store().insert(t);
        }
        manager = newManager();
        waitUntil(() -> store().findByStatus(null, new int[]{4}).size() == 2);
        assertEquals(3, store().findByStatus(null, new int[]{6}).size());
        assertEquals(1, store().findByStatus(null, new int[]{3}).size());
    }

    @Test
    public void newDownloadFolderAndRefererRequestedOnce() throws Exception {
        File other = new File(dir.getParentFile(), "other/dl");
        // Setting the folder is expected to create it, and new tasks then save there.
        manager.setDownloadDir(other.getPath());
        assertTrue(other.isDirectory());
        DownloadTask task = manager.download("n", "N", "books", base + "/files/n.zip", listener, base + "/referer");
        assertEquals(other, new File(task.filePath).getParentFile());
        waitForStatus(task, 4);
        waitUntil(() -> refererHits.get() == 1);
        // The pause gives any repeated referer request time to arrive, so the count must still be
        // exactly one.
        Thread.sleep(100);
        assertEquals(1, refererHits.get());
    }
}
