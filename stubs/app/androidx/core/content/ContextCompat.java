// Stand-in for androidx.core's ContextCompat (androidx.core is not served here): only the members
// that the app calls, doing what the platform does.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ContextCompat {
    public static final int RECEIVER_EXPORTED = 0x2;

    private ContextCompat() {}

    /** The export flags exist from Android 13 (SDK 33) on; before that every receiver is exported. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        // Passes flags on unchecked, unlike androidx.core, which throws IllegalArgumentException
        // unless exactly one of RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }
}
