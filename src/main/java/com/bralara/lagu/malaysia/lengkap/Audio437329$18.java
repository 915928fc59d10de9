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
    Audio437329.access$5300(this$0);
    Audio437329.access$5500(this$0);
    this$0.trackInfoTitle = val$aiTemp.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$aiTemp.description;
    Audio437329.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
