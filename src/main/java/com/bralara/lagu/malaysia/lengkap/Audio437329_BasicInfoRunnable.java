/*
 * Ends the current track-info request and opens dialog 2 for one item, filled only from its title
 * and description with every other text field emptied.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437329_BasicInfoRunnable
  implements Runnable
{

  final Audio437329 activity;
  final AudioItem item;

  Audio437329_BasicInfoRunnable(Audio437329 audio, AudioItem audioitem)
  {
    this.activity = audio;
    this.item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Scroll offset is reset to 0 along with the text fields.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
