/*
 * Tests AudioService under Robolectric by starting it with the intents the players send and
 * recording the local broadcasts it sends back. setUp clears the LocalBroadcastManager singleton
 * and makes every MediaPlayer source a one-second track that prepares with no delay. It then
 * registers a receiver that appends five broadcast actions to a shared list, creates the service
 * and pulls the instance out of its binder. Each test sets or loads a playlist and drives it with
 * send(), which delivers a start command and then drains the main looper. playFor advances
 * simulated time so track ends fire, and states() and lastOf() read the recorded broadcasts in the
 * order they arrived.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService with the intents the players send and reads the broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name the service uses starts with this prefix; a string
     * that differs by one character matches no filter and no extra.
     */
    private static final String PREFIX = "com.ixlerel.dev354025.app687698.";
    /**
     * Used as the playlist id in every test, and in the error test as the asset folder of its
     * entries.
     */
    private static final String PLAYER = "Audioplayer_1587436571_f8af4fb042";

    private final Application context = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Grows only when the main looper runs, because LocalBroadcastManager delivers through it;
     * assertions made before an idle see older contents.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Pre-incremented in send, so each start command gets a new id, as repeated starts would from
     * the system.
     */
    private int startId;

    @Before
    public void setUp() {
        // LocalBroadcastManager is a process-wide singleton; a new process starts without what
        // earlier tests left queued on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every track lasts one second and prepares at once, unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // One filter covers all five broadcasts, so states() and lastOf() can see them interleaved
        // in the order they were sent.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches only if all of its categories are in the filter, so broadcasts that
        // carry the default category need this to be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // As the players do: bind with START, then take the service out of its ServiceBinder.
        Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        // create() runs onCreate only; the service gets no start command until a test calls send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Tests call methods on this instance directly, and it is the same object the controller
        // sends commands to, so both views of state agree.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
    }

    /** Player 1's two asset tracks. */
    private Playlist playerPlaylist() {
        // The trailing slash makes the entries below relative paths inside that asset folder.
        String folder = "Audioplayer_1587436571_f8af4fb042/";
        // The four arrays are parallel: index i of each describes track i, namely its path, its
        // title, an empty third value and its MIME type.
        return new Playlist.PlaylistBuilder(context, PLAYER, Playlist.PlaylistSource.AUTOMATIC)
                .withEntries(new String[] {folder + "track_1.ogg", folder + "track_2.ogg"},
                        new String[] {"Track One", "Track Two"}, new String[] {"", ""},
                        new String[] {"audio/ogg", "audio/ogg"})
                .build();
    }

    private void send(Intent intent) {
        // After the start command, idle runs what the service posted to the main looper, such as
        // prepare callbacks and broadcasts, so the caller sees the settled state.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // The action string comes from the service rather than from PREFIX, so the test follows
        // whatever play action the service answers to.
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void action(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    /**
     * ShadowMediaPlayer ties playback to the looper clock; for example, 1100 ms passes the 1000 ms
     * end of a track and its completion runs.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, in order. */
    private List<String> states() {
        // Collects only STATE_CHANGED entries, so other broadcasts in between do not shift the
        // order the tests compare.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    private String lastOf(String broadcast, String extra) {
        // Overwritten on each match, so the last matching broadcast wins; the result is null if
        // none arrived or the extra is absent.
        String value = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                value = intent.getStringExtra(PREFIX + "extra." + extra);
            }
        }
        return value;
    }

    @Test
    public void playsBothTracksInTurnAndStopsAtTheEndWithRepeatOff() {
        Playlist playlist = playerPlaylist();
        service.setPlaylist(playlist);
        play(0);

        // The media info has a prepare delay of 0, so one idle after play is enough to reach
        // Playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track One", lastOf("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Playback moved the service into the foreground with a notification on the audio_cache
        // channel.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("audio_cache", notification.getChannelId());

        // 1100 ms ends the first 1000 ms track and the service moves on to index 1 by itself.
        playFor(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The second end comes with no repeat mode set, so playback stops instead of wrapping
        // around.
        playFor(1100);
        assertTrue(service.isStopped());
        // A stopped service reports -1 rather than the last position.
        assertEquals(-1, service.getCurrentPosition());
        // Each track goes through Preparing then Playing; the single Stopped comes only after the
        // last track.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void pauseKeepsThePlaceAndPlayResumesTheSameTrack() {
        Playlist playlist = playerPlaylist();
        service.setPlaylist(playlist);
        play(0);
        // 400 ms into a 1000 ms track, so the pause lands mid-track.
        playFor(400);
        action(service.getPauseAction());

        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        // At least 400 because that much time passed, and below 1000 because the track had not
        // ended.
        assertTrue(position >= 400 && position < 1000);
        // While paused, 2000 ms of clock neither moves the position nor fires the track end.
        playFor(2000);
        assertEquals(position, service.getCurrentPosition());

        // Playing the current index while paused resumes that track instead of preparing it again.
        play(playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Resumed where it paused, not from the start (the clock may have moved a frame since).
        assertTrue(service.getCurrentPosition() >= position && service.getCurrentPosition() < position + 100);
        // No second Preparing appears: resume goes straight from Paused to Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndTheLastTrackEndFollowTheRepeatMode() {
        Playlist playlist = playerPlaylist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(0);
        // Next from index 0 moves to 1.
        action(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track Two", service.getCurrentItem().title);

        // With repeat all, the last track's end starts the first again.
        playFor(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Prev from index 0 under repeat all wraps to the last index, 1.
        action(service.getPrevAction());
        assertEquals(1, playlist.getCurrentIndex());
        // Turning repeat off in the middle of the last track makes its end stop playback and keep
        // the index at 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(1100);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePreparedBroadcastsAnError() {
        // Neither entry can play: the asset does not exist, and the stream is failed below by a
        // scheduled player error rather than by the network.
        Playlist playlist = new Playlist.PlaylistBuilder(context, PLAYER, Playlist.PlaylistSource.AUTOMATIC)
                .withEntries(new String[] {PLAYER + "/missing.ogg", "http://127.0.0.1:9/stream.ogg"},
                        new String[] {"Missing", "Broken"}, new String[] {"", ""},
                        new String[] {"audio/ogg", "audio/ogg"})
                .build();
        service.setPlaylist(playlist);

        // An asset that isn't there cannot be opened.
        play(0);
        // A failed asset open stops playback at once and broadcasts the error string filled in
        // with the track title.
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.error_unable_to_play, "Missing"),
                lastOf("ERROR", "ERROR_MESSAGE"));

        // A stream that the player reports an error for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 0);
            // The error fires 10 ms into playback; playFor(100) below runs past it.
            info.scheduleErrorAtOffset(10, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        play(1);
        playFor(100);
        assertTrue(service.isStopped());
        // After a player error the service no longer holds a track.
        assertFalse(service.hasTrack());
        assertEquals(context.getString(R.string.error_unable_to_play, "Broken"),
                lastOf("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void theCacheAutoplayIntentLoadsThePlaylistThenPlaysItsTrack() {
        // The PLAY intent the players hand the cache service for when a download finishes.
        String manager = PREFIX + PLAYER + "_PlaylistManager";
        // The class name is built from the player id, so each player has its own playlist manager;
        // PlaylistManager.action.LOAD is the action it is started with.
        Intent load = new Intent(PREFIX + "PlaylistManager.action.LOAD").setClassName(context, manager);
        Intent playIntent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_ID", PLAYER);
        playIntent.putExtra(PREFIX + "extra.TITLE", "Track Two");
        // The load request travels as a PendingIntent, so the service can start the manager
        // without knowing its class.
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // No playlist was set on the service, so it has to load one before it can play index 1.
        send(playIntent);

        // While waiting for the playlist the state is Preparing, and the now-playing text comes
        // from the TITLE extra.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Track Two", service.getNowPlayingText());
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each entry, so the loop ends when the queue is empty and
        // returns null.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(manager));

        // The manager reports the loaded playlist; the waiting track starts.
        Playlist loaded = playerPlaylist();
        // The service waits for this static callback; idle then runs the playback work it posts.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        // The waiting TRACK_INDEX of 1 is applied to the playlist that was loaded.
        assertEquals(1, loaded.getCurrentIndex());
    }
}
