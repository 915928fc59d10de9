/*
 * Forwards a fetched TrackMetadata, paired with the item given at construction, to the activity's
 * showTrackInfo; the error path writes only lastHtml and touches no dialog.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437329_MetadataListener
  implements MetadataFetchTask.ResultListener
{

  final Audio437329 activity;
  final AudioItem item;

  Audio437329_MetadataListener(Audio437329 audio, AudioItem audioitem)
  {
    this.activity = audio;
    this.item = audioitem;
  }

  @Override
  public final void onResult(TrackMetadata trackmetadata)
  {
    activity.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // only the response of codes -3 and -1 is kept
    if (i == -3 || i == -1)
      activity.lastHtml = s;
  }
}
