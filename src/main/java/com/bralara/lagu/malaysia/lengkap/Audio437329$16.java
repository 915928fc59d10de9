package com.bralara.lagu.malaysia.lengkap;

/**
 * Listener for one metadata fetch. It holds the item it was started for, so the result is applied
 * to that item.
 */
final class Audio437329$16
  implements MetadataFetchTask.ResultListener
{

  final Audio437329 this$0;
  final AudioItem val$aiTemp;

  Audio437329$16(Audio437329 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$aiTemp = audioitem;
  }

  @Override
  public final void onResult(TrackMetadata trackmetadata)
  {
    this$0.showTrackInfo(val$aiTemp, trackmetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // only the response of codes -3 and -1 is kept
    if (i == -3 || i == -1)
      this$0.lastHtml = s;
  }
}
