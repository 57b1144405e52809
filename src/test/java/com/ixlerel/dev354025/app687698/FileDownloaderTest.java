/*
 * Tests FileDownloader against an HttpServer on the loopback address, starting it with the extras
 * AudioCacheService sends and watching its local broadcasts. setUp fills 3 MiB of seeded random
 * bytes and serves them on three paths that differ in content type and in how many bytes are sent
 * before the optional midway hook runs. It also registers a receiver for DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Each test starts one download, then polls with awaitBroadcasts,
 * idling the main looper so queued broadcasts are delivered, until the expected count arrives or
 * 15 s pass.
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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * FileDownloader started with the intents AudioCacheService sends, against a local HTTP server,
 * read through its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extras use P directly, while broadcast actions add the FileDownloader.broadcast. part.
     */
    private static final String P = "com.ixlerel.dev354025.app687698.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, larger than one 2 MB progress step, so the full download
     * reports progress twice.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];
    /** Run by the server between the first part of a body and the rest. */
    private volatile Runnable midway;
    /**
     * Appended to on the main looper and read by the test thread between idles.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private File target;
    private IntentServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws IOException {
        // LocalBroadcastManager is a process-wide singleton; a new process starts without what
        // earlier tests left queued on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A fixed seed gives the same bytes on every run, so any difference in the downloaded file
        // is a real one.
        new Random(1).nextBytes(audio);
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.ogg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Passing the full length as firstBytes means midway, if set, runs only after the
                // whole body has been written.
                send(exchange, "audio/ogg", audio.length);
            }
        });
        server.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Same body as the track, but with a content type whose base type is on the
                // disallowed list.
                send(exchange, "text/html; charset=UTF-8", audio.length);
            }
        });
        server.createContext("/slow.ogg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only 100000 bytes go out before midway runs, so a cancel there reaches the
                // downloader while most of the body is still unsent.
                send(exchange, "audio/ogg", 100000);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        target = new File(app.getCacheDir(), "audio/track.ogg");
        // The audio subfolder of the cache directory has to exist before the downloader writes
        // into it.
        target.getParentFile().mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // The downloader's broadcasts carry the default category; an intent is only delivered if
        // the filter lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Sends firstBytes of the audio, runs midway (if set), then sends the rest. */
    private void send(HttpExchange exchange, String type, int firstBytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is always the full array, so the downloader knows the total size
        // even when the body is split by midway.
        exchange.sendResponseHeaders(200, audio.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(audio, 0, firstBytes);
            out.flush();
            if (midway != null) {
                midway.run();
            }
            // Writes the remainder starting at firstBytes; when firstBytes equals the length this
            // writes nothing.
            out.write(audio, firstBytes, audio.length - firstBytes);
        } catch (IOException e) {
            // the client went away
        } finally {
            // Closing in finally ends the exchange whether the body completed or the client
            // dropped it.
            exchange.close();
        }
    }

    /** The request AudioCacheService.queueDownload starts. */
    private void startDownload(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + path);
        intent.putExtra(P + "extra.TO_PATH", target.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.AUTOPLAY", false);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        // Stamped at request time; the cancel test gives its cancel a later timestamp.
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(P + "extra.OVERWRITE", false);
        ArrayList<String> disallowed = new ArrayList<>();
        disallowed.add("text/html");
        // Only the base type is listed, while /page sends "text/html; charset=UTF-8"; the
        // rejection test shows the match ignores the parameters.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", disallowed);
        // create() and startCommand(0, 1) hand the intent to the service; the download then runs
        // while the test thread polls.
        controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        controller.startCommand(0, 1);
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private void awaitBroadcasts(String action, int count) throws InterruptedException {
        // The deadline is 15 s; if it passes, the assertion below fails and its message lists
        // every broadcast received.
        long end = System.currentTimeMillis() + 15000;
        while (received(action).size() < count && System.currentTimeMillis() < end) {
            // idle delivers the broadcasts the downloader queued on the main looper, and the sleep
            // gives the download time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(action + " broadcasts, got " + broadcasts, count, received(action).size());
    }

    @Test
    public void downloadsToTheCachePathWithProgress() throws Exception {
        startDownload("/track.ogg");
        // DOWNLOADED means the file is complete, so its bytes can be compared right away.
        awaitBroadcasts("DOWNLOADED", 1);

        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        Intent done = received("DOWNLOADED").get(0);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        // 3 MB in 2 MB buffers: two progress reports, the last at the full size.
        List<Intent> progress = received("PROGRESS");
        // 3 MB read in 2 MB steps gives one report at 2 MB and a last one at 3 MB.
        assertEquals(2, progress.size());
        Intent last = progress.get(1);
        assertEquals(audio.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Exactly one DOWNLOADING per download, sent before the body is read.
        assertEquals(1, received("DOWNLOADING").size());
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void aDirectoryPathTakesTheFileNameOfTheAddress() throws Exception {
        File directory = target.getParentFile();
        // target now names the folder, so TO_PATH is a directory and the file name comes from the
        // last segment of the URL.
        target = directory;
        startDownload("/track.ogg");
        awaitBroadcasts("DOWNLOADED", 1);

        File file = new File(directory, "track.ogg");
        assertEquals(file.getAbsolutePath(), received("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rejectsAnUnacceptableContentType() throws Exception {
        startDownload("/page");
        awaitBroadcasts("ERROR", 1);

        // The message text is compared exactly, so any change to its wording fails this test.
        assertEquals("Unacceptable content-type.", received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(received("DOWNLOADED").isEmpty());
        // The type check happens before anything is written, so no file appears at the target.
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoPartialFile() throws Exception {
        // The cancel AudioCacheService.cancelDownload sends, arriving while the body is on its way.
        final Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel names the download by its source URI and cache file name, the same values
        // startDownload used.
        cancel.putExtra(P + "extra.FROM_URI", base + "/slow.ogg");
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        midway = new Runnable() {
            @Override
            public void run() {
                // Stamped when the cancel is sent, after the download has started, so its
                // timestamp is later than the start request's.
                cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
                // Called on the server's thread, straight into the service, while the downloader
                // is still waiting for the rest of the body.
                controller.get().onStartCommand(cancel, 0, 2);
            }
        };
        startDownload("/slow.ogg");

        // One CANCELLED from the cancel request, one when the running download returns.
        awaitBroadcasts("CANCELLED", 2);
        assertTrue(received("DOWNLOADED").isEmpty());
        // Only 100000 bytes had arrived when the cancel came, less than one 2 MB progress step, so
        // no PROGRESS was sent.
        assertTrue(received("PROGRESS").isEmpty());
        // A partial file left at the cache path would be taken for the download next time.
        assertFalse(target.exists());
    }
}
