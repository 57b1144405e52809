package com.ixlerel.dev354025.app687698;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Uris for the intents the web page starts.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The uri an intent is built on. The number is the link kind at the call site; the uri is
     * handed over as it is and nothing is decoded.
     */
    public static Uri buildUri(Uri uri, int kind) {
        return uri;
    }

    /**
     * The uri another app opens for a link the web page does not load: an intent: link gives its
     * data uri (throwing when it has none or does not parse), anything else itself.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "no data uri");
            }
            return data;
        }
        return uri;
    }
}
