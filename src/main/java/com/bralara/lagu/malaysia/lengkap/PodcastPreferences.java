package com.bralara.lagu.malaysia.lengkap;

import android.content.Context;

/** Player preferences. Streaming is the only player type. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
