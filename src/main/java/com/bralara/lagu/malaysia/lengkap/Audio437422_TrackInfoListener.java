/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, then swaps dialog 3
 * for dialog 2; the item supplies title and description, the result supplies artist, album and
 * year.
 */
package com.bralara.lagu.malaysia.lengkap;

	final class Audio437422_TrackInfoListener
	  implements TrackInfoCallback
	{
	  final Audio437422 activity;
	  final AudioItem item;

	  Audio437422_TrackInfoListener(Audio437422 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    this.activity.removeDialog(3);
	    this.activity.trackInfoTask = null;
	    this.activity.trackInfoTitle = this.item.title;
	    // A null result gives empty strings for artist, album and year, not null.
	    if (trackInfo != null)
	    {
	      this.activity.trackInfoArtist = trackInfo.artist;
	      this.activity.trackInfoAlbum = trackInfo.album;
	      this.activity.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.activity.trackInfoArtist = "";
	      this.activity.trackInfoAlbum = "";
	      this.activity.trackInfoYear = "";
	    }
	    // Shoutcast text is empty whatever the result.
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	    this.activity.trackInfoScrollY = 0;
	    this.activity.showingTrackInfo = true;
	    this.activity.pendingTrackItem = null;
	    this.activity.showDialog(2);
	  }
	}
