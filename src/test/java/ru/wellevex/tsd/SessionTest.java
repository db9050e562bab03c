/*
 * Drives sign-in, company choice and sign-out through the app and checks both the screens and what
 * SessionStore holds after each step.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest extends AppTest {
    @Test
    public void signsInAtTheTypedServerAddress() throws Exception {
        // The address field starts with the default server address.
        assertTrue(shows(ApiClient.DEFAULT_BASE));
        type("Адрес сервера", " https://localhost/api ");
        signIn(EMAIL, PASSWORD);
        waitFor("Север Потолки");
        assertTrue(shows("Юг Декор"));
        // The typed address loses its spaces and gains a trailing slash before it is stored.
        assertEquals("https://localhost/api/", store.get("base"));
        assertNotNull(store.token());
        assertEquals("Иванов Иван", store.get("user"));
    }

    @Test
    public void chosenCompanyOpensHomeAndOutlivesRecreation() throws Exception {
        signIn(EMAIL, PASSWORD);
        waitFor("Юг Декор");
        // With a token but no company, recreation shows the company list again, which needs a new
        // request.
        recreate();
        waitFor("Юг Декор");
        click("Юг Декор");
        // Recreated after a choice, the activity opens home straight from stored values.
        recreate();
        for (String text : new String[] {"Иванов Иван", "Юг Декор", "Роль: Менеджер", "Склад: Центральный склад"})
            assertTrue(text, shows(text));
        assertEquals("2", store.get("company"));
    }

    @Test
    public void signOutEndsTheSessionAndKeepsTheAddress() throws Exception {
        type("Адрес сервера", "https://localhost");
        openCompany("Север Потолки");
        click("Выйти");
        assertNull(store.token());
        assertEquals("", store.get("company"));
        // A bare host gains the api path, and the address is still filled in after sign-out.
        assertEquals("https://localhost/api/", field("Адрес сервера").getText().toString());
    }

    @Test
    public void refusesABadAddressAWrongPasswordAndAnEndedSession() throws Exception {
        type("Адрес сервера", "http://localhost/api/");
        signIn(EMAIL, PASSWORD);
        // An http address is refused before any request, so the message shows at once and nothing
        // is stored.
        assertTrue(shows("Введите HTTPS-адрес сервера WelleVex"));
        assertEquals("", store.get("base"));

        type("Адрес сервера", ApiClient.DEFAULT_BASE);
        signIn(EMAIL, "wrong");
        waitFor("Проверьте почту и пароль.");
        assertNull(store.token());

        openCompany("Север Потолки");
        // The unknown token makes the company request answer 401, which clears the token and
        // leaves the company list.
        store.saveToken("unknown-to-the-server");
        click("Сменить компанию");
        waitFor("Сессия завершена. Войдите снова.");
        assertNull(store.token());
        assertFalse(shows("Север Потолки"));
    }
}
