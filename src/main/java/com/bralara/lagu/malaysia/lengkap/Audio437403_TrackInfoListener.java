/*
 * Fills the activity's track info fields when a lookup for one item returns, then replaces the
 * progress dialog with the info dialog.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437403_TrackInfoListener implements TrackInfoCallback {
  final Audio437403 activity;
  final AudioItem audioItem;

  Audio437403_TrackInfoListener(final Audio437403 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = audioItem.title;
    // A null trackInfo still opens the dialog. Artist, album and year are blanked so that values
    // from an earlier track do not remain.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The stream statistics field is always cleared here. Title and description always come from
    // the item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
