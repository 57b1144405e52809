/*
 * Tests the playlist managers of players 1, 2 and 3 by building them as services and calling
 * onHandleIntent directly, with intents shaped like the players' own LOAD, EXPAND, SAVE and CANCEL
 * intents. A local HTTP server answers every request with a fixed two-episode RSS feed. Two
 * latches let a test know that a fetch has begun and hold its response open. A receiver on
 * LocalBroadcastManager collects the result broadcasts of players 1 and 2, and received() turns
 * them into "NAME:STATUS" strings. The managers' static current or shared playlists carry seed and
 * result between the test and each manager call.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** LOAD, EXPAND, SAVE and CANCEL through the PlaylistManagers, started as the players start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action.X" and broadcasts are this prefix plus "broadcast.X";
     * P1 belongs to player 1 and P2 to player 2.
     */
    private static final String P1 = "com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.";
    private static final String P2 = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.";
    /**
     * The prefix of every extra key the managers read or send, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.";
    /**
     * Two episodes, only the first with a description; expanding replaces the feed entry with one
     * track for each item.
     */
    private static final String FEED = "<rss><channel><title>Pod</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://example.org/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.org/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread and emptied by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Counted down by every request, so a test can wait until a fetch has reached the server.
     */
    private CountDownLatch requested = new CountDownLatch(1);
    /**
     * With a count of 0 the handler answers at once; the cancel test swaps in a count of 1 to hold
     * the response.
     */
    private CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process-wide singleton; a new process starts without what
        // earlier tests left queued on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The feed of players 2 and 3.
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // Waits at most 10 seconds, so a test that never releases still lets the handler
                // finish.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the await cleared when it threw.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The managers build the feed URL from this setting, so every fetch reaches this server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_SERVER_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five result names for each of the two prefixes, ten actions in all.
        for (String prefix : new String[] {P1, P2}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> received() {
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // list holds the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // For example, ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
            // "PLAYLIST_NOT_LOADED:NOT_FOUND"; a missing STATUS gives ":null".
            names.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Cleared, so each call returns only what arrived since the previous call.
        broadcasts.clear();
        return names;
    }

    /** The EXPAND intent of Audioplayer_1587685842_a88aa8fc16.expandPlaylist, with its seed playlist. */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audioplayer_1587685842_a88aa8fc16/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The seed is the static current playlist, and the expanded result is read back from the
        // same place.
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(P2 + "action.EXPAND", null, app, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audioplayer_1587685842_a88aa8fc16_playlist.json");
        // With saving on, the test expects PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The LOAD intent of Audioplayer_1587436571_f8af4fb042.loadPlaylist. */
    private Intent loadIntent(long maxAgeMillis) {
        Intent intent = new Intent(P1 + "action.LOAD", null, app, Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audioplayer_1587436571_f8af4fb042_playlist.json");
        // Maximum age in milliseconds; a saved file older than this is reported STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private static Audioplayer_1587685842_a88aa8fc16_PlaylistManager manager2() {
        // create() attaches a context; onHandleIntent then runs on the calling thread.
        return Robolectric.buildService(Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class).create().get();
    }

    private static Audioplayer_1587436571_f8af4fb042_PlaylistManager manager1() {
        return Robolectric.buildService(Audioplayer_1587436571_f8af4fb042_PlaylistManager.class).create().get();
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsItBack() {
        manager2().onHandleIntent(expandIntent());
        assertEquals("[PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", received().toString());
        Playlist expanded = Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist();
        // Four items: the two asset tracks at 0 and 1, then the feed's two episodes at 2 and 3.
        assertEquals(4, expanded.size());
        assertEquals("Audioplayer_1587685842_a88aa8fc16/track_2.ogg", expanded.getItem(1).uri);
        assertEquals("Episode 1", expanded.getItem(2).title);
        assertEquals("http://example.org/e2.mp3", expanded.getItem(3).uri);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.readStatus(app));

        // Cleared, so the playlist below can only come from the saved file.
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(null);
        manager2().onHandleIntent(Audioplayer_1587685842_a88aa8fc16_PlaylistManager.newLoadIntent(app,
                "Audioplayer_1587685842_a88aa8fc16_playlist.json"));
        assertEquals("[PLAYLIST_LOADED:null]", received().toString());
        Playlist loaded = Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.playlistId, loaded.playlistId);
        assertEquals(4, loaded.size());
        assertEquals(AudioItem.Type.AUDIO, loaded.getItem(3).type);
        assertEquals("First", loaded.getItem(2).description);
        // The saved track types keep the feed entry's type at index 2, even though the items now
        // hold episodes.
        assertEquals("application/rss+xml", loaded.trackTypes[2]);
    }

    @Test
    public void expandedTracksReachThePlayingService() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent expand2 = expandIntent();
        // The service is handed the seed playlist before expansion, and the test expects it to end
        // up with all four tracks.
        audio.get().setPlaylist(Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist());
        manager2().onHandleIntent(expand2);
        received();
        assertEquals(4, audio.get().getPlaylist().size());

        Playlist seed = new Playlist.PlaylistBuilder(app, "Audioplayer_1587436571_f8af4fb042/playlist_1",
                Playlist.PlaylistSource.AUTOMATIC).build();
        Audioplayer_1587436571_f8af4fb042_PlaylistManager.setSharedPlaylist(seed);
        audio.get().setPlaylist(seed);
        Intent expand1 = new Intent(P1 + "action.EXPAND", null, app, Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
        expand1.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1587436571_f8af4fb042_track_files);
        expand1.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1587436571_f8af4fb042_track_titles);
        expand1.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587436571_f8af4fb042_track_descriptions);
        expand1.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1587436571_f8af4fb042_track_types);
        // No FILENAME extra is given, and the broadcasts are drained without being checked.
        manager1().onHandleIntent(expand1);
        received();
        // Player 1's expansion leaves the service with three tracks.
        assertEquals(3, audio.get().getPlaylist().size());

        seed = new Playlist.PlaylistBuilder(app, "Audioplayer_1609084998_7f194ae5c6/playlist_0",
                Playlist.PlaylistSource.AUTOMATIC).build();
        Audioplayer_1609084998_7f194ae5c6_PlaylistManager.setCurrentPlaylist(seed);
        audio.get().setPlaylist(seed);
        // Player 3's intent comes from its own factory, given the file name and the four resource
        // arrays.
        Robolectric.buildService(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.class).create().get().onHandleIntent(
                Audioplayer_1609084998_7f194ae5c6_PlaylistManager.createExpandIntent(app, "Audioplayer_1609084998_7f194ae5c6_playlist.json",
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_files, R.array.Audioplayer_1609084998_7f194ae5c6_track_titles,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_descriptions, R.array.Audioplayer_1609084998_7f194ae5c6_track_types));
        received();
        assertEquals(4, audio.get().getPlaylist().size());
        audio.destroy();
    }

    @Test
    public void loadTellsFreshFromStaleAndMissing() throws Exception {
        // One day, 86400000 ms, as the maximum age; no file has been saved yet, so the result is
        // NOT_FOUND.
        manager1().onHandleIntent(loadIntent(86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", received().toString());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audioplayer_1587436571_f8af4fb042/playlist_1";
        builder = builder.withResources(app, R.array.Audioplayer_1587436571_f8af4fb042_track_files,
                R.array.Audioplayer_1587436571_f8af4fb042_track_titles,
                R.array.Audioplayer_1587436571_f8af4fb042_track_descriptions,
                R.array.Audioplayer_1587436571_f8af4fb042_track_types);
        // SAVE writes the shared playlist; it is then cleared, so the following LOAD has to read
        // the file.
        Audioplayer_1587436571_f8af4fb042_PlaylistManager.setSharedPlaylist(builder.build());
        Intent save = new Intent(P1 + "action.SAVE", null, app, Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audioplayer_1587436571_f8af4fb042_playlist.json");
        manager1().onHandleIntent(save);
        Audioplayer_1587436571_f8af4fb042_PlaylistManager.setSharedPlaylist(null);

        manager1().onHandleIntent(loadIntent(86400000L));
        // received() was not called after SAVE, so both broadcasts show up here in order.
        assertEquals("[PLAYLIST_SAVED:null, PLAYLIST_LOADED:null]", received().toString());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587436571_f8af4fb042_PlaylistManager.readStatus(app));
        assertEquals("Track Two", Audioplayer_1587436571_f8af4fb042_PlaylistManager.getSharedPlaylist().getItem(1).title);

        // A 20 ms wait makes the file older than the 5 ms limit below, so LOAD reports STALE.
        Thread.sleep(20);
        manager1().onHandleIntent(loadIntent(5));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", received().toString());
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        requested = new CountDownLatch(1);
        // A count of 1 makes the server hold its response until the test releases it.
        release = new CountDownLatch(1);
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager manager = manager2();
        Intent expand = expandIntent();
        // The expansion runs on its own thread, so this thread can send CANCEL while the fetch is
        // blocked.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the fetch has reached the server, so the cancel lands mid-expansion.
        requested.await(10, TimeUnit.SECONDS);
        // CANCEL goes through onStartCommand, the path the system uses, rather than through the
        // blocked handler.
        manager.onStartCommand(new Intent(P2 + "action.CANCEL", null, app,
                Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class), 0, 1);
        release.countDown();
        // Joins for up to 10 seconds, so the broadcast below has been sent.
        worker.join(10000);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", received().toString());
        // The cancelled expansion leaves no current item in the current playlist.
        assertNull(Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist().getCurrentItem());

        manager.onHandleIntent(Audioplayer_1587685842_a88aa8fc16_PlaylistManager.newLoadIntent(app, "any.json"));
        // The test expects a later LOAD to report the cancellation too, whatever file it names.
        assertEquals("[ERROR:CANCELLED_LOADING]", received().toString());
    }
}
