package com.bralara.lagu.malaysia.lengkap;

final class Audio437403_MetadataListener implements MetadataFetchTask.ResultListener {
  /**
   * Tied to one activity and one item. A successful fetch passes the metadata to the activity
   * together with that item.
   */
  Audio437403_MetadataListener(final Audio437403 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onError(final String errorMessage, final int i_ErrorCode) {
    // Only these error codes keep the URL, so the next request for it skips the fetch.
    switch (i_ErrorCode) {
      case -3:
      case -1:
        this.activity.lastBadHtml = errorMessage;
        break;
    }
  }

  final Audio437403 activity;
  final AudioItem audioItem;

  @Override
  public final void onResult(final TrackMetadata metadata) {
    this.activity.showTrackInfoAsync(this.audioItem, metadata);
  }
}
