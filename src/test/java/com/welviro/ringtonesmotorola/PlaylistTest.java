/*
 * Checks Playlist's navigation on its own, using playlists built from generated file names, titles
 * and types, with no service or assets involved. next reports through its boolean whether there is
 * a track to move to. The AdvanceReason decides whether the repeat mode applies: TRACK_COMPLETED
 * follows it, while MANUAL steps and wraps whatever the mode. Shuffle is checked by draining a
 * shuffled order, and list identity through isSameAs, matches and hasSameOrder.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welviro.ringtonesmotorola.Playlist.AdvanceReason;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules of the play order: next and previous by the repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each track's title also serves as its description; the id and folder are both "list".
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] texts = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            texts[i] = "Tone " + i;
            types[i] = "LOCAL_AUDIO";
        }
        return new Playlist.PlaylistBuilder("list", "list").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void aCompletedTrackIsFollowedByTheRepeatMode() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // Under the playlist's initial repeat mode, completing the last track returns false and
        // leaves the index at 2.
        assertFalse(list.next(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.next(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertTrue(list.next(AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void theButtonsStepAndWrapWhateverTheRepeatMode() {
        Playlist list = playlist(3);
        list.repeatMode = RepeatMode.ONE_TRACK;
        // On a fresh playlist the first manual next lands on index 0 even under ONE_TRACK, and
        // previous from 0 wraps to 2.
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.next(AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.next(AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void aShuffledOrderPlaysEveryOtherTrackOnceThenEnds() {
        Playlist list = playlist(8);
        // The current index is set before shuffling, and the shuffled order leaves track 5 out.
        list.setCurrentIndex(5);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        while (list.next(AdvanceReason.TRACK_COMPLETED)) {
            // add returns false on a repeat, so any track played twice fails here.
            assertTrue(played.add(list.getCurrentIndex()));
        }
        // 8 tracks minus the current one gives 7 played before next returns false.
        assertEquals(7, played.size());
        assertFalse(played.contains(5));

        // Shuffled together only with itself; a copy of the same list is the same list, not the same object.
        Playlist copy = playlist(8);
        copy.shuffleMode = ShuffleMode.SHUFFLE;
        copy.shuffle();
        assertTrue(list.hasSameOrder(list));
        assertTrue(copy.isSameAs(list));
        assertFalse(copy.matches(list));
    }

    @Test
    public void aTrackKindComesFromItsTypeAndUri() {
        AudioItem asset = new AudioItem("tone.wav", "", "", MediaType.LOCAL_AUDIO);
        AudioItem file = new AudioItem("http://127.0.0.1/tone.mp3", "", "", MediaType.REMOTE_FILE);
        AudioItem stream = new AudioItem("http://127.0.0.1:8000/live", "", "", MediaType.LIVE_STREAM);
        // A LOCAL_AUDIO item is an asset that is neither cacheable nor remote; a REMOTE_FILE is
        // remote and cacheable; a LIVE_STREAM is remote but not cacheable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isRemote());
        assertTrue(!file.isAsset() && file.isCacheable() && file.isRemote());
        assertTrue(stream.type.isLiveStream() && !stream.isCacheable() && stream.isRemote());
        // Audio275498's type and file arrays are expandable.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio275498_track_types, R.array.Audio275498_track_files));
    }
}
