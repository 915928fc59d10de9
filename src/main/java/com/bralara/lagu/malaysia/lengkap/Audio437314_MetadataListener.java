/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the screen's
 * showTrackInfoLater, and an error may record its text.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437314_MetadataListener implements MetadataFetchTask.ResultListener {
   final Audio437314 audio;
   final AudioItem item;

   Audio437314_MetadataListener(Audio437314 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.audio.showTrackInfoLater(this.item, metadata);
   }

   @Override
   public final void onError(String html, int failureType) {
      // Codes -3 and -1 store the text in lastBadHtml; -2 and every other code change nothing.
      switch (failureType) {
         case -3:
         case -1:
            this.audio.lastBadHtml = html;
            return;
         case -2:
         default:
      }
   }
}
