/*
 * Callback for a forwarded broadcast, receiving the original context and intent.
 */
package com.jalvalin.anyscreen.util.callbacks;

import android.content.Context;
import android.content.Intent;

public interface OnBroadcastListener {
    public void onBroadcastReceive(Context context, Intent intent);
}
