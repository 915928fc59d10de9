/*
 * Turns the tags read for one item into the owner's track-info fields, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the playlist item, not from the tags.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437312_TrackInfoListener
implements TrackInfoCallback {
    final Audio437312 owner;
    final AudioItem item;

    Audio437312_TrackInfoListener(Audio437312 audio437312, AudioItem audioItem) {
        this.owner = audio437312;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null tags give empty strings for artist, album and year, so none of them is null
        // afterwards.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is filled, right before the dialog is
        // shown; trackInfoTask was cleared at the start.
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
