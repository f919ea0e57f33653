/*
 * doInBackground derives the statistics URL from the stream URL, fetches the page with readText
 * and hands it to parse. Any I/O or number error becomes TrackInfo.empty(), so the task always
 * yields a TrackInfo.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's listener statistics for a stream URL. The server at the stream's
 * host and port serves them on its "7.html" page as one line,
 * "current,status,peak,max,unique,bitrate,title", wrapped in HTML. A server that can't be
 * reached or a page of another form gives {@link TrackInfo#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)statistics.openConnection();
            // The server answers other clients with the audio stream itself; the statistics page
            // is served to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                return parse(readText(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return TrackInfo.empty();
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns the statistics page into a TrackInfo. The title, last, may itself hold commas.
     */
    @SuppressWarnings("deprecation")
    static TrackInfo parse(String page) {
        // fromHtml strips the markup and decodes entities, leaving the bare comma-separated line.
        String line = Html.fromHtml(page).toString().trim();
        // The limit of 7 keeps commas inside the title: "3,1,9,50,7,128,Show, Part 2" gives the
        // title "Show, Part 2", while fewer than seven fields gives the empty result.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.title = fields[6].trim();
        return info;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The bytes are collected first and decoded as UTF-8 once, so a multibyte character split
        // between two reads stays whole.
        return out.toString("UTF-8");
    }
}
