/*
 * Closes dialog 3, drops the pending task and item, and opens dialog 2 for one item with only its
 * title and description filled.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437322_BasicInfoRunnable
  implements Runnable
{
  final Audio437322 audio;
  final AudioItem item;

  Audio437322_BasicInfoRunnable(Audio437322 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Other fields become empty strings, not null, so nothing from an earlier item remains.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
