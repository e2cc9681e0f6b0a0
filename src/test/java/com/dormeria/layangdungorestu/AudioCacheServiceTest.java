/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric against a local HTTP server that
 * answers every path with a 50000-byte body. Each test drives the service through its methods or
 * start commands, then polls with await. await repeatedly runs, through pump, any services started
 * in the meantime and drains the main looper until a condition holds. A receiver registered in
 * setUp collects every local broadcast of the watched actions into received, and extras reads one
 * extra from those broadcasts in arrival order; most assertions check the service's reports this
 * way. hits counts the requests that reach the server.
 */
package com.dormeria.layangdungorestu;

import static com.dormeria.layangdungorestu.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for the extras that the tests set by their literal names.
     */
    private static final String EXTRA = "com.dormeria.layangdungorestu.extra.";
    /**
     * Action of the loader's not-found broadcast, watched alongside the service's own actions.
     */
    private static final String NOT_FOUND = "com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * Every request is answered with this body; only its length, 50000, is compared with the
     * cached file.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    /**
     * Holds back the rest of any /slow response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // StorageUtils.isWritable returns true only when this state is MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is the full 50000 bytes even while the body is held back, so the
            // client sees a download in progress rather than a short one.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before any pause, so a slow download can
                // already report progress above zero while it waits.
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait lasts at most 10 seconds, so a test that never releases still lets
                    // the exchange finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED, STATUS_CHANGE, LOADED,
                DELETED, SAVED, ERROR, NOT_FOUND)) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category would not match this filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting inside a /slow response so the server can stop.
        release.countDown();
        server.stop(0);
        workers.values().forEach(IntentService::onDestroy);
    }

    /** Runs the services started so far, each class in one instance as the host does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pump() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Raw types let the class looked up by name be passed to buildIntentService.
            Class type = Class.forName(next.getComponent().getClassName());
            // One instance per service class, created on first use and then reused, so later
            // starts reach the same instance. The start id is the number of worker instances so
            // far.
            workers.computeIfAbsent(type, k -> (IntentService) Robolectric.buildIntentService(type).create().get())
                    .onStartCommand(next, 0, workers.size());
        }
    }

    /**
     * Polls for up to 10 seconds. Each pass pumps started services and idles the main looper so
     * that queued main-thread work and local broadcasts run, then checks the condition.
     */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private AudioCacheService bind() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Reaches the service instance the way a bound client does, through ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private Intent command(String action, String extra, String value) {
        // Explicit intent that names AudioCacheService and carries one string extra.
        return new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value);
    }

    private void fetch(AudioCacheService service, String url) throws Exception {
        assertTrue(service.download(url));
        await(() -> service.isDownloaded(url));
    }

    @Test
    public void downloadFetchesFileIntoCacheFolderAndAutoplays() throws Exception {
        String url = base + "song.mp3";
        // The test expects this broadcast to be sent exactly once after the download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = command(ACTION_DOWNLOAD, FROM_URI_EXTRA, url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        // Started with the command intent, unlike the bound services in the other tests, so the
        // autoplay extras arrive with the start.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();

        await(() -> service.isDownloaded(url));
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(AUDIO.length, file.length());
        // The status broadcasts must be exactly these three, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras(STATUS_CHANGE, STATUS_EXTRA));
        assertEquals(Arrays.asList(url), extras(DOWNLOADING, FROM_URI_EXTRA));
        assertEquals(Arrays.asList(file.getPath()), extras(DOWNLOADED, TO_PATH_EXTRA));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
    }

    @Test
    public void cancelEndsDownloadInProgress() throws Exception {
        AudioCacheService service = bind();
        String url = base + "slow.mp3";
        service.download(url);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits until the notification shows progress, which the 1000 flushed bytes make possible
        // while the server holds back the rest.
        await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });

        service.cancelDownload(url);
        // Runs any service that the cancel started before the server lets the body finish.
        pump();
        release.countDown();
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Neither the final file nor the temporary file may remain after a cancel.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = bind();
        String url = base + "a.mp3";
        fetch(service, url);
        String path = service.getFilePath(url);

        service.onStartCommand(command(ACTION_DELETE, FROM_URI_EXTRA, url), 0, 2);
        await(() -> !extras(DELETED, FROM_URI_EXTRA).isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void cacheFileIsSavedLoadedAndSeenByNewService() throws Exception {
        AudioCacheService service = bind();
        service.switchCurrentFile("jobs");
        String url = base + "a.mp3";
        fetch(service, url);
        // The download alone causes one save of the current cache file.
        await(() -> extras(SAVED, FILENAME_EXTRA).size() == 1);

        service.onStartCommand(command(ACTION_LOAD_CACHE, FILENAME_EXTRA, "jobs"), 0, 2);
        await(() -> extras(LOADED, FILENAME_EXTRA).contains("jobs"));
        service.onStartCommand(command(ACTION_SAVE_CACHE, FILENAME_EXTRA, "jobs"), 0, 3);
        await(() -> extras(SAVED, FILENAME_EXTRA).size() == 2);
        // Nothing changed since that save
        service.onStartCommand(command(ACTION_SAVE_CACHE, FILENAME_EXTRA, "jobs").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        // The assertion below expects the conditional save to have queued no further service.
        service.onDestroy();
        assertNull(shadowOf(app).peekNextStartedService());

        // Only the file is left
        AudioCacheService.putCacheMap("jobs", null);
        // A fresh service that switches to jobs must find the download from the saved file alone.
        AudioCacheService later = bind();
        later.switchCurrentFile("jobs");
        await(() -> later.isDownloaded(url));
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIn() throws Exception {
        String url = base + "a.mp3";
        // Capacity 10 and no deletion listener.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFlag(url, true);
        other.write(app, "other");
        AudioCacheService service = bind();
        service.switchCurrentFile("main");

        service.mergeAndDelete("other");
        // The merged file is expected to be removed once its items are folded in.
        await(() -> !app.getFileStreamPath("other").exists());
        assertTrue(service.isDownloaded(url));

        service.mergeAndDelete("missing");
        // A file that does not exist is reported through the not-found broadcast.
        await(() -> extras(NOT_FOUND, FILENAME_EXTRA).contains("missing"));
        service.mergeAndDelete("missing");
        // A second merge of the same missing name is expected to start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedInIt() throws Exception {
        AudioCacheService service = bind();
        String url = base + "a.mp3";
        service.switchCurrentFile("first");
        service.download(url);
        // The switch happens while the download runs. The result is expected in the first file,
        // not in the second file's current map.
        service.switchCurrentFile("second");

        await(() -> extras(DOWNLOADED, FROM_URI_EXTRA).contains(url));
        assertTrue(AudioCacheMap.read(app, "first").isDownloaded(url));
        assertFalse(service.isDownloaded(url));
    }

    // Rules the jobs rest on

    @Test
    public void cachedFileIsAnsweredWithoutDownloadingAgain() throws Exception {
        AudioCacheService service = bind();
        String url = base + "a.mp3";
        fetch(service, url);

        service.onStartCommand(command(ACTION_DOWNLOAD, FROM_URI_EXTRA, url), 0, 2);
        ShadowLooper.idleMainLooper();
        // A URL already cached is answered with ALREADY_IN_CACHE at once: no service is started,
        // no second request is made and the foreground state ends.
        assertEquals(Arrays.asList(url), extras(ALREADY_IN_CACHE, FROM_URI_EXTRA));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With overwrite the file is fetched again
        assertTrue(service.downloadFile(url, true, false, null));
        await(() -> extras(DOWNLOADED, FROM_URI_EXTRA).size() == 2);
        // hits counts server requests, so a count of 2 shows that the overwrite fetched the file
        // again.
        assertEquals(2, hits.get());
    }

    @Test
    public void missingFileAndHtmlAnswerEndInError() throws Exception {
        AudioCacheService service = bind();
        // A file URI for a path that does not exist in the cache folder.
        String missing = new File(app.getCacheDir(), "missing.mp3").toURI().toString();
        String page = base + "page.html";
        service.download(missing);
        service.download(page);

        await(() -> extras(ERROR, FILE_EXTRA).size() == 2);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // Index 1 is taken as the page's error, since the test expects it to arrive second. Its
        // message must name the text/html type the server sent.
        assertTrue(extras(ERROR, ERROR_MESSAGE_EXTRA).get(1).contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void mapPastItsSizeDeletesLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key together with its delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getCacheDir(), "f" + i);
            assertTrue(files[i].createNewFile());
        }
        map.setFilePath("a", files[0].getPath());
        map.setFilePath("b", files[1].getPath());
        // Reading a marks it as recently used, which leaves b as the least recently used entry
        // when c becomes the third.
        map.isDownloaded("a");
        map.setFilePath("c", files[2].getPath());

        // await allows for the deletion being reported after setFilePath returns.
        await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.isCached("a") && files[0].exists());
    }

    @Test
    public void mergeAddsOtherItemsOverOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setFilePath("a", "/1");
        map.setFilePath("b", "/2");
        other.setFilePath("b", "/3");
        other.setItemFlag("c", true);

        // Expected: a keeps its own path, b takes /3 from other in place of /2, and c arrives as
        // downloaded.
        map.merge(other);
        assertEquals("/1", map.getFilePath("a"));
        assertEquals("/3", map.getFilePath("b"));
        assertTrue(map.isDownloaded("c"));
    }
}
