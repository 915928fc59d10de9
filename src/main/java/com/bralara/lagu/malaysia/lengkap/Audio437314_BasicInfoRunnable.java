/*
 * Opens dialog 2 on Audio437314 in place of dialog 3 with only the item's title and description,
 * and leaves artist, album, year and shoutcast empty.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437314_BasicInfoRunnable implements Runnable {
   final Audio437314 audio;
   final AudioItem item;

   Audio437314_BasicInfoRunnable(Audio437314 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.currentTask = null;
      // Cleared together with currentTask, before any field is filled.
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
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
