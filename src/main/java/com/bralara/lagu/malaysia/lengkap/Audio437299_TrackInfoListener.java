/*
 * Turns the tags read for one item into the screen's track-info fields and swaps dialog 3 for
 * dialog 2. Title and description come from the playlist item; the tags give only artist, album
 * and year.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437299_TrackInfoListener implements TrackInfoCallback {
    private Audio437299 audio;
    private AudioItem item;
    
    Audio437299_TrackInfoListener(Audio437299 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, right before the dialog is
        // shown.
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
