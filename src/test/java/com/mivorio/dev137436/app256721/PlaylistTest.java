/*
 * Tests Playlist navigation, identity checks, the station's track-type resources, and AudioItem.
 * Navigation is driven by advance, previous and setCurrentIndex under each play and repeat mode.
 * With repeat OFF, advance returns false at the end; ONE_TRACK replays a completed track but still
 * wraps on manual moves; ALL_TRACKS wraps on completion; shuffle visits each index once. The
 * AudioItem checks separate asset names from remote URLs and round-trip an item through a Parcel.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of streams whose titles and descriptions are their uris, as the screens build one. */
    static Playlist playlist(String id, String... uris) {
        // Every entry is typed "stream", so the playlist has no PLS to fetch.
        String[] types = new String[uris.length];
        Arrays.fill(types, "stream");
        return new Playlist.Expander(id, "Stations").expand(uris, uris, uris, types).build();
    }

    @Test
    public void sequentialStopsAtTheEndsWithRepeatOffAndWrapsWithRepeatOn() {
        Playlist playlist = playlist("Radio117323", "u0", "u1", "u2");
        // A new playlist has no current track, so the first advance selects index 0 and returns
        // true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));   // no track yet: the first one
        assertEquals(0, playlist.getCurrentIndex());
        // A manual advance and then a completed one reach index 2; a further completion under
        // repeat OFF returns false and leaves the index at 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // Under repeat OFF, previous stops at 0: two calls from 2 reach 0 and the third stays
        // there.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on completion, so the index stays at 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ONE_TRACK, previous and manual advance still move and wrap: from 0 back to 2, then
        // from 2 forward to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps on completion, from the last index, 2, to 0.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrStartsAgain() {
        Playlist playlist = playlist("Radio117323", "u0", "u1", "u2", "u3", "u4");
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // Starting at 3, recording it, and advancing until false gives the shuffle order; five
        // entries with five distinct values show each track played once.
        playlist.setCurrentIndex(3);
        List<Integer> order = new ArrayList<>(Arrays.asList(3));
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new HashSet<>(order).size());
        assertEquals(5, order.size());

        // previous steps back through the shuffle order, from order[4] to order[3].
        playlist.previous();
        assertEquals(order.get(3).intValue(), playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing the last shuffled track is expected to restart at index 3,
        // the first entry of the recorded order.
        playlist.setCurrentIndex(order.get(4));
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void matchesNeedsTheSameIdAndIsEquivalentAlsoTheSameTracks() {
        Playlist playlist = playlist("Radio117323", "u0", "u1");
        Playlist otherTracks = playlist("Radio117323", "u0", "u2");
        Playlist otherId = playlist("Radio117324", "u0", "u1");

        // matches compares ids only, so different tracks still match, while isEquivalent also
        // needs the same tracks; both are false against null.
        assertTrue(playlist.matches(otherTracks));
        assertFalse(playlist.isEquivalent(otherTracks));
        assertTrue(playlist.isEquivalent(playlist("Radio117323", "u0", "u1")));
        assertFalse(playlist.matches(otherId));
        assertFalse(playlist.isEquivalent(otherId));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.isEquivalent(null));
    }

    @Test
    public void theStationArraysAreExpandableThroughTheirPls() {
        Context context = RuntimeEnvironment.getApplication();
        // The station's arrays count as expandable, and the first type parses as PLS.
        assertTrue(Playlist.isExpandable(context, R.array.Radio117323_track_types, R.array.Radio117323_track_files));
        String[] types = context.getResources().getStringArray(R.array.Radio117323_track_types);
        // The first type is lower-cased before parsing; the second is a live stream, and the third
        // is neither expandable nor live.
        assertEquals(TrackType.PLS, TrackType.fromString(types[0].toLowerCase()));
        assertFalse(TrackType.fromString(types[1]).isExpandable());
        assertTrue(TrackType.fromString(types[1]).isLiveStream());
        assertFalse(TrackType.fromString(types[2]).isExpandable());
        assertFalse(TrackType.fromString(types[2]).isLiveStream());
    }

    @Test
    public void itemsTellAssetsFromRemoteFilesAndSurviveAParcel() {
        AudioItem asset = new AudioItem("Ident", "ident.mp3", null, TrackType.FILE);
        AudioItem remote = new AudioItem("Ident", "http://localhost:8000/files/radio117323-ident.mp3", "Jingle",
                TrackType.FILE);
        // A bare file name is an asset that is neither downloadable nor shareable, while an http
        // URL is the reverse.
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable());
        assertFalse(asset.hasShareableUri());
        assertFalse(remote.isAsset());
        assertTrue(remote.isDownloadable());
        assertTrue(remote.hasShareableUri());
        // isSameAs is false against a different item and against AudioItem.empty(), and areSame is
        // false when one side is null.
        assertFalse(remote.isSameAs(asset));
        assertFalse(remote.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, remote));

        remote.year = "2024";
        Parcel parcel = Parcel.obtain();
        // The item is written, the parcel is rewound to position 0 and read back through CREATOR,
        // and the copy matches by areSame and keeps year and type.
        remote.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(remote, copy));
        assertEquals("2024", copy.year);
        assertEquals(TrackType.FILE, copy.type);
        // recycle returns the Parcel to the shared pool.
        parcel.recycle();
    }
}
