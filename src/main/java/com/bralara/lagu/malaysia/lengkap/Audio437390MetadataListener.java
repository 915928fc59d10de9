package com.bralara.lagu.malaysia.lengkap;

/**
 * Callback class used to tell the main task when track metadata has finished
 * loading.
 * 
 */
final class Audio437390MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437390 owner;
    final AudioItem item;

    Audio437390MetadataListener(Audio437390 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    } // Audio437390MetadataListener


    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item,metadata);
    } // onResult

    @Override
    public final void onError(String url,int exceptionId) {
    	// Only codes -3 and -1 record the URL in lastBadUrl; any other error code is ignored.
    	switch (exceptionId) {
            case -3:
        	case -1:
                this.owner.lastBadUrl = url;
                break;
            default:
                break;
        }
	} // onError

} // class Audio437390MetadataListener
