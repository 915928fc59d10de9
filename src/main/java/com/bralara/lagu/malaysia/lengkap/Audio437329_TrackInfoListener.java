/*
 * Completes a track-info lookup for one item. It removes dialog 3, clears currentTask and
 * pendingItem, copies the item's title and description plus the result's artist, album and year
 * into the activity, and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437329_TrackInfoListener
  implements TrackInfoCallback
{

  final Audio437329 activity;
  final AudioItem item;

  Audio437329_TrackInfoListener(Audio437329 audio, AudioItem audioitem)
  {
    this.activity = audio;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.trackInfoTitle = item.title;
    // With a null trackinfo the three fields become empty strings, so they are never left null or
    // holding values from an earlier item.
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
