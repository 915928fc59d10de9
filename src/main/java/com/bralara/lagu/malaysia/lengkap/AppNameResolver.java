package com.bralara.lagu.malaysia.lengkap;

import android.content.Context;

/** The app's name for the share texts, resolved once to a string resource id. */
public final class AppNameResolver {
    private AppNameResolver() {
    }

    /** String resource id of the application label. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
