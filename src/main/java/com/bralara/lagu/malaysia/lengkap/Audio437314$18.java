package com.bralara.lagu.malaysia.lengkap;

final class Audio437314$18 implements Runnable {
   final Audio437314 audio;
   final AudioItem item;

   Audio437314$18(Audio437314 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio437314.access$5300(this.audio);
      Audio437314.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio437314.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
