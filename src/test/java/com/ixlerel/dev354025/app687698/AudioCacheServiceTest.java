/*
 * Robolectric tests of the audio cache run against a local HttpServer, which serves a fixed body
 * at track.mp3 and, at slow.mp3, half a body that stalls until the test releases a latch. A
 * receiver on LocalBroadcastManager records each cache broadcast in a shared list as a short name.
 * bindService starts and binds AudioCacheService, and runStartedServices then drains Robolectric's
 * started-service queue, running each intent service on the test thread and idling the main looper
 * between them. Each test then checks item status, files on disk, the index as reread from its
 * file, and the recorded broadcasts; tearDown stops the server and clears the static map registry.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev354025.app687698.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the players use it: AudioCacheService bound and pointed at its index file,
 * with the services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) run from the intents it sends, and its local broadcasts read.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.ixlerel.dev354025.app687698.";
    /**
     * Only byte equality is tested, so the body never has to decode as audio; its length also
     * serves as the content length.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();

    private Application app;
    private ShadowApplication shadowApp;
    private HttpServer server;
    private String baseUrl;
    /**
     * Counted down by the slow handler once its first 10 bytes are flushed, so a test knows the
     * download is underway.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Lets the slow handler finish; tearDown also counts it down so a handler still waiting
     * returns at once instead of after its 10-second timeout.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Entries are the action's last segment plus any status extra, e.g. "STATUS_CHANGE CANCELLED";
     * broadcasts without a status give just "SAVED".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a process-wide singleton; a new process starts without the
        // services and receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowApp = shadowOf(app);
        // Port 0 makes the system pick a free port, which baseUrl reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Sends half the body, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush pushes the first 10 bytes to the client, so the downloader is mid-body
                // while the handler blocks.
                out.write(AUDIO, 0, 10);
                out.flush();
                slowRequested.countDown();
                // If the wait times out after 10 seconds, the rest of the body is still written.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 10, AUDIO.length - 10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // A filter rejects any intent that carries a category it lacks, so this lets broadcasts
        // tagged with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                // For an action ending ".broadcast.STATUS_CHANGE" with status CANCELLED this
                // records "STATUS_CHANGE CANCELLED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        // The map registry is static; a new process would start without it.
        for (String file : new String[] {"audio_cache.dat", "other_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    /** Starts and binds the service the way the players do, then runs the load it starts. */
    private AudioCacheService bindService(ServiceController<AudioCacheService>[] controller) throws Exception {
        // The controller goes back through the array so a test can later send more start commands
        // to this same instance, with start ids 2 and up.
        controller[0] = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller[0].get()
                .onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = binder.service.get();
        // Choosing the index file makes the service start a loader, which runStartedServices then
        // runs.
        service.setCurrentFile("audio_cache.dat");
        runStartedServices();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start in turn, as a device would. */
    private void runStartedServices() throws Exception {
        // Idling first delivers posted broadcasts, which may start further services, before the
        // queue is read.
        idle();
        Intent intent;
        // Services started by the ones run here join the queue and are run by later rounds of this
        // loop.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // AudioCacheService already runs under its controller; building it here would create a
            // second instance.
            if (cls != AudioCacheService.class) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                IntentServiceController<?> controller = Robolectric.buildIntentService((Class) cls, intent);
                // handleIntent runs onHandleIntent synchronously on the test thread, so the
                // service's work is finished when this line returns.
                controller.create().handleIntent().destroy();
            }
            // Delivers that service's broadcasts before the next intent is taken, keeping the
            // order a device would give.
            idle();
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // broadcasts posted from worker threads arrive.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A condition still false after the last round fails the test here.
        assertTrue(condition.call());
    }

    private CacheItem loadIndex(String file) throws Exception {
        // A fresh map reads the file itself, so the item reflects what was written to disk rather
        // than the service's memory.
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, file, new CancelFlag());
        return map.getItem(baseUrl + "track.mp3");
    }

    @Test
    public void downloadEndsDownloadedWithTheFileCachedAndTheIndexSaved() throws Exception {
        AudioCacheService service = bindService(new ServiceController[1]);
        String url = baseUrl + "track.mp3";

        // runStartedServices then runs the FileDownloader this queues and whatever it starts in
        // turn.
        assertTrue(service.queueDownload(url));
        runStartedServices();

        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        File file = new File(service.getCachePath(url));
        // The cached file sits directly in the cache directory, not in a subfolder.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(broadcasts.contains("SAVED"));
        CacheItem saved = loadIndex("audio_cache.dat");
        assertEquals(CacheItemStatus.DOWNLOADED, saved.status);
        assertTrue(saved.usable);

        // Asked again, the cached track is answered at once, with no download notification left.
        assertTrue(service.queueDownload(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws Exception {
        ServiceController<AudioCacheService>[] controller = new ServiceController[1];
        AudioCacheService service = bindService(controller);
        controller[0].withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        Intent save = shadowApp.getNextStartedService();
        // onHandleIntent is protected, so it is called reflectively; its SAVED broadcast stays
        // queued until the next idle.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, save));
        // The index is written; the cache changes before the saver's SAVED reaches the service.
        assertFalse(broadcasts.contains("SAVED"));
        // The short pause puts the change later in time than the write just made.
        Thread.sleep(5);
        service.queueDownload(baseUrl + "track.mp3");
        idle();
        assertTrue(broadcasts.contains("SAVED"));

        // With ONLY_IF_CHANGED the service must still start a saver, since the change came after
        // the write.
        controller[0].withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        List<String> started = new ArrayList<>();
        // Collects the class names so a failing assertion shows what was started instead.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(AudioCacheSaver.class.getName()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService>[] controller = new ServiceController[1];
        AudioCacheService service = bindService(controller);
        String url = baseUrl + "track.mp3";
        service.queueDownload(url);
        runStartedServices();
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        // The DELETE intent a player sends when it is not bound.
        controller[0].withIntent(new Intent(PREFIX + "AudioCache.action.DELETE")
                .putExtra(PREFIX + "extra.FROM_URI", url)).startCommand(0, 2);
        // waitFor polls rather than relying on a single idle, since DELETED arrives only once the
        // deletion has finished.
        waitFor(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The item stays tracked after deletion, with status READY.
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        AudioCacheService service = bindService(new ServiceController[1]);
        String url = baseUrl + "slow.mp3";
        // The queued FileDownloader intent is not drained here; it is started by hand below.
        service.queueDownload(url);

        // The download runs on the downloader's own worker thread, as on a device.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, shadowApp.getNextStartedService());
        // Calling onStartCommand, unlike handleIntent, hands the intent to the IntentService's
        // worker thread, leaving the test thread free to cancel.
        downloader.create().get().onStartCommand(downloader.getIntent(), 0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        idle();
        // Idling delivers the downloader's status broadcast to the service.
        assertEquals(CacheItemStatus.DOWNLOADING, service.getCacheItem(url).status);

        service.cancelDownload(url);
        // cancelDownload queued a second FileDownloader intent, which goes to the running instance
        // as start id 2.
        downloader.get().onStartCommand(shadowApp.getNextStartedService(), 0, 2);
        // The downloader stopped itself; being destroyed drops the queued cancel request.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        slowRelease.countDown();
        // Once from the cancel request, once when the running download returns.
        waitFor(() -> broadcasts.stream().filter("CANCELLED"::equals).count() == 2);
        // Runs whatever the cancellation started, so the final status is checked after those
        // services finish.
        runStartedServices();

        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(url).status);
        assertTrue(broadcasts.contains("STATUS_CHANGE CANCELLED"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadQueuedUnderAnotherFileIsRecordedInItsSavedIndex() throws Exception {
        AudioCacheService service = bindService(new ServiceController[1]);
        String url = baseUrl + "track.mp3";
        service.queueDownload(url);
        // The player switches files before the download finishes: the old index is saved, and
        // AudioCacheUpdater's SET_DOWNLOADED records the finished download there.
        service.setCurrentFile("other_cache.dat");
        runStartedServices();

        // Switching files leaves the URL untracked in the map now in use.
        assertFalse(service.isTracked(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        CacheItem saved = loadIndex("audio_cache.dat");
        assertEquals(CacheItemStatus.DOWNLOADED, saved.status);
        assertTrue(saved.usable);
        // The directory that holds the saved path exists.
        assertTrue(new File(new AudioCacheMap().getCacheDirOf(saved.path)).exists());
    }

    @Test
    public void indexSurvivesANewServiceInstance() throws Exception {
        ServiceController<AudioCacheService>[] first = new ServiceController[1];
        AudioCacheService service = bindService(first);
        String url = baseUrl + "track.mp3";
        service.queueDownload(url);
        runStartedServices();
        // Destroying the first instance, then draining the queue, runs whatever it started while
        // shutting down.
        first[0].destroy();
        runStartedServices();
        // Clears the static registry, as a new process would, so the restarted service must load
        // its index from the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        AudioCacheService restarted = bindService(new ServiceController[1]);

        // LOADED shows the restarted service read the index that the first instance wrote.
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItemStatus.DOWNLOADED, restarted.getCacheItem(url).status);
        assertTrue(restarted.isCached(url));
        assertTrue(new File(restarted.getCachePath(url)).exists());
    }
}
