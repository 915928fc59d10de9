package com.bralara.lagu.malaysia.lengkap;

final class Audio437358$18 implements Runnable {

	final Audio437358 this$0;
	final AudioItem val$item;

	Audio437358$18(Audio437358 av, AudioItem aitem) {
		this$0 = av;
		val$item = aitem;
	}

	/**
	 * Ends in the same state as the metadata callback with null data: title and description come
	 * from the item, other fields are empty.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
