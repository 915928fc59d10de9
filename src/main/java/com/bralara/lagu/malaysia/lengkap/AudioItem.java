package com.bralara.lagu.malaysia.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset uri is relative to the playlist folder inside assets/, the
 * other types hold an http(s) URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * The values of the AudioNNNNNN_track_types resource arrays, written in lower case there.
     */
    public enum TrackType
    {
        /** A file bundled in assets/. */
        ASSET,
        /** A remote file that can be downloaded and cached. */
        URL,
        /** A live Shoutcast/Icecast stream, with no finite file. */
        STREAM;

        static TrackType fromString(String value)
        {
            return valueOf(value.toUpperCase(Locale.US));
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String language;
    public String country;
    public TrackType type;
    public String comment;
    public String copyright;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in for "nothing playing": it matches no real item.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded; assets and live streams cannot. */
    public boolean isCacheable()
    {
        return type == TrackType.URL;
    }

    /** Items with a web address get it appended to the share text. */
    public boolean isShareable()
    {
        return !isAsset();
    }

    /** Same track: the same uri. Never true for empty(). */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
