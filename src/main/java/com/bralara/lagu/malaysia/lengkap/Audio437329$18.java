package com.bralara.lagu.malaysia.lengkap;

final class Audio437329$18
  implements Runnable
{

  final Audio437329 this$0;
  final AudioItem val$aiTemp;

  Audio437329$18(Audio437329 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$aiTemp = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$aiTemp.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$aiTemp.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
