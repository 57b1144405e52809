/*
 * Tests Playlist's navigation, shuffle and track lookups on a fresh four-track playlist from
 * fourTracks in each test, so no state passes between tests. Navigation is checked under each
 * repeat mode, with -1 expected where an automatic step runs past the end. Shuffle is checked from
 * a chosen current track, and undone by SEQUENTIAL. AudioItem's kind checks and a Parcel round
 * trip are checked too.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Playlist's order, repeat and shuffle rules, and what AudioItem and Playlist tell of tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Used only by the isExpandable checks, which read resource arrays through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Index 0 and 1 are bare file names (asset tracks), 2 a remote file and 3 a remote stream
     * typed "stream". The third array is four nulls.
     */
    private static Playlist fourTracks() {
        String[] files = {"a.ogg", "b.ogg", "http://example.org/c.mp3", "http://example.org/live"};
        return new Playlist.PlaylistBuilder(null, "p", Playlist.PlaylistSource.AUTOMATIC)
                .withEntries(files, new String[] {"A", "B", "C", "L"}, new String[4],
                        new String[] {"audio/ogg", "audio/ogg", "audio/mpeg", "stream"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = fourTracks();
        assertEquals(0, playlist.getCurrentIndex());
        // Previous at index 0 wraps to 3 and moves there, as the manual next that follows wraps
        // back to 0.
        assertEquals(3, playlist.previous());
        assertEquals(0, playlist.next(Playlist.PlaylistTrigger.MANUAL));
        playlist.setCurrentIndex(3);
        // With the default repeat mode an automatic step past the last track returns -1, and the
        // current index stays 3.
        assertEquals(-1, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertTrue(playlist.isCurrentIndex(3));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns the same step from 3 into a wrap to 0.
        assertEquals(0, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic step replay index 0, while the manual step below still
        // advances to 1.
        assertEquals(0, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.PlaylistTrigger.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentAndSequentialRestores() {
        Playlist playlist = fourTracks();
        // An unshuffled twin that keeps the built order to compare against.
        Playlist copy = fourTracks();
        assertTrue(playlist.hasSameOrder(copy));
        // The current track is set before shuffling because the shuffled run is expected to start
        // from it.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(copy));

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The current track plus three automatic steps give four distinct indices, so each track
        // comes up once; the next step returns -1 as the repeat mode is still the default.
        for (int i = 0; i < 3; i++) {
            played.add(playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        }
        assertEquals(4, played.size());
        assertEquals(-1, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL, a step from 1 gives 2, the built order again.
        playlist.setCurrentIndex(1);
        assertEquals(2, playlist.next(Playlist.PlaylistTrigger.MANUAL));
    }

    @Test
    public void tracksTellTheirKindAndSurviveAParcel() {
        Playlist playlist = fourTracks();
        AudioItem asset = playlist.getItem(0);
        AudioItem live = playlist.getItem(3);
        // A bare file name counts as an asset; only the remote file counts as cacheable, the
        // remote stream being a web link but not cacheable.
        assertTrue(asset.isAsset() && !asset.isWebLink() && !asset.isCacheable());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(live.type.isLiveStream() && live.isWebLink() && !live.isCacheable());
        assertFalse(AudioItem.areSame(asset, AudioItem.empty()));
        assertEquals(2, playlist.indexOfUri("http://example.org/c.mp3"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        // The parcel must be rewound before reading, or the read would start after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(live, back));
        // indexOf finds the unparcelled copy at 3, so it matches by content rather than by
        // instance.
        assertEquals(3, playlist.indexOf(back));

        // One type/file array pair of the app counts as expandable and the other does not.
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1587685842_a88aa8fc16_track_types,
                R.array.Audioplayer_1587685842_a88aa8fc16_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1587436571_f8af4fb042_track_types,
                R.array.Audioplayer_1587436571_f8af4fb042_track_files));
    }
}
