package com.bralara.lagu.malaysia.lengkap;

/**
 * Listener for a metadata fetch of one item: shows its info on success and keeps the response text
 * for two error codes.
 */
final class Audio437400$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio437400 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio437400$16(Audio437400 this$0,AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
        // Only codes -3 and -1 keep the response in lastHtml; other codes drop it.
        case -3:
        case -1:
            // keep the response for these errors
            this$0.lastHtml = html;
            break;
        }
    }
}
