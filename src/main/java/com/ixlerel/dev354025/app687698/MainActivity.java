/*
 * Builds the grid's section list once in onCreate from the class-name array, dropping this
 * screen's own name. A nested adapter then renders that list in a two-column grid. Binding and
 * tapping both read the same list by position. A title comes from a string resource that is found
 * at run time from the class's simple name. A tap starts the named class directly, except for one
 * store-link class, which runs its own intent instead.
 */
package com.ixlerel.dev354025.app687698;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen: a grid of the app's sections, which R.array.activity_000_classes lists
 * after this screen (the same array names the screens' parents, so Up leads back here). Each shows
 * R.string.&lt;section&gt;_activity_title; a tap starts the section, or opens the store link.
 */
public class MainActivity extends AndromoActivity {

    /**
     * Filled only in onCreate and not changed later, so the adapter's item count and positions
     * stay valid for the screen's life.
     */
    private final List<String> sections = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The home screen is the top of the app: no Up. */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // The array also lists this screen itself; comparing full class names drops that entry, so
        // the grid never links back home.
        for (String name : getResources().getStringArray(R.array.activity_000_classes)) {
            if (!name.equals(getClass().getName())) {
                sections.add(name);
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.sections);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new SectionAdapter());
    }

    /** The section's title; looked up by name, since a section's strings come with the section. */
    String getSectionTitle(String className) {
        // Example: "com.example.app.Video" gives "Video", which is looked up as the string
        // "Video_activity_title". A name with no dot keeps the whole string, since lastIndexOf
        // returns -1.
        String section = className.substring(className.lastIndexOf('.') + 1);
        int id = getResources().getIdentifier(section + "_activity_title", "string", getPackageName());
        // getIdentifier returns 0 when no such string exists, and the bare simple name is shown
        // then.
        return id != 0 ? getString(id) : section;
    }

    void openSection(String className) {
        // This entry is not started as an activity; its own runIntent opens the store link.
        if (className.equals(Googleplay_1593905202_e5bb067318.class.getName())) {
            new Googleplay_1593905202_e5bb067318().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }

    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_section, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created to
            // hold the inflated view.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(getSectionTitle(sections.get(position)));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than when the row is
                    // bound, so the click maps to the row's current place in the list.
                    openSection(sections.get(holder.getAdapterPosition()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }
    }
}
