/*
 * Opens documents through the running app: a device scan and a keyboard-style scan of order and
 * supply links, refresh, Back, and the refusals for foreign, unknown, missing and unauthorized
 * codes, all answered by the test API server.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

public class DocumentTest extends AppTest {
    static final String ORDER = "https://app.backend.example/companies/1/orders/12/";

    @Test
    public void honeywellScanOpensTheOrderWithItsRowsAndText() throws Exception {
        openCompany("Север Потолки");
        scan(ORDER);
        waitFor("Заказ № 12");
        assertTrue(shows("Сборка"));
        assertTrue(shows("PS-2 · Ячейка A-3"));
        assertTrue(shows("24 пог. м"));
        assertTrue(shows("MSD Premium матовый · Кухня"));
        // Badge colours come from each row's warning flag in MainActivity.card.
        assertEquals(Ui.ERROR, exact("Удалено").getCurrentTextColor());
        assertEquals(Ui.ERROR, exact("Списано").getCurrentTextColor());
        assertEquals(Ui.PRIMARY, exact("Готов").getCurrentTextColor());
        assertTrue(shows("Клиент: Смирнова Ольга"));
        assertTrue(shows("Сумма документа: 48250.00"));
    }

    @Test
    public void keyboardScannerOpensTheSupplyAndBackReturnsHome() throws Exception {
        openCompany("Юг Декор");
        // The virtual keyboard map turns each character, and the final line break into Enter, into
        // down and up events, as a keyboard scanner would send them.
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : keys.getEvents("https://app.backend.example/procurements/supplies/5\n".toCharArray()))
            activity.dispatchKeyEvent(event);
        waitFor("Поставка № 5");
        assertTrue(shows("150 м²"));
        assertTrue(shows("Поставщик: ООО ПолимерТорг"));
        activity.onBackPressed();
        assertTrue(shows("Отсканируйте QR-код заказа или поставки"));
    }

    @Test
    public void refreshLoadsTheDocumentAgain() throws Exception {
        openCompany("Север Потолки");
        scan(ORDER);
        waitFor("Заказ № 12");
        TextView before = exact("Заказ № 12");
        click("Обновить");
        // Refresh rebuilds the screen, so a new title view rather than the old one proves the
        // document was loaded again.
        waitFor(() -> exact("Заказ № 12") != before, "the document loaded again");
        assertTrue(shows("Сумма документа: 48250.00"));
    }

    @Test
    public void refusesForeignAndUnknownCodesAndEndsAnExpiredSession() throws Exception {
        openCompany("Север Потолки");
        scan("https://app.backend.example/companies/2/supplies/5/");
        // Shown at once, since apiPath refuses the foreign company before any request.
        assertTrue(shows("QR-код другой компании (№ 2). Смените компанию."));
        scan("ПАЛЛЕТ-0042");
        assertTrue(shows("Это не QR-код заказа или поставки WelleVex"));
        scan("/orders/99");
        waitFor("Документ не найден или недоступен в выбранной компании.");
        // A token the server does not know makes the next load answer 401, which signs the user
        // out.
        store.saveToken("unknown-to-the-server");
        scan("/orders/12");
        waitFor("Сессия завершена. Войдите снова.");
        scan(ORDER);
        // The sign-in screen has scanning off, so this scan starts no request.
        assertFalse(shows("Загрузка документа…"));
    }
}
