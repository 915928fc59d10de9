package com.bralara.lagu.malaysia.lengkap;

final class Audio437329$17
  implements TrackInfoCallback
{

  final Audio437329 this$0;
  final AudioItem val$aiTemp;

  Audio437329$17(Audio437329 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$aiTemp = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.trackInfoTitle = val$aiTemp.title;
    // A null result still opens the dialog, with artist, album and year blanked rather than kept
    // from a previous track.
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for an item.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$aiTemp.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }
}
