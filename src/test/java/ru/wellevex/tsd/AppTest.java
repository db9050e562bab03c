/*
 * Base for the activity tests: each test starts MainActivity under Robolectric with the test key
 * store and API server in place, then finds views by their text or content description and clicks
 * or fills them. Clicks and scans idle the main looper once, while waitFor keeps idling it until a
 * background request's answer has posted its screen. A separate SessionStore lets tests read and
 * change what the app saved.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.AndroidKeyStore;
import stub.ApiServer;

/** Starts the app as the host does, with the stand-ins, and works its views as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EMAIL = "ivanov@example.com", PASSWORD = "sklad-2026";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SessionStore store;

    @Before
    public void startApp() throws Exception {
        // Both are set up before the activity is built, since onCreate creates its SessionStore at
        // once.
        AndroidKeyStore.install();
        ApiServer.start();
        // setup runs create, start and resume, so the scanner is already claimed when a test
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        store = new SessionStore(activity);
    }

    void recreate() {
        activity = controller.recreate().get();
    }

    /**
     * Matching includes content descriptions, so input fields are found by their labels; matching
     * is a case-insensitive substring test.
     */
    ArrayList<View> find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
            View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    boolean shows(String text) {
        return !find(text).isEmpty();
    }

    View view(String text) {
        ArrayList<View> found = find(text);
        if (found.isEmpty()) fail("Nothing on screen shows " + text);
        return found.get(0);
    }

    void click(String label) {
        view(label).performClick();
        // Runs only tasks already posted to the main thread, not the background request a click
        // may start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText field(String label) {
        for (View view : find(label)) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("No field " + label);
    }

    void type(String label, String value) {
        field(label).setText(value);
    }

    /** Runs the main thread until the text shows, while the app's requests run on theirs. */
    void waitFor(String text) throws InterruptedException {
        waitFor(() -> shows(text), text);
    }

    void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, idling the main looper each round so
        // runOnUiThread posts from finished requests get to run.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("Timed out waiting for " + what);
    }

    /** The text view that shows exactly this text. */
    TextView exact(String text) {
        // Filters the substring matches of find down to a TextView whose whole text is equal.
        for (View view : find(text))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        throw new AssertionError("No text " + text);
    }

    void scan(String data) {
        // Goes through the receiver registered by HoneywellScanner, as a device scan would; only
        // messages that need no request show straight away.
        activity.sendBroadcast(new Intent(HoneywellScanner.ACTION_DATA).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void signIn(String email, String password) {
        type("Почта", email);
        type("Пароль", password);
        click("Войти");
    }

    void openCompany(String name) throws InterruptedException {
        signIn(EMAIL, PASSWORD);
        waitFor(name);
        click(name);
    }
}
