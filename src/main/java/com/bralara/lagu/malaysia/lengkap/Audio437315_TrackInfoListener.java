/*
 * Turns the tags read for one item into the screen's track-info fields, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the playlist item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437315_TrackInfoListener implements TrackInfoCallback {
    final Audio437315 audio;
    final AudioItem item;

    Audio437315_TrackInfoListener(Audio437315 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // trackInfoItem is cleared only after all fields are set; trackInfoTask was cleared at the
        // start.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
