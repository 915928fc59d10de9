package com.bralara.lagu.malaysia.lengkap;

final class Audio437358$16 implements MetadataFetchTask.ResultListener {

	final Audio437358 this$0;
	final AudioItem val$item;

	Audio437358$16(Audio437358 av, AudioItem aitem) {
		this$0 = av;
		val$item = aitem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this$0.showTrackInfo(val$item, trackMetadata);
	}

	@Override
	public final void onError(String resultHtml, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = resultHtml;
	}

}
