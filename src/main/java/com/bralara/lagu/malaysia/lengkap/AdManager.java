package com.bralara.lagu.malaysia.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the app's ad services are not rebuilt. This takes the screens' calls and shows no ad;
 * the content ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the screen's content ad layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Called when an expandable playlist's screen restarts. */
    public static void refresh() {
    }
}
