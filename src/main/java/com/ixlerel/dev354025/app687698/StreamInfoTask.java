package com.ixlerel.dev354025.app687698;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page, <stream base>/7.html as SHOUTcast
 * and Icecast-style servers give it: "current,status,peak,max,unique,bitrate,title" inside
 * <body>. The task is executed with the stream's URL.
 */
final class StreamInfoTask extends TrackInfoLoader<String, StreamMetadata> {

    /** The page holds no status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or read; it may answer another time. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error: it has no status page. */
    static final int ERROR_NO_PAGE = -3;

    /** Hears the metadata, or the stream's URL with one of the ERROR_ codes. */
    interface OnFetchListener {
        void onFetched(StreamMetadata metadata);

        void onError(String url, int errorCode);
    }

    /** A status page is one short line; a server that streams audio instead is not read on. */
    private static final int MAX_PAGE = 8192;

    private final OnFetchListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(OnFetchListener listener) {
        this.listener = listener;
    }

    /** Metadata reaches the listener as it is, and any error as null. */
    StreamInfoTask(final TrackInfoListener listener) {
        this(new OnFetchListener() {
            @Override
            public void onFetched(StreamMetadata metadata) {
                listener.setInfo(metadata);
            }

            @Override
            public void onError(String url, int errorCode) {
                listener.setInfo(null);
            }
        });
    }

    StreamInfoTask(final LoaderControl control) {
        this(new OnFetchListener() {
            @Override
            public void onFetched(StreamMetadata metadata) {
                control.showTrackInfo(null, metadata);
            }

            @Override
            public void onError(String url, int errorCode) {
                control.logError("fetch status page", StreamInfoTask.class, url, errorCode);
            }
        });
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast gives the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE && !isCancelled() && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            reader.close();
            StreamMetadata metadata = parse(page.toString());
            if (metadata == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The metadata in a status page; null when the page holds no status line. */
    static StreamMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The title is last and may hold commas of its own.
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onFetched(metadata);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
