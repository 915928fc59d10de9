/*
 * Hands a fetched metadata result for one item to the screen's showTrackInfo. An error stores its
 * text in lastBadHtml only for codes -3 and -1; every other code is ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437299_MetadataListener implements MetadataFetchTask.ResultListener {
    
    private Audio437299 audio;
    private AudioItem track;
    
    Audio437299_MetadataListener(Audio437299 audio, AudioItem item) {
        this.audio = audio;
        this.track = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(track, metadata);
    }
    
    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = badHtml;
        }
    }

}
