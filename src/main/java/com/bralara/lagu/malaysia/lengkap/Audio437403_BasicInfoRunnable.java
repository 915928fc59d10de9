/*
 * Opens the track info dialog for one item without fetched tag data. The title and description
 * come from the item, and every other field is cleared.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437403_BasicInfoRunnable implements Runnable {
  Audio437403_BasicInfoRunnable(final Audio437403 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = audioItem.title;
    // Blanked so that the artist, album, year and stream text of an earlier track do not show in
    // the newly opened dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

  final Audio437403 activity;
  final AudioItem audioItem;
}
