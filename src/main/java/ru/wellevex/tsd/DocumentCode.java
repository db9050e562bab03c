/*
 * Parses scanned QR text into a company id, a document kind ("orders" or "supplies") and a
 * document id. It accepts company paths, "/companies/{c}/{kind}/{id}", and legacy paths,
 * "/orders/{id}" or "/procurements/supplies/{id}", with an optional company query parameter. The
 * path may also sit in the fragment of a bare host address. apiPath then builds the relative API
 * path for the company selected in the app and refuses a code that belongs to another company.
 */
package ru.wellevex.tsd;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentCode {
  /**
   * Ids are positive decimals without leading zeros, and a trailing slash is optional. For
   * example, "/companies/7/orders/42/" gives 7, orders and 42.
   */
  private static final Pattern COMPANY = Pattern.compile(
      "^/companies/([1-9][0-9]*)/(orders|supplies)/([1-9][0-9]*)/?$");
  private static final Pattern LEGACY = Pattern.compile(
      "^/(orders|procurements/supplies)/([1-9][0-9]*)/?$");
  public final String companyId, kind, id;

  private DocumentCode(String companyId, String kind, String id) {
    this.companyId = companyId; this.kind = kind; this.id = id;
  }

  public static DocumentCode parse(String value) {
    try {
      // The length cap applies before any parsing.
      if (value == null || value.length() > 4096)
        throw new IllegalArgumentException();
      URI uri = new URI(value.trim());
      // Values without a scheme, such as "/orders/5", are accepted.
      if (uri.getScheme() != null && !"https".equalsIgnoreCase(uri.getScheme())
          && !"http".equalsIgnoreCase(uri.getScheme()))
        throw new IllegalArgumentException();
      // An authority that does not parse into a host, or that carries user info, is refused.
      if (uri.getRawAuthority() != null &&
          (uri.getHost() == null || uri.getUserInfo() != null))
        throw new IllegalArgumentException();
      String path = uri.getRawPath();
      if ((path == null || path.equals("/") || path.isEmpty()) &&
          uri.getRawFragment() != null) {
        uri = new URI(uri.getRawFragment());
        path = uri.getRawPath();
      }
      String query = uri.getRawQuery();
      String companyId = null;
      // Other parameters are ignored. A repeated company parameter, or a non-numeric one, which
      // includes raw percent-encoded text, rejects the code.
      if (query != null) for (String parameter : query.split("&"))
        if (parameter.startsWith("company=")) {
          if (companyId != null ||
              !parameter.substring(8).matches("[1-9][0-9]*"))
            throw new IllegalArgumentException();
          companyId = parameter.substring(8);
        }
      // A null path, as from an opaque URI, is matched as empty, so it fails both patterns.
      Matcher company = COMPANY.matcher(path == null ? "" : path);
      if (company.matches()) {
        // A company given in the query must agree with the one in the path.
        if (companyId != null && !companyId.equals(company.group(1)))
          throw new IllegalArgumentException();
        return new DocumentCode(company.group(1), company.group(2),
            company.group(3));
      }
      Matcher legacy = LEGACY.matcher(path == null ? "" : path);
      if (legacy.matches())
        return new DocumentCode(companyId, legacy.group(1).equals("orders") ?
            "orders" : "supplies", legacy.group(2));
    } catch (URISyntaxException | IllegalArgumentException ignored) {
    }
    throw new IllegalArgumentException("Это не QR-код заказа или поставки WelleVex");
  }

  /**
   * Example: companyId null, selection "3", kind orders and id 42 give "comp/3/orders/42/". A
   * legacy code without a company takes the selected one unchecked.
   */
  public String apiPath(String selectedCompanyId) {
    if (selectedCompanyId == null ||
        !selectedCompanyId.matches("[1-9][0-9]*"))
      throw new IllegalArgumentException("Выберите компанию");
    if (companyId != null && !companyId.equals(selectedCompanyId))
      throw new IllegalArgumentException("QR-код другой компании (№ " + companyId + "). Смените компанию.");
    return "comp/" + selectedCompanyId + "/" + kind + "/" + id + "/";
  }
}
