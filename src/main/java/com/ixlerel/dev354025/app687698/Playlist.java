package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, with the entries (files, titles, descriptions, track types)
 * they were built from, the current index, the playing order and the repeat and shuffle modes.
 * Asset uris are relative to folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SHUFFLE plays in the order shuffle() made; SEQUENTIAL plays by index again. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's skip; AUTOMATIC is the end of a track. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** AUTOMATIC: built from a player's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Preference (default shared preferences) holding the base URL that feed and remote playlist
     * entries without a scheme are fetched from; R.string.playlist_server_url is its default.
     */
    public static final String PREF_SERVER_URL = "playlist_server_url";

    public final String playlistId;
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's playback state, copied here so the list rows can show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The entries this playlist was built from, before feeds were expanded. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    /** Indexes of items in shuffled playing order. */
    private int[] order;
    private int currentIndex;

    Playlist(String playlistId, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when any entry of the arrays is a feed or remote playlist that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the cache keeps the track under: its uri, or null for an invalid index. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (not necessarily the same instance): both have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Reorders the playing order at random; the current item comes first. */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int pos = positionOf(currentIndex, order);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track in playing order and returns its index. At a track's end
     * (AUTOMATIC) ONE_TRACK repeats the track, and past the last track only ALL_TRACKS starts
     * again (otherwise -1, the index unchanged); a MANUAL next always moves on, wrapping around.
     */
    public int next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        boolean automatic = trigger != PlaylistTrigger.MANUAL;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playing = playingOrder();
        int pos = positionOf(currentIndex, playing) + 1;
        if (pos >= playing.length) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = playing[pos];
        return currentIndex;
    }

    /** Moves to the previous track in playing order, wrapping to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playing = playingOrder();
        int pos = positionOf(currentIndex, playing) - 1;
        currentIndex = playing[(pos < 0) ? playing.length - 1 : pos];
        return currentIndex;
    }

    private int[] playingOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int index, int[] sequence) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("source", (source != null) ? source.name() : null);
        json.put("files", toJson(files));
        json.put("titles", toJson(titles));
        json.put("descriptions", toJson(descriptions));
        json.put("trackTypes", toJson(trackTypes));
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("title", item.title);
            o.put("uri", item.uri);
            o.put("description", item.description);
            o.put("type", item.type.name());
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                    string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(string(json, "playlistId"), items);
        playlist.folder = string(json, "folder");
        playlist.ownerClassName = string(json, "ownerClassName");
        String source = string(json, "source");
        playlist.source = (source != null) ? PlaylistSource.valueOf(source) : null;
        playlist.files = strings(json, "files");
        playlist.titles = strings(json, "titles");
        playlist.descriptions = strings(json, "descriptions");
        playlist.trackTypes = strings(json, "trackTypes");
        return playlist;
    }

    private static JSONArray toJson(String[] values) {
        return (values != null) ? new JSONArray(Arrays.asList(values)) : null;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String[] strings(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        JSONArray array = json.getJSONArray(key);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.isNull(i) ? null : array.getString(i);
        }
        return values;
    }

    /**
     * Builds a playlist from track entries (files, titles, descriptions, track types). An entry
     * whose type is a feed or remote playlist is fetched over HTTP and replaced by the tracks it
     * lists; a file without a scheme is resolved against the PREF_SERVER_URL setting. build()
     * returns null when a fetch fails or the builder was cancelled.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final Context context;
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public String playlistId;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(Context context, String playlistId, PlaylistSource source) {
            this.context = context;
            this.playlistId = playlistId;
            this.source = source;
        }

        /** Adds the entries of a player's four track arrays. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return withEntries(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds entries after those the builder already holds. */
        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            int count = (this.files != null) ? this.files.length : 0;
            this.titles = join(count, this.titles, titles, files.length);
            this.descriptions = join(count, this.descriptions, descriptions, files.length);
            this.trackTypes = join(count, this.trackTypes, trackTypes, files.length);
            this.files = join(count, this.files, files, files.length);
            return this;
        }

        private static String[] join(int count, String[] first, String[] then, int thenCount) {
            String[] joined = new String[count + thenCount];
            for (int i = 0; i < joined.length; i++) {
                String[] from = (i < count) ? first : then;
                int at = (i < count) ? i : i - count;
                joined[i] = (from != null && at < from.length) ? from[at] : null;
            }
            return joined;
        }

        public Playlist build() {
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            int count = (files != null) ? files.length : 0;
            try {
                for (int i = 0; i < count && state != State.CANCELLED; i++) {
                    AudioItem.Type type = AudioItem.Type.of(trackTypes[i]);
                    if (type.isExpandable()) {
                        URL url = resolve(files[i]);
                        String body = fetch(url);
                        if (type == AudioItem.Type.RSS_FEED) {
                            parseRss(url, body, items);
                        } else {
                            parseM3u(url, body, items);
                        }
                    } else {
                        // A live stream comes from the playlist server too; other tracks are assets.
                        String uri = type.isLiveStream() ? resolve(files[i]).toString() : files[i];
                        items.add(new AudioItem(uri, titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (state != State.CANCELLED) {
                    e.printStackTrace();
                }
                items = null;
            } catch (RuntimeException e) {
                // cancel() drops the connection from another thread, which the fetch may report
                // as an unchecked exception.
                if (state != State.CANCELLED) {
                    throw e;
                }
                items = null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            if (items == null) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, items);
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private URL resolve(String file) throws IOException {
            if (file.contains("://") || context == null) {
                return new URL(file);
            }
            String base = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_SERVER_URL, context.getString(R.string.playlist_server_url));
            return new URL(new URL(base), file);
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
                connection = null;
            }
        }

        /**
         * One track per RSS item with an enclosure: its url (relative to the feed's) and type, the
         * item's title and description.
         */
        private static void parseRss(URL base, String body, List<AudioItem> items)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            String title = null, description = null, url = null, type = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    title = description = url = type = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                    title = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                    description = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                    url = parser.getAttributeValue(null, "url");
                    type = parser.getAttributeValue(null, "type");
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (url != null) {
                        items.add(new AudioItem(new URL(base, url).toString(), title, description,
                                AudioItem.Type.of(type)));
                    }
                }
            }
        }

        /** One track per uri line; an "#EXTINF:seconds,title" line names the next track. */
        private static void parseM3u(URL base, String body, List<AudioItem> items) throws IOException {
            String title = null;
            for (String line : body.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = new URL(base, line).toString();
                    items.add(new AudioItem(uri, title, null, AudioItem.Type.AUDIO));
                    title = null;
                }
            }
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, to an app private file, and loads it
     * back: load reads the file and its loadedAt time, read then gives the playlist. Setting state
     * to CANCELLED stops it; a cancelled loader is done and its result is dropped.
     */
    public static class PlaylistLoader {
        public enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long loadedAt;
        private final Playlist playlist;
        private JSONObject stored;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(StoreState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                loadedAt = json.getLong("savedAt");
                stored = json.getJSONObject("playlist");
                moveTo(StoreState.LOADED);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(StoreState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context context) throws IOException {
            if (stored == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                return fromJson(stored);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(StoreState.SAVING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
                moveTo(StoreState.SAVED);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                moveTo(StoreState.FAILED);
                throw e;
            }
        }

        /** Changes state unless the loader was cancelled meanwhile. */
        private synchronized boolean moveTo(StoreState next) {
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isDone() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }
}
