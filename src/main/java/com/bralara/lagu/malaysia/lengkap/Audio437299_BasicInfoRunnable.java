/*
 * Fills the screen's track-info fields with only the item's title and description, blanks artist,
 * album, year and stream text, drops the loader and the pending item, and replaces dialog 3 with
 * dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437299_BasicInfoRunnable implements Runnable {
    private Audio437299 audio;
    private AudioItem item;
    
    Audio437299_BasicInfoRunnable(Audio437299 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // The same steps as the success callback, but with pendingItem cleared before the fields
        // are filled.
        audio.trackInfoLoader = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // showDialog comes last, after every field and the scroll value are set.
        audio.showDialog(2);
    }
    
}
