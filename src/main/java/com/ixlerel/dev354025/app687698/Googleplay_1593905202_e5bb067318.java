/*
 * Opens the store link held in the Googleplay_1593905202_e5bb067318_sublink string resource,
 * picking one of three URI forms according to the IntentLauncher market checks. Each branch hands
 * openUri a primary URI and a fallback.
 */
package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593905202_e5bb067318 {
    public void runIntent(Context context){
        Context appContext = context.getApplicationContext();
        String uriSub = appContext.getResources().getString(R.string.Googleplay_1593905202_e5bb067318_sublink);
        if (IntentLauncher.isAmazonMarket()) {
            String appId = IntentLauncher.extractAppId(uriSub);
            if (appId.length() > 0) {
                IntentLauncher.openUri(context,"amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else if (IntentLauncher.useAlternateMarket()) {
            String uri = IntentLauncher.getAlternateMarketUri(context, uriSub);
            if(uri != null && !uri.equals("")) {
                IntentLauncher.openUri(context, uri, uri);
            }
        }
        else {
            String fallbackSite;
            // The web fallback prefix depends on the sub-link: details? and developer? go under
            // the apps path over http, dev? under the apps path over https, and anything else
            // under the store root over http.
            if(uriSub.startsWith("details?") || uriSub.startsWith("developer?")) {
                fallbackSite = "http://play.google.com/store/apps/";
            } else if(uriSub.startsWith("dev?")) {
                fallbackSite = "https://play.google.com/store/apps/";
            } else {
                fallbackSite = "http://play.google.com/store/";
            }
            IntentLauncher.openUri(context,"market://" + uriSub, fallbackSite + uriSub);
        }
    }
}
