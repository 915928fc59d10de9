/*
 * Passes the result of a metadata fetch for one item to the activity's showTrackInfo; on error it
 * keeps only the first argument, and only for codes -3 and -1.
 */
package com.bralara.lagu.malaysia.lengkap;

	final class Audio437422_MetadataListener
	  implements MetadataFetchTask.ResultListener
	{
	  final Audio437422 activity;
	  final AudioItem item;

	  Audio437422_MetadataListener(Audio437422 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onError(String html, int code)
	  {
	    if ((code == -3) || (code == -1))
	      this.activity.lastBadHtml = html;
	  }

	  @Override
	  public final void onResult(TrackMetadata trackMetadata)
	  {
	    this.activity.showTrackInfo(this.item, trackMetadata);
	  }
	}
