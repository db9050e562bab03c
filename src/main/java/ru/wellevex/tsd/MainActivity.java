/*
 * Runs the whole app from one activity, where each show method rebuilds the content view through
 * screen(), which resets the status line, the scanning flag and the shown document. Values kept in
 * SessionStore pick the first screen and feed the home card and every request path. Network work
 * goes through run(): it executes a Call on the single background thread, then hands the answer to
 * a Done on the main thread, or any exception to fail(), where a 401 ends the session. Codes from
 * the device scanner and from keyboard-style scanners both end in open(), which acts only while
 * the current screen accepts scans.
 */
package ru.wellevex.tsd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity. Each screen is built in code from Ui. Requests run through ApiClient on a
 * background thread, and their answers or messages come back on the main thread.
 */
public class MainActivity extends Activity {
    /**
     * One thread, so requests run strictly in the order they were submitted and never overlap;
     * after onDestroy shuts it down, execute rejects new work with RejectedExecutionException.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Collects characters from dispatchKeyEvent with their event times; append returns a whole
     * code once one is complete, otherwise null.
     */
    private final ScanInputBuffer keyboard = new ScanInputBuffer();
    private SessionStore store;
    /**
     * Hands each device scan to open; it holds the scanner only between onResume and onPause.
     */
    private HoneywellScanner scanner;
    /**
     * Replaced by every screen(), so run and fail always write to the status line of whatever
     * screen is current, even when the request started on an earlier one.
     */
    private TextView status;
    /** Scans count on the home and document screens only, not while sign-in fields take typing. */
    private boolean scanning;
    /** The document on screen, for Back. */
    private DocumentCode shown;
    /** Home's place for an update on offer. */
    private LinearLayout offer;

    /**
     * Body of a background request; whatever it returns, or the exception it throws, is passed
     * back by run.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * Runs on the main thread with the Call's answer; an exception thrown here also ends in fail
     * instead of escaping.
     */
    interface Done {
        void accept(Object answer) throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new SessionStore(this);
        // Device scans go through open, the same gate as keyboard scans, so they are ignored on
        // screens that set scanning to false.
        scanner = new HoneywellScanner(this, this::open);
        // Picks the first screen from what is stored: no token gives sign-in, a token without a
        // company gives the company list, and both give home, which is also what a recreated
        // activity shows.
        if (store.token() == null) showSignIn("");
        else if (store.get("company").isEmpty()) showCompanies();
        else showHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.resume();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, mirroring resume after super.onResume, so the scanner is
        // claimed only while the activity is in front.
        scanner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Lets an already queued request finish but accepts no new ones.
        background.shutdown();
        super.onDestroy();
    }

    private String base() {
        // An address that was never stored reads as empty, so the app falls back to
        // ApiClient.DEFAULT_BASE.
        String base = store.get("base");
        return base.isEmpty() ? ApiClient.DEFAULT_BASE : base;
    }

    /** A scanner that types like a keyboard: each character, and Enter as "\n", with its time. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count, so each press adds one character; while scanning is false
        // every event goes on to super, which lets the sign-in fields receive typing.
        if (scanning && event.getAction() == KeyEvent.ACTION_DOWN) {
            int unicode = event.getUnicodeChar();
            // Enter becomes the line break that ends a code; getUnicodeChar gives 0 for keys
            // without a character, such as Shift, and those fall through unhandled.
            String typed = event.getKeyCode() == KeyEvent.KEYCODE_ENTER ? "\n"
                : unicode > 0 ? String.valueOf((char) unicode) : null;
            if (typed != null) {
                String code = keyboard.append(typed, event.getEventTime());
                if (code != null) open(code);
                // Consumed even before the code is complete, so scanned characters never reach a
                // focused view.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back from a document returns home; on any other screen shown is null and the activity
        // gets the default behaviour.
        if (shown != null) showHome();
        else super.onBackPressed();
    }

    /** Starts a screen: Ui.brand, then the status line, in a scrolling column. */
    private LinearLayout screen(boolean scans) {
        scanning = scans;
        // Cleared for every screen; showDocument sets it again after calling screen, and that
        // order matters.
        shown = null;
        LinearLayout page = Ui.column(this);
        Ui.pad(page, 20);
        page.addView(Ui.brand(this));
        Ui.gap(page, 12);
        status = Ui.text(this, "", 15, Ui.MUTED, false);
        page.addView(status);
        Ui.gap(page, 12);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        scroll.addView(page);
        setContentView(scroll);
        return page;
    }

    /** Shows that the screen waits, runs the call off the main thread, then hands on its answer. */
    private void run(String waiting, Call call, Done done) {
        // The waiting text appears at once on the current status line, and the answer or error
        // replaces it later.
        status.setText(waiting);
        background.execute(() -> {
            Object result;
            try {
                result = call.run();
            } catch (Exception error) {
                result = error;
            }
            // Copied into a final local so the main-thread lambda can capture it.
            Object answer = result;
            runOnUiThread(() -> {
                try {
                    // Rethrowing the Call's exception here sends it down the same path as a
                    // failure inside done, so fail handles both on the main thread.
                    if (answer instanceof Exception) throw (Exception) answer;
                    done.accept(answer);
                } catch (Exception error) {
                    fail(error);
                }
            });
        });
    }

