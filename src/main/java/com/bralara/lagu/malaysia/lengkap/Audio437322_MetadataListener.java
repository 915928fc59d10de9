/*
 * Hands a metadata result and its item to the owner's showTrackInfo; an error message is kept in
 * lastHtml only for codes -3 and -1, and other codes are ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437322_MetadataListener
  implements MetadataFetchTask.ResultListener
{
  final Audio437322 audio;
  final AudioItem item;

  Audio437322_MetadataListener(Audio437322 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastHtml = html;
  }
}
