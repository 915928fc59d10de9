package com.bralara.lagu.malaysia.lengkap;

final class Audio437447$17 implements TrackInfoCallback {
    Audio437447$17(Audio437447 paramAudio437447, AudioItem paramAudioItem) { activity = paramAudio437447; item = paramAudioItem; }

    final Audio437447 activity;
    final AudioItem item;
    
	@Override
	public final void onTrackInfo(TrackInfo track) {
        // The dialog 3 is removed before dialog 2 is shown. The fields below must be filled before
        // showDialog(2).
        activity.removeDialog(3);
        
        Audio437447.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null track leaves artist, album and year blank rather than keeping values from an
        // earlier item.
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio437447.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio437447.access$5500(activity);
        activity.showDialog(2);
	}
}
