package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Player 2 as a user runs it: its playlist holds a podcast feed, fetched from the server setting
 * and expanded by its PlaylistManager; the services it starts or binds are run as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Player2Test {
    private static final String PLAYER = "Audioplayer_1587685842_a88aa8fc16";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp;
    private HttpServer server;
    private String baseUrl;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audioplayer_1587685842_a88aa8fc16 player;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(AudioListAdapter.CACHE_FILE, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowApp = shadowOf(app);
        byte[] ogg;
        try (InputStream in = app.getAssets().open(PLAYER + "/track_1.ogg")) {
            ogg = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String feed = "<rss><channel><title>Pod</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + baseUrl + "e1.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + baseUrl + "e2.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>";
        server.createContext("/" + PLAYER + "/podcast.xml", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/e1.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, ogg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ogg);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_SERVER_URL, baseUrl).commit();

        // The services the player binds, created as the system would on its bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.ixlerel.dev354025.app687698.audio.action.START", null, app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent(app, AudioCacheService.class)));

        player = Robolectric.buildActivity(Audioplayer_1587685842_a88aa8fc16.class).setup().get();
        runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs every service started so far, and those they start in turn, as a device would. */
    private void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && (cls == AudioService.class || cls == AudioCacheService.class)) {
                continue; // Robolectric records a bindService here too; the service already runs
            } else if (cls == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (cls == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (cls != SetRingtoneService.class) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                android.app.IntentService service = (android.app.IntentService)
                        Robolectric.buildIntentService((Class) cls, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheAssetsAndTheFeedsEpisodes() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Track One", rowTitle(0));
        assertEquals("Track Two", rowTitle(1));
        assertEquals("Episode 1", rowTitle(2));
        assertEquals("Episode 2", rowTitle(3));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.readStatus(player));
    }
}
