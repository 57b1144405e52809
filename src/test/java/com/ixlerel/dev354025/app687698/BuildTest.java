/*
 * Two Robolectric checks on how the app is put together: Glide's manifest parser must find exactly
 * one module, GlideConfiguration, and DetachingRecyclerView must drop its adapter when it is
 * removed from the view tree.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void glideFindsTheModuleInTheManifest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ManifestParser reads the GlideModule entries from the application's manifest metadata
        // through the activity's context.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        // Exactly one is expected, so a second declared module also fails this test.
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list has to sit in an activity's content view so that adding and removing it
        // attaches it to a window and detaches it again.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the adapter content to create a view for.
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view detaches it from the window, and the assertion below expects that to
        // clear the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
