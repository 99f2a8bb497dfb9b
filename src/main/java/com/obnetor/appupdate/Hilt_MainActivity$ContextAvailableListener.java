/*
 * Forwards the activity's context-available callback to Hilt_MainActivity. The context passed in
 * is ignored, and the held activity's q() is called instead.
 */
package com.obnetor.appupdate;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public class Hilt_MainActivity$ContextAvailableListener implements OnContextAvailableListener {
    public final Hilt_MainActivity activity;
    
    public Hilt_MainActivity$ContextAvailableListener(final Hilt_MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onContextAvailable(final Context context) {
        this.activity.q();
    }
}
