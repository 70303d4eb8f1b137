/*
 * Checks Playlist's cursor rules under Robolectric. songbirds builds a three-track list from the
 * Audio226288 resource arrays, and the tests move its current index with next, previous and
 * setCurrentIndex under each repeat and shuffle mode. walk records every index that a manual next
 * reaches until next returns false, and sorted lets a walk be compared with 0..n-1 whatever its
 * order. The remaining tests cover isExpandable on two resource folders, an AudioItem round trip
 * through a Parcel, and TimeFormatter's minute and hour forms.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of Playlist and the helpers that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new Playlist from the same arrays, so two calls give lists that are equal
     * but separate, which the shuffle test relies on.
     */
    private Playlist songbirds() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio226288/playlist_706546_633959_226288";
        return builder.addTracks(app, R.array.Audio226288_track_files, R.array.Audio226288_track_titles,
                R.array.Audio226288_track_descriptions, R.array.Audio226288_track_types).build();
    }

    /** The indexes that next visits from the current track on, repeat off. */
    private static List<Integer> walk(Playlist playlist) {
        // The starting index goes in first. The loop ends only when next returns false, so callers
        // must leave repeat OFF, because under ALL_TRACKS next wraps from the last index to 0 and
        // returns true.
        List<Integer> visited = new ArrayList<Integer>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void previousAndNextFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = songbirds();
        // A fresh list has no current track: its index is -1 and its item is null, and the first
        // next moves it to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat OFF, previous at index 0 returns false and stays put, and an automatic next
        // at the last index (2) likewise stays at 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only for an AUTOMATIC advance, so index 2 stays 2. A MANUAL
        // next at the last index returns false, while previous still moves to 1 and the manual
        // next after it moves back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(2));
        assertEquals("blackbird.wav", playlist.getCurrentItem().uri);
    }

    @Test
    public void shuffleWalksEveryTrackOnceFromTheCurrentOne() {
        Playlist first = songbirds();
        Playlist second = songbirds();
        // Two lists built from the same arrays agree in order and contents but are distinct
        // objects; matches(null) gives false rather than throwing.
        assertTrue(first.hasSameOrder(second));
        assertTrue(first.matches(second));
        assertFalse(first.matches(null));
        assertFalse(first.isSameInstance(second));

        for (Playlist playlist : Arrays.asList(first, second)) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.setCurrentIndex(1);
            playlist.shuffle();
            // A list always has the same order as itself, even after a shuffle.
            assertTrue(playlist.hasSameOrder(playlist));
        }
        List<Integer> firstWalk = walk(first);
        List<Integer> secondWalk = walk(second);
        // The shuffled walk starts at the current track, 1, and visits each of the three tracks
        // exactly once.
        assertEquals(1, (int) firstWalk.get(0));
        assertEquals(Arrays.asList(0, 1, 2), sorted(firstWalk));
        // Each list shuffles on its own, so the test requires only that equal walks and
        // hasSameOrder agree, not that the two orders differ.
        assertEquals(firstWalk.equals(secondWalk), first.hasSameOrder(second));

        // Back to sequential, the same cursor moves by index.
        first.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        first.setCurrentIndex(1);
        // With the order sequential again, the walk from index 1 goes to 2 and then stops, because
        // next returns false at the end.
        assertEquals(Arrays.asList(1, 2), walk(first));

        // A list set to SHUFFLE after it was built, as a screen does with a loaded one, walks a
        // shuffled order too (in order only once in 11! draws).
        String[] files = new String[12];
        String[] types = new String[files.length];
        // All twelve tracks use the file name as title and description too. With 11 tracks after
        // the first, an in-order walk has odds of 1 in 39,916,800.
        for (int i = 0; i < files.length; i++) {
            files[i] = "bird" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist loaded = new Playlist.PlaylistBuilder(app)
                .addTracks(files, files, files, types).build();
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        loaded.setCurrentIndex(0);
        List<Integer> loadedWalk = walk(loaded);
        // The walk begins at the index set before it, 0, and must not already come out sorted.
        assertEquals(0, (int) loadedWalk.get(0));
        assertNotEquals(sorted(loadedWalk), loadedWalk);
    }

    /**
     * The copy keeps the walk itself in visiting order; sort(null) uses the Integers' natural
     * order.
     */
    private static List<Integer> sorted(List<Integer> values) {
        List<Integer> copy = new ArrayList<Integer>(values);
        copy.sort(null);
        return copy;
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        // isExpandable reads a folder's types array alongside its files array; Audio226293's must
        // hold a playlist entry and Audio226288's must not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio226293_track_types, R.array.Audio226293_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio226288_track_types, R.array.Audio226288_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("https://example.org/owl.mp3", "Owl", "Hoots", AudioItem.TrackType.WEB);
        item.artist = "Owl";
        item.year = "2020";
        // The parcel is rewound to 0 before reading, because writing leaves the position at the
        // end of the data; recycle returns it only after the copy is built.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        // A field that was never set, such as album, comes back null and not empty.
        assertEquals(Arrays.asList("Owl", null, "2020"), Arrays.asList(copy.artist, copy.album, copy.year));
    }

    @Test
    public void timeFormatterWritesMinutesAndHours() {
        // Under an hour the form is m:ss with unpadded minutes and milliseconds cut off, so 59999
        // gives 0:59. 3725000 ms is 1 h 2 min 5 s, written h:mm:ss.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
