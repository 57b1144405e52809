/*
 * Resolves the launcher activity through the package manager, checks that it is MainActivity, and
 * walks its section list. Each tile's text must match its title, and a click must start either the
 * section's own activity, named PKG plus the section id, or a VIEW intent with the store address
 * for the rating section. Every section screen must show Up, and Up must start MainActivity and
 * finish the screen. The players' service binds are answered beforehand with binders of real
 * service instances, because the player screens bind both services when they are set up.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's MAIN/LAUNCHER activity shows the five sections; a tap on each opens its screen,
 * whose Up leads back home, or the store link.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Section activities live in this package, so PKG plus a section id is a full class name.
     */
    private static final String PKG = "com.ixlerel.dev354025.app687698.";

    @Test
    public void launcherShowsTheSectionsAndEachOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so another launcher entry on the classpath
        // cannot answer.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch.setClassName(app, info.activityInfo.name)).setup().get();

        // sections and titles are parallel, in the order the tiles appear: tile i has id
        // sections[i] and text titles[i].
        String[] sections = {"Audioplayer_1587436571_f8af4fb042", "Custompage_1587436591_af1ca472cb",
                "Audioplayer_1587685842_a88aa8fc16", "Googleplay_1593905202_e5bb067318", "Audioplayer_1609084998_7f194ae5c6"};
        String[] titles = {"Audio Player 1", "Web Page", "Audio Player 2", "Rate this app", "Audio Player 3"};
        // The players bind AudioService and AudioCacheService; a device would create them, here the
        // real ones' binders answer.
        Intent bind = new Intent("com.ixlerel.dev354025.app687698.audio.action.START", null, app, AudioService.class);
        // Any bindService with this START intent now gets this binder, so a player screen can
        // connect without a running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // AudioCacheService is bound with an explicit intent that has no action, and it is
        // registered the same way.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, bindCache).create().get().onBind(bindCache));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.sections);
        // Five children means every tile was laid out at once, so getChildAt(i) reaches each one
        // without scrolling.
        assertEquals(sections.length, list.getChildCount());
        for (int i = 0; i < sections.length; i++) {
            TextView tile = (TextView) list.getChildAt(i);
            assertEquals(titles[i], tile.getText().toString());
            tile.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            // The rating section opens the store through VIEW rather than a screen, so there is no
            // Up to check.
            if (sections[i].startsWith("Googleplay")) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev354025.app687698", started.getDataString());
                continue;
            }
            assertEquals(PKG + sections[i], started.getComponent().getClassName());
            AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                    Class.forName(PKG + sections[i]).asSubclass(Activity.class), started).setup().get();
            ActionBar bar = screen.getSupportActionBar();
            assertNotNull(sections[i], bar);
            // The Up arrow appears only when the DISPLAY_HOME_AS_UP bit is set in the action bar's
            // display options.
            assertTrue(sections[i], (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // Up has to start MainActivity by its class name and also finish the section screen.
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
