/*
 * Checks a user-entered server address and talks to the JSON API over HTTP. normalizeBase accepts
 * only an HTTPS address whose path is empty, "/" or "/api" and rebuilds it as scheme, host and
 * port plus "/api/". request appends a relative endpoint to that base and sends a GET, or a JSON
 * POST when a body is given, with an optional token header. Non-2xx statuses become a Failure with
 * a user-facing message, and a 2xx body is parsed into whatever JSON value it holds.
 */
package ru.wellevex.tsd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps the WelleVex JSON API: builds the base URL and runs one request per call. Response
 * bodies over 8 MiB are rejected.
 */
final class ApiClient {
  static final String DEFAULT_BASE = "https://app.backend.example/api/";

  static String normalizeBase(String value) {
    try {
      URI uri = new URI(value.trim());
      String path = uri.getPath();
      boolean ok = "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
          && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
          && (path.isEmpty() || path.equals("/") || path.equals("/api") || path.equals("/api/"));
      // Throwing without a message only jumps to the catch, so every rejection reaches the user
      // with the same text.
      if (!ok) throw new IllegalArgumentException();
      return new URI("https", null, uri.getHost(), uri.getPort(), "/api/", null, null).toString();
    } catch (Exception e) {
      throw new IllegalArgumentException("Введите HTTPS-адрес сервера WelleVex");
    }
  }

  /**
   * A null body leaves the default GET method. The result comes from JSONTokener.nextValue, so it
   * may be a JSONObject, a JSONArray or a plain value. The endpoint has no leading slash because
   * the base already ends in "/".
   */
  static Object request(String base, String session, String endpoint, JSONObject body)
      throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
    try {
      connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
      // Redirects are not followed, so a 3xx status reaches the error mapping below.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      // A null session sends no Authorization header, as for a login call.
      if (session != null)
        connection.setRequestProperty("Authorization", "Token " + session);
      if (body != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      // This call sends the request, including any POST body written above.
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        final String message;
        if (code == 401) message = "Сессия завершена. Войдите снова.";
        else if (code == 403) message = "Недостаточно прав для просмотра документа.";
        else if (code == 404) message = "Документ не найден или недоступен в выбранной компании.";
        else if (code == 400 && endpoint.equals("login/")) message = "Проверьте почту и пароль.";
        else if (code >= 300 && code < 400)
          message = "Сервер перенаправляет запрос. Проверьте адрес API.";
        else message = "Ошибка сервера (" + code + "). Повторите позже.";
        // The status travels with the message, so callers can react to it.
        throw new Failure(code, message);
      }
      try (InputStream in = connection.getInputStream();
           ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192]; int n;
        while ((n = in.read(buffer)) != -1) {
          // The check runs before the write, so the buffer never exceeds the limit. For example, 8
          // MiB minus 100 bytes already stored plus an 8192-byte read throws.
          if (bytes.size() + n > 8 * 1024 * 1024) throw new IOException("Слишком большой документ");
          bytes.write(buffer, 0, n);
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new JSONTokener(bytes.toString("UTF-8")).nextValue();
      }
    } finally {
      // The connection is released on success, on a Failure and on read errors alike.
      connection.disconnect();
    }
  }

  /**
   * Failure extends IOException, so code that catches IOException also receives API errors.
   */
  static final class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }
}
