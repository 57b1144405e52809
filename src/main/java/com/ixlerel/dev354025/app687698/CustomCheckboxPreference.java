/*
 * A checkbox preference whose title may wrap onto several lines. After the library binds the row,
 * onBindViewHolder turns single-line mode off on the title view. The four constructors only pass
 * their arguments through.
 */
package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(@android.support.annotation.NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The holder may return null when the layout has no android.R.id.title view, in which case
        // the row is left as bound.
        final TextView titleView =  (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
