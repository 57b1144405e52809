/*
 * Calls the store section's runIntent with the application context and checks the VIEW intent it
 * starts. It must be a market URI when some activity's filter takes the market scheme, and the
 * store's web page otherwise; both carry the app's package id.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The store link section (built for Google Play, the default setting) opens its market link, or
 * the store's web page when no app takes market links.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheMarketLinkWhenAStoreAppTakesIt() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Registers a store activity so the package manager can resolve market links.
        packageManager.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity starts only match filters that list the default category, so the
        // filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        packageManager.addIntentFilterForActivity(store, filter);

        new Googleplay_1593905202_e5bb067318().runIntent(app);

        // The shadow records activities started through the application context.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ixlerel.dev354025.app687698", started.getDataString());
    }

    @Test
    public void fallsBackToTheWebStoreWhenNoAppTakesMarketLinks() {
        // No activity is registered here and each test gets a fresh package manager, so market
        // links resolve to nothing.
        new Googleplay_1593905202_e5bb067318().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev354025.app687698", started.getDataString());
    }
}
