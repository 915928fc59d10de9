/*
 * Track info callback for one item: it removes dialog 3, fills the activity's track info fields
 * from the item and the lookup result, and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437297TrackInfoCallback implements TrackInfoCallback
{
    final Audio437297 activity;

    final AudioItem   item;

    Audio437297TrackInfoCallback(final Audio437297 activity, final AudioItem item)
    {
        this.activity = activity;

        this.item = item;

    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {

        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left unset.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast field and the scroll position are reset on every call, so no value from an
        // earlier track carries over.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }

}
