package com.bralara.lagu.malaysia.lengkap;

import android.os.AsyncTask;

/**
 * Base of the track info tasks, so a screen can keep whichever one is running in one field and
 * cancel it. A cancelled task calls its listener back no more.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
