/*
 * Turns the tags read for one item into the screen's track-info fields and replaces dialog 3 with
 * dialog 2. The title and description come from the playlist item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437314_TrackInfoListener implements TrackInfoCallback {
   final Audio437314 audio;
   final AudioItem item;

   Audio437314_TrackInfoListener(Audio437314 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      this.audio.removeDialog(3);
      this.audio.currentTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // With no tags (null), artist, album and year are set to empty strings, never null.
      if(ti != null) {
         this.audio.trackInfoArtist = ti.artist;
         this.audio.trackInfoAlbum = ti.album;
         this.audio.trackInfoYear = ti.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // The pending item is cleared only after the fields are filled; currentTask was cleared at
      // the start.
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
   }
}
