/*
 * Used when no fetched info is available: closes dialog 3, clears the task and item, fills the
 * fields from the item's title and description with artist, album, year and stream text blank,
 * then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437315_BasicInfoRunnable implements Runnable {
    final Audio437315 audio;
    final AudioItem item;

    Audio437315_BasicInfoRunnable(Audio437315 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
