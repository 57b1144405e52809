/*
 * Checks the background tasks that gather track information. StreamInfoTask reads a stream
 * server's status page from a local HttpServer. AssetInfoTask and NetworkInfoTask read tags
 * through MediaMetadataRetriever, whose answers Robolectric's shadow gives from addMetadata. Each
 * test sets page, runs a task and calls finish, which waits for the background work and then
 * drains the main looper so callbacks have run before the asserts. A new server on a free port
 * starts before each test and stops after it.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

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
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /** The status page the server gives, or null for a 404. */
    private volatile String page;
    /**
     * Set on a server thread and read on the test thread, hence volatile.
     */
    private volatile String userAgent;
    /**
     * The address with the port the system picked, used to build every URL a test fetches.
     */
    private String base;

    /** Keeps what a task reports. */
    private StreamMetadata fetched;
    /**
     * Stays 0 unless onError runs.
     */
    private int errorCode;
    /**
     * Both callbacks arrive on the main looper, so they run during finish.
     */
    private final StreamInfoTask.OnFetchListener listener = new StreamInfoTask.OnFetchListener() {
        @Override
        public void onFetched(StreamMetadata metadata) {
            fetched = metadata;
        }

        @Override
        public void onError(String url, int code) {
            errorCode = code;
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 asks for any free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, yet the tasks are given other URLs; the User-Agent assert
        // shows StreamInfoTask derives this status path from the stream URL.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
                // A length of -1 tells HttpServer to send no body, which matches the empty array
                // written below for a 404.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the task's background work, then lets it report on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground ends, throwing TimeoutException after 20 seconds or
        // ExecutionException if the work threw.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper; idling runs it so listeners have been called
        // before finish returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageFillsTheMetadata() throws Exception {
        // The body's list maps as current listeners 5, status 1, peak 9, max 100, unique 4,
        // bitrate 128. The rest is the title, which keeps its own comma and has its entity
        // decoded.
        page = "<html><head></head><body>5,1,9,100,4,128,Band &amp; Co - Song, live</body></html>";
        finish(new StreamInfoTask(listener).execute(base + "/;stream.mp3"));
        assertEquals("Mozilla/5.0", userAgent);
        assertEquals(1, fetched.status);
        assertEquals(5, fetched.currentListeners);
        assertEquals(9, fetched.peakListeners);
        assertEquals(100, fetched.maxListeners);
        assertEquals(4, fetched.uniqueListeners);
        assertEquals(128, fetched.bitrate);
        assertEquals("Band & Co - Song, live", fetched.getServerTitle());
    }

    @Test
    public void unusableOrMissingStatusPageMarksTheStreamUrlBad() throws Exception {
        String url = base + "/live";
        // The third player's fetch listener keeps the URL of a stream whose status page is unusable.
        Audioplayer_1609084998_7f194ae5c6 player = Robolectric.buildActivity(Audioplayer_1609084998_7f194ae5c6.class).get();
        AudioItem item = new AudioItem(url, "Live", null, AudioItem.Type.LIVE_STREAM);
        // A page without the comma list counts as unusable, like the 404 below.
        page = "<html><body>Stream offline</body></html>";
        finish(new StreamInfoTask(new AudioPlayerItemCallback(player, item)).execute(url));
        assertEquals(url, player.lastBadHtml);

        player.lastBadHtml = null;
        page = null;
        finish(new StreamInfoTask(new AudioPlayerItemCallback(player, item)).execute(url));
        assertEquals(url, player.lastBadHtml);

        // A server that can't be reached may answer later: the URL is not marked.
        player.lastBadHtml = null;
        // With the server stopped the connection fails, which the task reports as code -2 rather
        // than a bad page.
        server.stop(0);
        finish(new StreamInfoTask(listener).execute(url));
        assertEquals(-2, errorCode);
        finish(new StreamInfoTask(new AudioPlayerItemCallback(player, item)).execute(url));
        assertNull(player.lastBadHtml);
        // Nothing was fetched in this test, so the shared listener's onFetched never ran.
        assertNull(fetched);
    }

    @Test
    public void playerListenerGetsNullWhenTheStreamHasNoStatus() throws Exception {
        page = null;
        // A non-null start value tells "never called" apart from "called with null".
        final Object[] info = {"unset"};
        finish(new StreamInfoTask(new TrackInfoListener() {
            @Override
            public void setInfo(Object got) {
                info[0] = got;
            }
        }).execute(base + "/live"));
        assertNull(info[0]);
    }

    @Test
    public void assetTagsFillTheTrackDetails() throws Exception {
        // openFd works only for assets stored uncompressed.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1587685842_a88aa8fc16/track_1.ogg");
        // The metadata is keyed by a DataSource of this descriptor, offset and length, so the
        // shadow answers only a retriever given the same three.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // One-slot arrays let the anonymous callbacks hand results back.
        final TrackDetails[] details = new TrackDetails[1];
        finish(new AssetInfoTask(new InfoCallback() {
            @Override
            public void onInfoLoaded(TrackDetails loaded) {
                details[0] = loaded;
            }
        }).execute(afd));
        assertEquals("Artist", details[0].artist);
        assertEquals("Album", details[0].album);
        assertEquals("2020", details[0].year);
    }

    @Test
    public void networkFileTagsReachThePlayerListener() throws Exception {
        String url = base + "/track.mp3";
        // Keyed by the URL with no headers. The server has no handler for this path, as the shadow
        // answers without a request.
        addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        final Object[] info = new Object[1];
        finish(new NetworkInfoTask(new TrackInfoListener() {
            @Override
            public void setInfo(Object got) {
                info[0] = got;
            }
        }).execute(url));
        assertEquals("Album", ((TrackDetails) info[0]).album);
        // Tags never registered come back null.
        assertNull(((TrackDetails) info[0]).artist);
    }
}
