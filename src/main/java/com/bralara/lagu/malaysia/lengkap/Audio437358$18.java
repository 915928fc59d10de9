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
		Audio437358.access$5300(this$0);
		Audio437358.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio437358.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
