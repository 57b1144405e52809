/*
 * Robolectric tests that drive the Audioplayer_1587685842_a88aa8fc16 screen against a local HTTP
 * server, which serves the feed and episode files from the feeds directory. setUp clears static
 * state left by earlier tests, then creates AudioService and AudioCacheService once and registers
 * their binders, so the screen's bindService calls reach these same instances. It opens the screen
 * last. After each user action, runStartedServices drains the intents that were started and hands
 * each one to the bound controllers or to a freshly built IntentService. The row helpers lay out
 * the RecyclerView so that rows and context menus exist.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Player 2 as a user runs it: its playlist holds a podcast feed, fetched from the server setting
 * and expanded by its PlaylistManager; the services it starts or binds are run as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Player2Test {
    /**
     * Used as the path segment of the episode URL, so the server reads
     * feeds/<PLAYER>/episode_1.ogg.
     */
    private static final String PLAYER = "Audioplayer_1587685842_a88aa8fc16";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp;
    private HttpServer server;
    private String baseUrl;
    private String episode;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audioplayer_1587685842_a88aa8fc16> screen;
    private Audioplayer_1587685842_a88aa8fc16 player;
    /**
     * Incremented on every startCommand, so each start delivered to either service gets its own
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process-wide singleton; dropping it keeps receivers and
        // broadcasts from earlier tests out of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The manager's current playlist is static, so without this reset a new screen could start
        // from the previous test's playlist.
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(AudioListAdapter.CACHE_FILE, null);
        // Every media source reports duration 1000 and preparation delay 0, so the shadow media
        // player can prepare any URL at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowApp = shadowOf(app);
        // Port 0 lets the system pick a free port; baseUrl is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        episode = baseUrl + PLAYER + "/episode_1.ogg";
        // The feed and its episodes that the app's runs are served, from feeds/.
        server.createContext("/", exchange -> {
            // A request for /X/episode_1.ogg reads feeds/X/episode_1.ogg relative to the working
            // directory.
            File file = new File("feeds", exchange.getRequestURI().getPath());
            byte[] body = Files.readAllBytes(file.toPath());
            // Files ending in .ogg are sent as audio; everything else is treated as the RSS feed.
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".ogg") ? "audio/ogg" : "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // commit writes synchronously, so the server URL is in place before the screen starts its
        // playlist manager.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_SERVER_URL, baseUrl).commit();

        // The services the player binds, created as the system would on its bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        // The intent must equal the one the player binds with, or the shadow returns no binder for
        // it.
        Intent start = new Intent("com.ixlerel.dev354025.app687698.audio.action.START", null, app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent(app, AudioCacheService.class)));

        // Opened last, once both services can be bound.
        openScreen();
    }

    private void openScreen() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        screen = Robolectric.buildActivity(Audioplayer_1587685842_a88aa8fc16.class).setup();
        player = screen.get();
        // Runs the playlist manager work the new screen started, so the feed is fetched and
        // expanded before any test looks at the list.
        runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs every service started so far, and those they start in turn, as a device would. */
    private void runStartedServices() throws Exception {
        // Idles first, because pending main-looper work, such as delivering broadcasts, can start
        // further services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // An intent with no action for one of the two bound services is how a bind shows up
            // here; starting it again would create nothing new.
            if (intent.getAction() == null && (cls == AudioService.class || cls == AudioCacheService.class)) {
                continue; // Robolectric records a bindService here too; the service already runs
            } else if (cls == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (cls == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Any other class is taken to be an IntentService; its onHandleIntent runs
                // synchronously on this thread through reflection.
                @SuppressWarnings({"unchecked", "rawtypes"})
                IntentService service = (IntentService)
                        Robolectric.buildIntentService((Class) cls, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            // Idles after each intent, so the broadcasts it sent are delivered and any services
            // they start join this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        // Measuring and laying out makes the RecyclerView create its view holders; 1600 pixels is
        // tall enough for all four rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row: its context menu as the row builds it, the item of the given group. */
    private MenuItem menuItem(int position, int group) {
        // A real menu builder, so the row's own onCreateContextMenu fills it as a long press
        // would.
        ContextMenu menu = new ContextMenuBuilder(player);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the row offers no item of that group, which tests use to assert that an action
        // is absent.
        return null;
    }

    private void pick(int position, int group) throws Exception {
        MenuItem item = menuItem(position, group);
        assertNotNull("group " + group + " on row " + position, item);
        assertTrue(player.onContextItemSelected(item));
        runStartedServices();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, running started services
        // between polls; the final call fails the test if the condition never became true.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        assertTrue(condition.call());
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    @Test
    public void listsTheAssetsAndTheFeedsEpisodes() {
        // Two asset tracks followed by the feed's two episodes, which replace the feed entry.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Track One", rowTitle(0));
        assertEquals("Track Two", rowTitle(1));
        assertEquals("Episode 1", rowTitle(2));
        assertEquals("Episode 2", rowTitle(3));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.readStatus(player));
    }

    @Test
    public void playsTheTappedEpisodeAndShowsTheServiceState() throws Exception {
        row(2).performClick();
        runStartedServices();

        // Tapping row 2 plays Episode 1 from the local server URL.
        assertTrue(audio.get().isPlaying());
        assertEquals(episode, audio.get().getCurrentItem().uri);
        assertEquals("Episode 1", ((TextView) player.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        player.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        // A single repeat click moves the mode to ONE_TRACK.
        player.findViewById(R.id.indicator_shuffle).performClick();
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        // The screen closes and opens again: it loads its saved feed playlist and takes the modes.
        screen.pause().stop().destroy();
        runStartedServices();
        openScreen();
        Playlist shown = audio.get().getPlaylist();
        assertEquals(4, shown.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);

        // A second repeat click moves ONE_TRACK on to ALL_TRACKS.
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
    }

    @Test
    public void downloadsAndDeletesAnEpisodeThroughTheRowMenu() throws Exception {
        String url = episode;
        // Before any download, row 2 offers no group 19 item; group 12 starts caching the episode.
        assertNull(menuItem(2, 19));
        pick(2, 12);
        AudioCacheService service = cache.get();
        waitFor(() -> service.isCached(url));
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());
        // The row's label shows only its playing state, whatever the cache holds.
        list().getAdapter().notifyDataSetChanged();
        assertEquals("", ((TextView) row(2).findViewById(R.id.status)).getText().toString());

        // Once the file is cached, group 19 is offered and removes it.
        pick(2, 19);
        waitFor(() -> !service.isCached(url));
        assertFalse(file.exists());
        assertNotNull(menuItem(2, 12));
    }

    @Test
    public void showsAnEpisodesInfoThroughTheRowMenu() throws Exception {
        pick(2, 6);
        // The info dialog may be shown after background work, so the test waits on the screen's
        // flag.
        waitFor(() -> player.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The first episode.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
