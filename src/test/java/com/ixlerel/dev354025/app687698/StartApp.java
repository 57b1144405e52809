/*
 * Launches the app's launcher activity under Robolectric with native graphics, finding it by
 * resolving a MAIN/LAUNCHER intent limited to the app's package rather than by a class name. It
 * then lays out the window, prints the toolbar title and the text of each TextView under the
 * sections view, and saves a PNG of the screen.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp; the name is outside surefire's test
 * patterns, so a plain mvn test skips it): starts the app as a launcher does, prints the screen's
 * title and sections and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the lookup to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        // The launch intent gets the resolved class, so the activity receives what a launcher
        // would send.
        launch.setClassName(app, info.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at its own current size so each child has a
        // position before drawing. createBitmap below throws if that size is zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Started " + info.activityInfo.name);
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        printSections(activity.findViewById(R.id.sections));

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // its target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Walks the tree depth first, printing each TextView (buttons included) in child order. A
     * TextView's own children are not visited, and a null view prints nothing since instanceof is
     * false for null.
     */
    private static void printSections(View view) {
        if (view instanceof TextView) {
            System.out.println("Section: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printSections(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
