/*
 * Checks Playlist in memory: the current-index cursor, how advance and previous move it under each
 * repeat mode, shuffle order, whether the screen's resource arrays need expanding, and that an
 * AudioItem survives a Parcel. Playlists come from a helper that expands n asset tracks, so the
 * index rules can be tested at both ends.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds n tracks named t0.mp3 to t(n-1).mp3, using the same array for files, titles and
     * descriptions, all typed "asset"; n = 0 gives an empty playlist.
     */
    private static Playlist playlist(int size)
    {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
    }

    @Test
    public void cursorStaysOnRealTracks()
    {
        // An empty playlist has no current track, so the cursor is -1. A non-empty one starts at 0
        // and accepts only indexes 0 to size-1.
        assertEquals(-1, playlist(0).getCurrentIndex());
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertEquals(2, playlist.indexOfUri(playlist.getCurrentItem().uri));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last track, before any repeat mode is set, a manual advance returns false and
        // leaves the cursor at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advance goes from 2 to 0, and previous goes from 0 back to
        // 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on the same track only for COMPLETED; a MANUAL advance still moves on,
        // here wrapping from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous at index 0 has nowhere to go, so it returns false and the
        // cursor stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
    {
        Playlist playlist = playlist(10);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle is built after index 4 is made current, and the test expects it to start
        // from that track.
        playlist.shuffle();

        List<Integer> played = new ArrayList<Integer>();
        // Records the current index before each advance, so the first entry is the starting track;
        // the loop ends when advance returns false after the last shuffled track.
        do
        {
            played.add(playlist.getCurrentIndex());
        }
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED));

        // Ten entries with ten distinct values means each track plays exactly once, beginning at
        // 4.
        assertEquals(10, played.size());
        assertEquals(10, new HashSet<Integer>(played).size());
        assertEquals(4, (int) played.get(0));
    }

    @Test
    public void theScreensArraysNeedExpanding()
    {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio437287_track_types, R.array.Audio437287_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        AudioItem item = new AudioItem("u", "t", "d", AudioItem.TrackType.STREAM);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position is reset to 0 after writing so the read starts at the written item.
        parcel.setDataPosition(0);

        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());

        // album was never set, so it reads back as "null"; year, set after construction, must
        // survive the round trip as well.
        assertEquals("u|t|d|null|1999|STREAM", copy.uri + "|" + copy.title + "|" + copy.description + "|" + copy.album + "|" + copy.year + "|" + copy.type);
    }
}