    private void fail(Exception error) {
        // A 401 from ApiClient ends the session and shows its message on the sign-in screen; any
        // other error shows its message, or its toString when the message is null.
        if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401)
            signOut(error.getMessage());
        else status.setText(error.getMessage() != null ? error.getMessage() : error.toString());
    }

    /** ApiClient answers any JSON value, so each caller names the type it needs. */
    private static <T> T expect(Object answer, Class<T> type) throws IOException {
        // An array where an object was asked for, for example, gives an IOException, which run
        // then routes to fail.
        if (type.isInstance(answer)) return type.cast(answer);
        throw new IOException("Сервер вернул некорректный ответ");
    }

    private void showSignIn(String message) {
        // Scanning is off so key events reach the fields instead of the scan buffer; the address
        // field starts with base(), so a stored address survives sign-out.
        LinearLayout page = screen(false);
        status.setText(message);
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "Вход", 22, Ui.INK, true));
        EditText server = field(card, "Адрес сервера", base(), InputType.TYPE_TEXT_VARIATION_URI);
        EditText email = field(card, "Почта", "", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(card, "Пароль", "", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.gap(card, 16);
        card.addView(Ui.button(this, "Войти", "check", true,
            () -> signIn(server.getText().toString(), email.getText().toString().trim(),
                password.getText().toString())));
        page.addView(card);
    }

    private EditText field(LinearLayout card, String label, String value, int variation) {
        Ui.gap(card, 12);
        EditText field = new EditText(this);
        // The variation works only combined with TYPE_CLASS_TEXT, which for the password field
        // masks the input.
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setHint(label);
        field.setContentDescription(label);
        field.setText(value);
        card.addView(field);
        return field;
    }

    private void signIn(String address, String email, String password) {
        String base;
        try {
            // Checked on the main thread before any request: an invalid address shows
            // normalizeBase's message and nothing is saved.
            base = ApiClient.normalizeBase(address);
        } catch (IllegalArgumentException error) {
            status.setText(error.getMessage());
            return;
        }
        // Saved before the request, so the normalized address is kept even when the login fails.
        store.put("base", base);
        run("Вход…", () -> {
            JSONObject body = new JSONObject().put("email", email).put("password", password);
            JSONObject answer = expect(ApiClient.request(base, null, "login/", body), JSONObject.class);
            // Written on the background thread before showCompanies runs, and its request then
            // reads this token; the name shown on home comes from the answer's user object.
            store.saveToken(answer.getString("token"));
            store.put("user", DocumentText.name(answer.optJSONObject("user")));
            return answer;
        }, answer -> showCompanies());
    }

    private void signOut(String message) {
        store.clearToken();
        showSignIn(message);
    }

    private void showCompanies() {
        LinearLayout page = screen(false);
        page.addView(Ui.text(this, "Выберите компанию", 22, Ui.INK, true));
        LinearLayout list = Ui.column(this);
        page.addView(list);
        Ui.gap(page, 16);
        page.addView(Ui.button(this, "Выйти", "logout", false, () -> signOut("")));
        // The answer must be a JSON array; an empty one leaves only a message, otherwise each
        // company becomes a button whose lambda captures its own JSONObject for choose.
        run("Загрузка компаний…", () -> ApiClient.request(base(), store.token(), "companies/", null), answer -> {
            JSONArray companies = expect(answer, JSONArray.class);
            status.setText(companies.length() == 0 ? "Нет доступных компаний" : "");
            for (int index = 0; index < companies.length(); index++) {
                JSONObject company = companies.getJSONObject(index);
                Ui.gap(list, 10);
                list.addView(Ui.button(this, DocumentText.name(company), "company", false,
                    () -> choose(company)));
            }
        });
    }

    private void choose(JSONObject company) {
        // These values fill the home card, and company is also what apiPath checks scanned codes
        // against.
        store.put("company", DocumentText.value(company, "id"));
        store.put("companyName", DocumentText.name(company));
        store.put("role", DocumentText.value(company, "role"));
        store.put("stockName", DocumentText.name(company.optJSONObject("stock")));
        showHome();
    }

    private void showHome() {
        LinearLayout page = screen(true);
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, store.get("user"), 20, Ui.INK, true));
        Ui.gap(card, 10);
        card.addView(Ui.text(this, store.get("companyName"), 16, Ui.INK, false));
        Ui.gap(card, 6);
        card.addView(Ui.text(this, "Роль: " + store.get("role"), 14, Ui.MUTED, false));
        Ui.gap(card, 6);
        card.addView(Ui.text(this, "Склад: " + store.get("stockName"), 14, Ui.MUTED, false));
        page.addView(card);
        Ui.gap(page, 16);
        page.addView(Ui.text(this, "Отсканируйте QR-код заказа или поставки", 16, Ui.PRIMARY, true));
        Ui.gap(page, 16);
        page.addView(Ui.button(this, "Сменить компанию", "company", false, this::showCompanies));
        Ui.gap(page, 10);
        page.addView(Ui.button(this, "Проверить обновления", "update", false, this::checkUpdate));
        // Emptied on every check, so only the latest answer's offer is shown.
        offer = Ui.column(this);
        page.addView(offer);
        Ui.gap(page, 10);
        page.addView(Ui.button(this, "Выйти", "logout", false, () -> signOut("")));
    }

    private void checkUpdate() {
        run("Проверка обновлений…", AppUpdater::check, answer -> {
            UpdateInfo info = (UpdateInfo) answer;
            offer.removeAllViews();
            // An offer appears only when the served versionCode is higher than the installed one
            // and the device meets minSdk; installed 1 against served 2 offers the download,
            // installed 2 reports being up to date.
            if (info.versionCode <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
                    || Build.VERSION.SDK_INT < info.minSdk) {
                status.setText("Установлена последняя версия");
                return;
            }
            status.setText("Доступна версия " + info.versionName);
            Ui.gap(offer, 10);
            offer.addView(Ui.text(this, info.notes, 15, Ui.INK, false));
            Ui.gap(offer, 10);
            offer.addView(Ui.button(this, "Скачать " + info.versionName, "update", true, () -> download(info)));
        });
    }

    private void download(UpdateInfo info) {
        // Progress arrives on the background thread and is posted to the main thread; the finished
        // File then goes to install.
        run("Загрузка обновления…", () -> AppUpdater.download(this, info,
                percent -> runOnUiThread(() -> status.setText("Загрузка обновления: " + percent + "%"))),
            file -> install((File) file));
    }

    /** Hands the verified file to the system installer, or first asks for the right to install. */
    private void install(File apk) {
        // From Android 8 the user must allow this app to install packages; without that the
        // settings page for this package opens, and the user has to press download again, which
        // fetches the file anew.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            status.setText("Разрешите установку обновлений и повторите загрузку");
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        // The authority must match a FileProvider registered under that name, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
        // The installer can read the content URI only because of the read grant flag.
        startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private void open(String data) {
        // Screens built with scanning false drop scans entirely.
        if (!scanning) return;
        try {
            // Errors from parse and from apiPath inside load both show here, so a code of another
            // company or an unknown text gives a message without any request.
            load(DocumentCode.parse(data));
        } catch (IllegalArgumentException error) {
            status.setText(error.getMessage());
        }
    }

    private void load(DocumentCode code) {
        String path = code.apiPath(store.get("company"));
        run("Загрузка документа…",
            () -> expect(ApiClient.request(base(), store.token(), path, null), JSONObject.class),
            document -> showDocument(code, (JSONObject) document));
    }

    private void showDocument(DocumentCode code, JSONObject document) {
        // Only the supplies kind is a supply; every other kind shows as an order with a status
        // line.
        boolean supply = code.kind.equals("supplies");
        LinearLayout page = screen(true);
        shown = code;
        LinearLayout bar = Ui.row(this);
        // The title takes all remaining width through weight 1, which pushes the two buttons to
        // the right edge.
        bar.addView(Ui.text(this, getString(supply ? R.string.supply_title : R.string.order_title)
            + " № " + code.id, 22, Ui.INK, true),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.iconButton(this, "refresh", "Обновить", () -> load(code)));
        View home = Ui.iconButton(this, "home", "Домой", this::showHome);
        ((LinearLayout.LayoutParams) home.getLayoutParams()).leftMargin = Ui.dp(this, 8);
        bar.addView(home);
        page.addView(bar);
        if (!supply) {
            Ui.gap(page, 6);
            page.addView(Ui.text(this, DocumentText.orderStatus(document), 16, Ui.PRIMARY, true));
        }
        // The list from products must accept additions, since ceiling rows are appended after the
        // product rows.
        List<DocumentRows.Row> rows = DocumentRows.products(document);
        rows.addAll(DocumentRows.ceilings(document));
        for (DocumentRows.Row row : rows) {
            Ui.gap(page, 10);
            page.addView(card(row));
        }
        Ui.gap(page, 16);
        LinearLayout text = Ui.card(this);
        text.addView(Ui.text(this, DocumentText.format(document, supply), 15, Ui.INK, false));
        page.addView(text);
    }

    private LinearLayout card(DocumentRows.Row row) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, row.title, 16, Ui.INK, true));
        // Empty detail or badge is left out; a warning badge uses the error colour and any other
        // the primary colour.
        if (!row.detail.isEmpty()) {
            Ui.gap(card, 6);
            card.addView(Ui.text(this, row.detail, 14, Ui.MUTED, false));
        }
        Ui.gap(card, 8);
        LinearLayout line = Ui.row(this);
        line.addView(Ui.text(this, row.quantity, 15, Ui.INK, false),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (!row.badge.isEmpty()) {
            TextView badge = Ui.text(this, row.badge, 13, row.warning ? Ui.ERROR : Ui.PRIMARY, true);
            badge.setBackground(Ui.shape(this, Ui.TINT, 10));
            Ui.pad(badge, 6);
            line.addView(badge);
        }
        card.addView(line);
        return card;
    }
}
