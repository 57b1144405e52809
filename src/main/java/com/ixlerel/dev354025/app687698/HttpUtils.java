package com.ixlerel.dev354025.app687698;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Told about a download as it runs.
     */
    public interface DownloadListener {
        /** Bytes read between two onProgress calls. */
        int getBufferSize();

        /** Called after each buffer with the bytes so far; returning true cancels the download. */
        boolean onProgress(long progressBytes);

        /** The response's Content-Length, or -1 when it has none; called before any progress. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens (but does not connect) a connection to url. A null acceptHeader or userAgent sends no
     * such header. Timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's media type (parameters such as charset ignored, case ignored) is
     * one of contentTypes. Connects if needed.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : contentTypes) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. A response other than 2xx throws. When the listener
     * cancels, or reading fails, the partial file is deleted, so it is never taken for a finished
     * download.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(contentLength(connection));
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    while (true) {
                        // Fill the buffer, so progress is reported once per buffer.
                        int filled = 0;
                        int n = 0;
                        while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                            filled += n;
                        }
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            progress += filled;
                            if (listener.onProgress(progress)) {
                                break;
                            }
                        }
                        if (n == -1) {
                            complete = true;
                            break;
                        }
                    }
                } finally {
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        try {
            return (value != null) ? Long.parseLong(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
