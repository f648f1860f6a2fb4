/*
 * Broadcast receiver that passes each non-null intent on to a listener set by the owner.
 */
package com.jalvalin.anyscreen.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvalin.anyscreen.util.callbacks.OnBroadcastListener;

public class WifiReceiver extends BroadcastReceiver {
    private OnBroadcastListener onBroadcastListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set are dropped, not queued.
        if (intent != null && onBroadcastListener != null) {
            onBroadcastListener.onBroadcastReceive(context, intent);
        }
    }

    public void setOnBroadcastListener(OnBroadcastListener onBroadcastListener) {
        this.onBroadcastListener = onBroadcastListener;
    }
}
