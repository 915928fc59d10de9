package com.bralara.lagu.malaysia.lengkap;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page (/7.html) of the SHOUTcast server of a live stream URL and parses
 * it. The 7.html body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 * Results arrive on the main thread; a failure calls onError, then onResult with
 * TrackMetadata.empty() so the caller's progress dialog still closes.
 */
final class MetadataFetchTask extends TrackInfoTask<String, Object> {

    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * url is the stream URL given to execute. code -1: the page could not be fetched; -3: it
         * could not be parsed. -2 stands for a cancelled fetch, which is never reported because a
         * cancelled task calls back nothing.
         */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            return new TrackMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                    Integer.parseInt(values[5]), values[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -3;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Integer) {
            listener.onError(url, (Integer) result);
            result = TrackMetadata.empty();
        }
        listener.onResult((TrackMetadata) result);
    }
}
