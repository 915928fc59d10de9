/*
 * Runnable that shows dialog 2 with track info taken only from the audio item. It removes dialog
 * 3, clears the current task and pending track, takes the title and description from the item,
 * blanks the artist, album, year and shoutcast fields, and resets the scroll position.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437297FallbackTask implements Runnable
{
    final Audio437297 activity;

    final AudioItem   item;

    Audio437297FallbackTask(final Audio437297 activity, final  AudioItem item)
    {
        this.activity = activity;

        this.item     = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
