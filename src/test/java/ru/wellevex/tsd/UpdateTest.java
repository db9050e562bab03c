/*
 * Runs the update flow end to end: the installed package and the downloaded archive get
 * signatures, DevicePackageManager reports the archive's version and signer, and the test API
 * server serves the update. Tests press the update buttons and read either the activity the app
 * starts or the message it shows.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import stub.ApiServer;

public class UpdateTest extends AppTest {
    private ShadowPackageManager device;
    private PackageInfo installed;

    @Before
    public void signInstalledApp() {
        device = shadowOf(activity.getPackageManager());
        installed = device.getInternalMutablePackageInfo(activity.getPackageName());
        installed.signatures = new Signature[] {new Signature("0a0b0c")};
        archive("0a0b0c");
    }

    /**
     * The archive always reports versionCode 2 for this package with the given signer.
     */
    private void archive(String signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = 2;
        archive.signatures = new Signature[] {new Signature(signer)};
        DevicePackageManager.archive = archive;
    }

    private Intent started(String what) throws InterruptedException {
        // Waits until the app has started some activity, then takes that intent off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, what);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateButtonDownloadsTheNewVersionForTheInstaller() throws Exception {
        // Without install permission the download still runs, then the app opens the settings page
        // instead of the installer.
        device.setCanRequestPackageInstalls(false);
        openCompany("Север Потолки");
        click("Проверить обновления");
        waitFor("Доступна версия 1.1");
        assertTrue(shows("Быстрее открываются документы"));
        click("Скачать 1.1");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started("the settings").getAction());

        device.setCanRequestPackageInstalls(true);
        // The second press downloads again, now with permission.
        click("Скачать 1.1");
        Intent install = started("the installer");
        assertTrue(shows("Загрузка обновления: 100%"));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read back through the content resolver, the shared file must equal the built package
        // byte for byte.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("target/wellevex.ap_")), apk.readAllBytes());
        }
    }

    @Test
    public void refusesWhenUpToDateAndWhenTheDownloadFailsItsChecks() throws Exception {
        device.setCanRequestPackageInstalls(true);
        // Installed versionCode 2 is not lower than the offer, so no download is offered.
        installed.versionCode = 2;
        openCompany("Север Потолки");
        click("Проверить обновления");
        waitFor("Установлена последняя версия");

        installed.versionCode = 1;
        click("Проверить обновления");
        waitFor("Скачать 1.1");
        // A different signer on the archive makes the download fail its signature check.
        archive("0d0e0f");
        click("Скачать 1.1");
        waitFor("Подпись обновления не соответствует установленному WelleVex");

        JSONObject update = ApiServer.update();
        String served = update.getString("apk");
        Path changed = Files.createTempFile("changed", ".apk");
        byte[] bytes = Files.readAllBytes(Paths.get(served));
        // Flipping the last bit makes the served file differ from what the update promises, so its
        // check fails.
        bytes[bytes.length - 1] ^= 1;
        Files.write(changed, bytes);
        try {
            update.put("apk", changed.toString());
            click("Скачать 1.1");
            waitFor("Не удалось проверить файл обновления. Повторите загрузку.");
        } finally {
            // Restored in finally because later tests read the same update object.
            update.put("apk", served);
        }
        // None of the refused downloads started an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
