package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.concurrent.TimeUnit;

/** Runs the third player as a user does, with the real AudioService bound behind it. */
@RunWith(RobolectricTestRunner.class)
public class Player3Test {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private Audioplayer_1609084998_7f194ae5c6 player;
    private RecyclerView list;

    @Before
    public void startPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.get().onBind(start));
        player = Robolectric.buildActivity(Audioplayer_1609084998_7f194ae5c6.class).setup().get();
        idle();
        list = player.findViewById(R.id.recycler);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Hands the intents the screen started to the bound service, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    @Test
    public void listsItsTracks() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track One", text(list.getChildAt(0), R.id.title));
        assertEquals("The second track of player 3.", text(list.getChildAt(1), R.id.description));
        assertEquals(app.getString(R.string.no_track), text(player.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndTheServiceStateReachesTheControls() {
        list.getChildAt(1).performClick();
        runStartedServices();
        assertTrue(service.get().isPlaying());
        assertEquals("Track Two", text(player.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());

        player.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(service.get().isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

        player.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Track One", text(player.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoFromTheContextMenuFillsDialog2() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        list.getChildAt(1).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) info = menu.getItem(i);
        }
        assertEquals(app.getString(R.string.audio_context_menu_track_info), info.getTitle());
        assertTrue(player.onContextItemSelected(info));

        // Dialog 3 runs the asset loader; its callback replaces it with dialog 2.
        player.infoTask.get(20, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(player.showingTrackInfo);
        assertEquals("Track Two", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The second track of player 3.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // The asset has no tags: the artist section is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }
}
