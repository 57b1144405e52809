package com.ixlerel.dev354025.app687698;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts other apps and the app's own screens for links. Which store the app is built for is
 * the setting R.string.app_store: "google" (Google Play, the default), "amazon", or
 * "alternate" (a store whose link R.string.alternate_market_uri makes from the app id).
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    /**
     * Opens uri when an app takes it, else fallbackUri (e.g. the store's web page); a toast tells
     * when neither can be opened.
     */
    public static void openUri(Context context, String uri, String fallbackUri) {
        Intent intent = viewIntent(context, uri);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(context, fallbackUri);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the screen an internal link names: andromo://Name starts this package's activity
     * Name. False when there is no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) {
            return false;
        }
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + name);
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for a link: sms and smsto links compose a message, others are viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(appStore());
    }

    public static boolean useAlternateMarket() {
        return "alternate".equals(appStore());
    }

    /** The alternate store's link for the app a Google Play sub-link names, or "" without one. */
    public static String getAlternateMarketUri(Context context, String uriSub) {
        String template = context.getString(R.string.alternate_market_uri);
        String appId = extractAppId(uriSub);
        if (template.length() == 0 || appId.length() == 0) {
            return "";
        }
        return String.format(template, appId);
    }

    /** The id= value of a Google Play sub-link such as "details?id=com.example", or "". */
    public static String extractAppId(String uriSub) {
        String id = Uri.parse("market://" + uriSub).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    private static String appStore() {
        // The callers hold no context, so the setting is read through the application's.
        return ActivityThread.currentApplication().getString(R.string.app_store).trim();
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
