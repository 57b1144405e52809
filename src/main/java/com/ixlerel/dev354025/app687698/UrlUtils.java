package com.ixlerel.dev354025.app687698;

import android.net.Uri;

/**
 * Link tests and display forms for the web page's link routing.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** True for the app's own links (andromo://ScreenClassName), which open one of its screens. */
    public static boolean isInternalLink(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** True for http and https links. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A tel: link the dialer takes: "tel://555 1234" gives tel:555%201234. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a user reads it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address shortened for a message: no http(s):// in front, no "/" at the end. */
    public static String formatDisplayUrl(String url) {
        String display = url.replaceFirst("(?i)^https?://", "");
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }
}
