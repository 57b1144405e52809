/*
 * Runs the first audio player screen end to end under Robolectric. setUp creates real AudioService
 * and AudioCacheService instances and registers their binders, so the screen's bindService calls
 * reach them. runServices then plays the device's part: it delivers each started-service intent to
 * the matching controller, or runs any other class once as an IntentService, idling the main
 * looper in between. Tests open the screen, act on its views, rows and context menus, then check
 * the services and the views. Two tests serve playlists and feeds from a local HttpServer whose
 * address is stored in the playlist server preference. tearDown destroys the screen and both
 * services and clears AudioCacheService's static cacheMapsByFile.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Player 1 as a user runs it: the screen built by its activity controller, with AudioService and
 * AudioCacheService bound and started from the intents the screen sends, as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Player1Test {
    private static final String PREFIX = "com.ixlerel.dev354025.app687698.";
    /**
     * The player's asset folder with playlist_1 appended, used as the id of the playlist the
     * download test builds.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1587436571_f8af4fb042/playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records services the screen starts and answers its binds; runServices reads its started
     * queue.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audioplayer_1587436571_f8af4fb042> controller;
    private HttpServer server;
    /**
     * Shared by both services so every start command in a test gets a distinct id.
     */
    private int startId;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every track lasts 1000 ms and prepares with no delay, so one round of runServices
        // reaches Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // Built without an intent; its binder is registered for the explicit intent the screen
        // binds with.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.get().onBind(bindCache));
        audio = Robolectric.buildService(AudioService.class, start).create();
        // The binder answers a bind with the START intent, the same one the service was built
        // with.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                audio.get().onBind(start));
    }

    @After
    public void tearDown() {
        // Ends the screen, so no animation of its views keeps asking the next tests for frames.
        controller.pause().stop().destroy();
        // A new process would start without these services (AudioService keeps a static instance).
        audio.destroy();
        // Destroyed after the screen so its connections are closed first.
        cache.destroy();
        if (server != null) {
            server.stop(0);
        }
        // cacheMapsByFile is static, so without this the next test would see tracks cached by this
        // one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapsByFile", null);
    }

    private Audioplayer_1587436571_f8af4fb042 open() {
        // setup() takes the screen through create, start and resume, which is where it binds and
        // starts the services.
        controller = Robolectric.buildActivity(Audioplayer_1587436571_f8af4fb042.class).setup();
        runServices();
        return controller.get();
    }

    /** Runs the services the screen started, and those they start, as a device would. */
    private void runServices() {
        // The first idle lets connection callbacks and posted work from the screen run, so their
        // start requests are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while this loop handles an intent join the queue and are handled in the
        // same call.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                // Robolectric lists a bindService among the started ones; a bind has no action.
                if (intent.getAction() != null) {
                    // Delivers to the same cache instance the screen is bound to, so its cache
                    // state is shared with the assertions.
                    cache.withIntent(intent).startCommand(0, ++startId);
                }
            } else {
                try {
                    // Any other class is run once as an IntentService: created, handed the intent,
                    // then destroyed, all on this thread.
                    Robolectric.buildIntentService((Class) Class.forName(cls), intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    // An unknown class name fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent delivers what that service posted before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // A RecyclerView creates item views only during layout; the 480 by 800 size gives room for
        // the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Would throw if the row had no view holder, for example a position outside the 800 px
        // layout.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's context menu and picks the item of a group, as a long press does. */
    private boolean pick(int position, int group) {
        // Builds the menu the way a long press does, by asking the row view to fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several items share the group, the last one is picked.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // false lets a test check whether the row offers an item of that group at all.
            return false;
        }
        // Passes the item straight to the activity's handler, then idles so the work it posts
        // runs.
        controller.get().onContextItemSelected(chosen);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        open();
        // The adapter has three items, while only the first two rows' titles are checked.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Track Two", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        // Before anything plays, the title view shows the no_track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The row click starts AudioService with a play request; runServices delivers it and
        // idles.
        row(1).performClick();
        runServices();

        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        // Row 1 maps to the second asset track, so the positions shown on screen and in the
        // service line up.
        assertEquals("Audioplayer_1587436571_f8af4fb042/track_2.ogg", audio.get().getCurrentItem().uri);
        // While playing, the screen shows pause and hides play.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.play).getVisibility());
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).contains("Track Two"));
    }

    @Test
    public void shuffleAndRepeatAreToggledAndKept() {
        open();
        // Each indicator tap toggles its mode and says so in a toast.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The screen's list is the service's: the modes reach the playback at once.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        // The options menu sets the repeat mode directly; clickMenuItem returns true only if the
        // item exists and was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // recreate destroys the screen and builds a new one; runServices delivers the new screen's
        // bind and start requests.
        controller.recreate();
        runServices();
        // The new screen's adapter shows the modes set before the restart.
        Playlist shown = ((AudioListAdapter) list().getAdapter()).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        // The options menu's checked items follow the same modes.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void downloadsAndDeletesATrackThroughTheRowMenu() throws Exception {
        // The player's arrays hold assets only: the service already plays this screen's playlist
        // built with an M3U entry from the playlist server setting, served here.
        byte[] audioBytes = "OggS not really audio, but bytes all the same".getBytes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The M3U holds one relative entry, track.ogg, which the assertion below shows resolved
        // against the server address.
        server.createContext("/list.m3u", exchange -> respond(exchange, "#EXTINF:1,Remote\ntrack.ogg\n".getBytes()));
        server.createContext("/track.ogg", exchange -> respond(exchange, audioBytes));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // commit() writes synchronously, so the address is set before the playlist is built on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_SERVER_URL, base).commit();
        audio.get().setPlaylist(new Playlist.PlaylistBuilder(app, PLAYLIST_ID, Playlist.PlaylistSource.AUTOMATIC)
                .withEntries(new String[] {"list.m3u"}, new String[] {null}, new String[] {null},
                        new String[] {"audio/x-mpegurl"}).build());
        open();
        String url = base + "track.ogg";
        // The single asset entry was replaced by the M3U's track with an absolute address.
        assertEquals(url, ((AudioListAdapter) list().getAdapter()).getItem(0).uri);

        // This row-menu item leads to the track being downloaded into the cache, as the assertions
        // after runServices show.
        assertTrue(pick(0, 12));
        // runServices runs AudioCacheService and the FileDownloader it starts, so the download
        // completes inside this call.
        runServices();
        assertTrue(cache.get().isCached(url));
        File file = new File(cache.get().getCachePath(url));
        // The cache path holds exactly the bytes the server sent.
        assertArrayEquals(audioBytes, Files.readAllBytes(file.toPath()));

        assertTrue(pick(0, 19));
        runServices();
        // Deletion finishes after runServices returns, so this polls for up to 500 times 10 ms, 5
        // s in all, idling each time.
        for (int i = 0; i < 500 && cache.get().isCached(url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(url));
        // Once deleted, the row offers the same item as before the download.
        assertTrue(pick(0, 12));
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // The length is sent before the body, so the client knows where the response ends.
        exchange.sendResponseHeaders(200, body.length);
        // try-with-resources closes the body stream, which also completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void streamInfoGoesFromTheProgressDialogToTheInfoDialog() throws Exception {
        // The live stream and its server's status page come from the playlist server: feeds/, served here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request path is read from the feeds folder under the working directory; a missing
        // file makes the handler throw and the request fail.
        server.createContext("/", exchange -> respond(exchange,
                Files.readAllBytes(new File("feeds", exchange.getRequestURI().getPath()).toPath())));
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_SERVER_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        open();
        // Row 2 is the live stream; this item shows a progress dialog while its status page loads.
        assertTrue(pick(2, 6));
        // The stream loader reads the status page in the background, then reports on the main thread.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first dialog shown was the progress dialog, so the info dialog came after it.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // Robolectric's removeDialog forgets the progress dialog without dismissing it.
        assertTrue(info.isShowing());
        String lineBreak = System.getProperty("line.separator");
        // The title text is built with the JVM's line separator, so the expected value uses the
        // same one.
        assertEquals("Live Radio" + lineBreak + lineBreak + "Live Radio",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(app.getString(R.string.metadata_current_listeners, 2, 3)));
    }
}
