/*
 * Shows track info without a lookup result on owner: removes dialog 3, clears trackInfoTask and
 * pendingTrackItem before touching the fields, takes title and description from the item, blanks
 * artist, album, year and trackInfoShoutcast, resets scroll to 0, sets showingTrackInfo and opens
 * dialog 2 with those values.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437407_BasicInfoRunnable implements Runnable {
        final Audio437407 owner;
        final AudioItem item;

        Audio437407_BasicInfoRunnable(final Audio437407 audio437407, final AudioItem item) {
            this.owner = audio437407;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.trackInfoTask = null;
            this.owner.pendingTrackItem = null;
            this.owner.trackInfoTitle = item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
