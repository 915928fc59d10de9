/*
 * Shows the item's title and description as track info with no fetched metadata: clears the
 * pending task and item, empties the other fields and swaps dialog 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

	final class Audio437422_BasicInfoRunnable
	  implements Runnable
	{
	  final Audio437422 activity;
	  final AudioItem item;

	  Audio437422_BasicInfoRunnable(Audio437422 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void run()
	  {
	    this.activity.removeDialog(3);
	    this.activity.trackInfoTask = null;
	    this.activity.pendingTrackItem = null;
	    this.activity.trackInfoTitle = this.item.title;
	    // Empty strings, not null, for every field without a source.
	    this.activity.trackInfoArtist = "";
	    this.activity.trackInfoAlbum = "";
	    this.activity.trackInfoYear = "";
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	    this.activity.trackInfoScrollY = 0;
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
	  }
	}
