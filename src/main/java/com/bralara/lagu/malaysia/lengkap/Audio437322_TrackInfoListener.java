/*
 * Fills the owner's track-info fields once a lookup for one item finishes, clears pendingTask and
 * pendingTrackItem, and shows dialog 2 after removing dialog 3. Title and description always come
 * from the item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437322_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio437322 audio;
  final AudioItem item;

  Audio437322_TrackInfoListener(Audio437322 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album and year come from trackInfo only when it is non-null; otherwise they are set
    // to empty strings, never null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(2);
  }
}
