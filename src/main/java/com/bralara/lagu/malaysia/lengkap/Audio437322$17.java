package com.bralara.lagu.malaysia.lengkap;

final class Audio437322$17
  implements TrackInfoCallback
{
  final Audio437322 audio;
  final AudioItem item;

  Audio437322$17(Audio437322 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio437322.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with empty artist, album and year.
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
    // Cleared on both paths so no earlier value carries into the dialog.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio437322.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio437322.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
