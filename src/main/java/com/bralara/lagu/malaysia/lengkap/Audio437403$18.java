package com.bralara.lagu.malaysia.lengkap;

final class Audio437403$18 implements Runnable {
  Audio437403$18(final Audio437403 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
    this.activity.removeDialog(3);
    Audio437403.access$5300(this.activity);
    Audio437403.access$5500(this.activity);
    this.activity.infoTitle = audioItem.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = audioItem.path;
    Audio437403.access$5100(this.activity);
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }

  final Audio437403 activity;
  final AudioItem audioItem;
}
