/*
 * Robolectric tests that drive the Audioplayer_1609084998_7f194ae5c6 screen, with AudioService and
 * AudioCacheService built from their bind intents and registered as bind targets. A local HTTP
 * server serves files from feeds/ at the server URL setting, which is where the screen's feed
 * entry is fetched from. startPlayer lets the screen queue its playlist manager intents, then
 * runPlaylistManager runs them in order so the list is loaded or expanded before it is laid out.
 * After taps or menu picks, runStartedServices routes the started intents to the two service
 * controllers or to IntentServices. Each test ends by destroying the screen and stopping the
 * server.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Runs the third player as a user does, with the real AudioService bound behind it. */
@RunWith(RobolectricTestRunner.class)
public class Player3Test {
    /**
     * The cast changes nothing at run time; the value is already an Application.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ServiceController<AudioCacheService> cache;
    private String baseUrl;
    private ActivityController<Audioplayer_1609084998_7f194ae5c6> screen;
    private Audioplayer_1609084998_7f194ae5c6 player;
    /**
     * Fetched once the manager has run; menuItem lays it out again before each use.
     */
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void startPlayer() throws Exception {
        // The track arrays end with a feed entry, fetched relative to the server URL setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the bytes of feeds/<request path> with status 200 and no content type.
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File("feeds", exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response once the body is written.
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Must be committed before the screen is built, because its manager resolves the feed
        // entry against this URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_SERVER_URL, baseUrl).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // ACTION_START must match the intent the screen binds with, so the shadow hands back this
        // service's binder.
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.get().onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        // An explicit intent carries its component, so it also serves as the bound component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), cache.get().onBind(bindCache));
        screen = Robolectric.buildActivity(Audioplayer_1609084998_7f194ae5c6.class).setup();
        player = screen.get();
        // Runs the main-looper work queued by setup, which starts the manager's LOAD intent.
        idle();
        runPlaylistManager();
        list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Laying out 480 by 800 creates the row views that getChildAt reads.
        list.layout(0, 0, 480, 800);
    }

    @After
    public void stopServer() {
        // The local broadcast manager outlives the test: the screen's manager receiver must go.
        screen.destroy();
        server.stop(0);
    }

    /** Runs the manager intents the screen started (LOAD, then EXPAND on its broadcast) as the system would. */
    private void runPlaylistManager() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // AudioService's bind to the cache service shows up here too; only the manager runs.
            if (!intent.getComponent().getClassName().endsWith("_PlaylistManager")) continue;
            Robolectric.buildIntentService(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            // Idling delivers the manager's broadcast; if LOAD fails, the screen starts EXPAND,
            // and the loop picks that up next.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the services started so far, and those they start in turn, as the system would. */
    private void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Only intents with an action are start commands; a null action here is a bind of a
            // service that already exists.
            if (cls == AudioService.class && intent.getAction() != null) {
                service.withIntent(intent).startCommand(0, 1);
            } else if (cls == AudioCacheService.class && intent.getAction() != null) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                IntentService started = (IntentService) Robolectric.buildIntentService(
                        cls.asSubclass(IntentService.class), intent).create().get();
                ReflectionHelpers.callInstanceMethod(started, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            idle();
        }
    }

    /** Long-presses a row: the item of the given group in the context menu the row builds. */
    private MenuItem menuItem(int position, int group) {
        // Laying out again rebinds rows whose state changed since the last layout.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        // Takes the child at that index as the row at that adapter position.
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void listsItsTracks() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track One", text(list.getChildAt(0), R.id.title));
        assertEquals("The second track of player 3.", text(list.getChildAt(1), R.id.description));
        // Before anything plays, the title shows the no-track string.
        assertEquals(app.getString(R.string.no_track), text(player.getWindow().getDecorView(), R.id.track_title));
        // The shared controls' shuffle, repeat and seek are not this player's: they don't show.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
    }

    @Test
    public void tappedTrackPlaysAndTheServiceStateReachesTheControls() throws Exception {
        // Tapping row 1 starts Track Two through an intent that runStartedServices delivers to the
        // service.
        list.getChildAt(1).performClick();
        runStartedServices();
        assertTrue(service.get().isPlaying());
        assertEquals("Track Two", text(player.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());

        player.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(service.get().isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

        // Next moves from Track Two at row 1 to Episode 1 at row 2.
        player.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Episode 1", text(player.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoFromTheContextMenuFillsDialog2() throws Exception {
        // Group 6 is the track info item, as its title shows.
        MenuItem info = menuItem(1, 6);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), info.getTitle());
        assertTrue(player.onContextItemSelected(info));

        // Dialog 3 runs the asset loader; its callback replaces it with dialog 2.
        player.infoTask.get(20, TimeUnit.SECONDS);
        // Idling runs the loader's callback on the main thread, which swaps in dialog 2.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(player.showingTrackInfo);
        assertEquals("Track Two", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The second track of player 3.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // The asset has no tags: the artist section is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void feedEntryIsLoadedExpandedAndSavedByItsPlaylistManager() {
        // The first run loaded nothing, so the feed was expanded and then saved.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1609084998_7f194ae5c6_PlaylistManager.readStatus(app));
        // The saved playlist is written to the app's files directory under this name.
        assertTrue(new File(app.getFilesDir(), "Audioplayer_1609084998_7f194ae5c6_playlist.json").isFile());
        assertEquals("Track Two", text(list.getChildAt(1), R.id.title));
        assertEquals("Episode 1", text(list.getChildAt(2), R.id.title));
        assertEquals("The first episode.", text(list.getChildAt(2), R.id.description));

        // Opened again, the screen shows the saved playlist: LOAD succeeds and no EXPAND follows.
        ActivityController<Audioplayer_1609084998_7f194ae5c6> again = Robolectric.buildActivity(Audioplayer_1609084998_7f194ae5c6.class).setup();
        idle();
        runPlaylistManager();
        // The file just saved is within its maximum age, so LOAD reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609084998_7f194ae5c6_PlaylistManager.readStatus(app));
        assertEquals(4, ((RecyclerView) again.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Destroyed so its manager receiver does not outlive the test.
        again.destroy();
    }

    @Test
    public void downloadsAnEpisodeThenPlaysItFromTheCacheAndDeletesIt() throws Exception {
        String episode = baseUrl + "Audioplayer_1609084998_7f194ae5c6/episode_1.ogg";
        // Group 11 on row 2 downloads the episode, and the test then expects it to play from the
        // cache.
        assertTrue(player.onContextItemSelected(menuItem(2, 11)));
        // Polls up to 500 times at 10 ms, about 5 seconds, running started services between polls.
        for (int i = 0; i < 500 && !service.get().isPlaying(); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        assertTrue(cache.get().isCached(episode));
        assertTrue(service.get().isPlaying());
        assertEquals("Episode 1", text(player.getWindow().getDecorView(), R.id.track_title));

        // Group 19 deletes the cached file; the loop waits until the cache no longer reports it.
        assertTrue(player.onContextItemSelected(menuItem(2, 19)));
        for (int i = 0; i < 500 && cache.get().isCached(episode); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        assertFalse(new File(cache.get().getCachePath(episode)).exists());
        // Once the file is gone, the download item of group 12 is offered again.
        assertNotNull(menuItem(2, 12));
    }
}
