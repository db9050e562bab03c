/*
 * Receives barcode scans from a Honeywell scanner service as broadcasts and passes their data text
 * to a Listener. resume registers the receiver for ACTION_DATA and broadcasts a claim for the
 * imager, whose properties name ACTION_DATA as the data intent action. pause releases the scanner
 * and unregisters the receiver. The registered flag turns repeated resume or pause calls into
 * no-ops, so they can pair with lifecycle callbacks.
 */
package ru.wellevex.tsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

final class HoneywellScanner {
    static final String ACTION_DATA = "ru.wellevex.tsd.BARCODE";
    private static final String PREFIX = "com.honeywell.aidc.";

    interface Listener {
        void onScan(String data);
    }

    private final BroadcastReceiver receiver;
    private final Context context;
    private boolean registered;

    HoneywellScanner(Context context, Listener listener) {
        this.context = context;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                String data = intent.getStringExtra("data");
                // Broadcasts without a data extra, or with another action, are dropped.
                if (ACTION_DATA.equals(intent.getAction()) && data != null) listener.onScan(data);
            }
        };
    }

    void resume() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_DATA);
        // Registered as exported so that broadcasts sent by another app, such as the scanner
        // service, are delivered.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        registered = true;
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_DATA);
        Intent claim = new Intent(PREFIX + "action.ACTION_CLAIM_SCANNER")
            .putExtra(PREFIX + "extra.EXTRA_SCANNER", "dcs.scanner.imager")
            .putExtra(PREFIX + "extra.EXTRA_PROFILE", "DEFAULT")
            .putExtra(PREFIX + "extra.EXTRA_PROPERTIES", properties);
        context.sendBroadcast(claim);
    }

    void pause() {
        if (!registered) return;
        context.sendBroadcast(new Intent(PREFIX + "action.ACTION_RELEASE_SCANNER"));
        context.unregisterReceiver(receiver);
        registered = false;
    }
}
