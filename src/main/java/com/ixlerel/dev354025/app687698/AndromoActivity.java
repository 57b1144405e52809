package com.ixlerel.dev354025.app687698;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook, sets up the
 * layout's toolbar when isToolbarEnabled(), and offers Up navigation to the first parent screen
 * that can be started when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parents (getParentClassNamesArray) is an activity of this app.
     */
    public static class ParentNavHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Intent findParent(AndromoActivity activity) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    Intent intent = new Intent().setClassName(activity, parent);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return intent;
                    }
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The screen has built its views by now, so the toolbar's colours reach them; -1 as the text
     * colour lets the screen take it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ScreenUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void onToolbarSwatchReady(int mainColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = ParentNavHelper.findParent(this);
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
