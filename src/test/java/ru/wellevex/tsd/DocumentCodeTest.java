/*
 * Checks DocumentCode.parse and apiPath on their own: which code texts become an API path for the
 * selected company, and which are refused with which message.
 */
package ru.wellevex.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DocumentCodeTest {
    private static String path(String code, String company) {
        return DocumentCode.parse(code).apiPath(company);
    }

    @Test
    public void readsCompanyLegacyQueryAndFragmentLinks() {
        // Every accepted shape maps to comp/company/kind/id/: a companies path, a procurements
        // path padded with spaces, a path with a company query, and a path after a hash fragment.
        assertEquals("comp/7/orders/12/", path("https://app.example/companies/7/orders/12/", "7"));
        assertEquals("comp/7/supplies/5/", path(" https://app.example/procurements/supplies/5 ", "7"));
        assertEquals("comp/7/orders/12/", path("/orders/12?company=7", "7"));
        assertEquals("comp/7/supplies/3/", path("https://app.example/#/companies/7/supplies/3", "7"));
    }

    @Test
    public void refusesOtherTextAndDisagreeingCompanies() {
        // Parse itself refuses each with the same message: an ftp scheme, id 0, user info before
        // the host, an unknown kind, a repeated company parameter, and path and query naming
        // different companies.
        for (String code : new String[] {"ftp://app.example/orders/1", "https://app.example/orders/0",
                "https://user@app.example/orders/1", "https://app.example/clients/1/",
                "/orders/12?company=7&company=7", "/companies/7/orders/12?company=8"})
            assertEquals(code, "Это не QR-код заказа или поставки WelleVex",
                assertThrows(IllegalArgumentException.class, () -> DocumentCode.parse(code)).getMessage());
        // A code that parses still fails in apiPath when its company differs from the selected
        // one, or when no company is selected.
        assertThrows(IllegalArgumentException.class, () -> path("/orders/12?company=7", "8"));
        assertEquals("Выберите компанию",
            assertThrows(IllegalArgumentException.class, () -> path("/orders/12", "")).getMessage());
    }
}
