package com.bralara.lagu.malaysia.lengkap;

final class Audio437447$18 implements Runnable {
    Audio437447$18(Audio437447 paramAudio437447, AudioItem paramAudioItem) { 
    	activity = paramAudio437447; 
    	item = paramAudioItem; 
    	}

    final Audio437447 activity;
    final AudioItem item;
    
	@Override
	public final void run() {
        // This path has no track data, so everything except title and description is cleared
        // before dialog 2 opens.
        activity.removeDialog(3);
        
        Audio437447.access$5300(activity);
        Audio437447.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio437447.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);		
	}

}
