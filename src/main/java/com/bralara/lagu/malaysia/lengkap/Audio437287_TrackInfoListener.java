/*
 * Turns the tags read for one item into the screen's track-info fields, then replaces dialog 3
 * with dialog 2. Title and description always come from the playlist item, whatever the tags hold.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437287_TrackInfoListener
    implements TrackInfoCallback
{
	final Audio437287 audio;
	final AudioItem item;

	@Override
	final public void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With no tags (null), artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before dialog 2 is
        // shown.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
    
    Audio437287_TrackInfoListener(final Audio437287 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
