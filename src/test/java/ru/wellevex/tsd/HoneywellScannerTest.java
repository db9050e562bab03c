/*
 * Checks HoneywellScanner's broadcast handshake against the application itself: resume sends a
 * claim naming the app's data action and registers one receiver, data broadcasts with a data extra
 * reach the callback, and pause sends a release and unregisters. A last test checks that app
 * resources resolve to the expected title and colour.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HoneywellScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void claimsDeliversAndReleasesTheScanner() {
        List<String> scans = new ArrayList<>();
        HoneywellScanner scanner = new HoneywellScanner(app, scans::add);
        ShadowApplication shadow = shadowOf(app);

        scanner.resume();
        Intent claim = shadow.getBroadcastIntents().get(0);
        assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", claim.getAction());
        Bundle properties = claim.getBundleExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES");
        assertEquals(HoneywellScanner.ACTION_DATA, properties.getString("DPR_DATA_INTENT_ACTION"));
        assertEquals(1, shadow.getRegisteredReceivers().size());

        app.sendBroadcast(new Intent(HoneywellScanner.ACTION_DATA).putExtra("data", "code-1"));
        // A broadcast without the data extra is not delivered, so only one scan arrives.
        app.sendBroadcast(new Intent(HoneywellScanner.ACTION_DATA));
        // Broadcasts reach receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("code-1"), scans);

        scanner.pause();
        List<Intent> sent = shadow.getBroadcastIntents();
        assertEquals("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER", sent.get(sent.size() - 1).getAction());
        assertTrue(shadow.getRegisteredReceivers().isEmpty());
        // After pause the receiver is gone, so this code never reaches the list.
        app.sendBroadcast(new Intent(HoneywellScanner.ACTION_DATA).putExtra("data", "code-2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("code-1"), scans);
    }

    @Test
    public void appContextAnswersFromTheAppsResources() {
        assertEquals("Заказ", app.getString(R.string.order_title));
        assertEquals(Ui.PRIMARY, app.getColor(R.color.wellevex_blue));
    }
}
