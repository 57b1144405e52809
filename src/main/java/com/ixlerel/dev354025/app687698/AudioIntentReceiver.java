/*
 * Accepts broadcasts but takes no action on any intent it receives.
 */
package com.ixlerel.dev354025.app687698;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
