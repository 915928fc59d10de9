package com.bralara.lagu.malaysia.lengkap;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * cleared.
 */
final class Audio437299$18 implements Runnable {
    private Audio437299 audio;
    private AudioItem item;
    
    Audio437299$18(Audio437299 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // The same helper calls as the success callback, but with access$5500 before the fields
        // are filled.
        Audio437299.access$5300(audio);
        Audio437299.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio437299.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
