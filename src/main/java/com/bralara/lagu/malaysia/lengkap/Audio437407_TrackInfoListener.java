/*
 * Completes a tag lookup on owner: removes dialog 3, clears trackInfoTask, copies the item's title
 * and description, blanks trackInfoShoutcast, resets scroll, sets showingTrackInfo, clears
 * pendingTrackItem and then opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437407_TrackInfoListener implements TrackInfoCallback {
        final Audio437407 owner;
        final AudioItem item;

        Audio437407_TrackInfoListener(final Audio437407 audio437407, final AudioItem item) {
            this.owner = audio437407;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.trackInfoTask = null;
            this.owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings rather than left over from an earlier track.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingTrackItem = null;
            this.owner.showDialog(2);
        }
    }
