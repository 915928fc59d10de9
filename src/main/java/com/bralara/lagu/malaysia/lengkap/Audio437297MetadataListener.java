/*
 * Metadata fetch listener for one audio item. A result is passed with the item to the activity's
 * showTrackInfo. An error only records the raw HTML, and only for codes -3 and -1; other failures
 * are ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437297MetadataListener implements MetadataFetchTask.ResultListener
{
    final Audio437297 activity;
    final AudioItem   item;

    Audio437297MetadataListener(final Audio437297 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item     = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String rawHtml, final int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            activity.lastBadHtml = rawHtml;
        }
    }

}
