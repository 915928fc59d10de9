/*
 * Shows track info from the item alone on owner: removes dialog 3, clears pendingTask and
 * pendingItem, copies title and description, blanks the other fields, resets scroll, then opens
 * dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437420_BasicInfoRunnable implements Runnable
{
	Audio437420_BasicInfoRunnable(Audio437420 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio437420 owner; final AudioItem item;
}
