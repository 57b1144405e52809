/*
 * A RecyclerView that drops its adapter whenever it is detached from its window; the constructors
 * only pass through to the platform ones.
 */
package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views while the adapter is
        // cleared.
        swapAdapter(null, true);
    }
}
