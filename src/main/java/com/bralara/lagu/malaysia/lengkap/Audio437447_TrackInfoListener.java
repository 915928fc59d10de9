/*
 * Fills the activity's underscore-suffixed track-info fields for one item from a TrackInfo result,
 * clears the task and pending item, and swaps dialog 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437447_TrackInfoListener implements TrackInfoCallback {
    Audio437447_TrackInfoListener(Audio437447 activity, AudioItem item) { this.activity = activity; this.item = item; }

    final Audio437447 activity;
    final AudioItem item;
    
	@Override
	public final void onTrackInfo(TrackInfo track) {
        activity.removeDialog(3);
        
        activity.asyncTask_ = null;
        activity.trackInfoTitle_ = item.title;
        // With a null result, artist, album and year become empty strings rather than null.
        if (track != null) {
            activity.trackInfoArtist_ = track.artist;
            activity.trackInfoAlbum_ = track.album;
            activity.trackInfoYear_ = track.year;
        } else {
            activity.trackInfoArtist_ = "";
            activity.trackInfoAlbum_ = "";
            activity.trackInfoYear_ = "";
        }
        // Shoutcast text is empty whatever the result.
        activity.trackInfoShoutcast_ = "";
        activity.trackInfoDescription_ = item.description;
        activity.trackInfoScrollY_ = 0;
        activity.showingTrackInfo_ = true;
        activity.pendingItem_ = null;
        activity.showDialog(2);
	}
}
