/*
 * Parses one update manifest JSON object into immutable fields and rejects it unless every checked
 * field and the APK link pass strict checks, so every constructed instance has passed validation.
 * Any failure, including a malformed link, comes out as one IllegalArgumentException with a
 * message for the user.
 */
package ru.wellevex.tsd;

import java.net.URI;

import org.json.JSONObject;

final class UpdateInfo {
    static final String MANIFEST_URL =
            "https://vendor.example/tsd/updates/latest.json";
    final int versionCode;
    final int minSdk;
    final String versionName;
    final String apkUrl;
    final String sha256;
    final long size;
    final String notes;

    UpdateInfo(JSONObject o) {
        // Missing keys take defaults that fail the checks below (versionCode 0, size 0, empty
        // strings). The exception is minSdk, which defaults to the accepted floor of 24. notes is
        // never checked.
        versionCode = o.optInt("versionCode", 0);
        minSdk = o.optInt("minSdk", 24);
        versionName = o.optString("versionName", "");
        apkUrl = o.optString("apkUrl", "");
        sha256 = o.optString("sha256", "");
        size = o.optLong("size", 0L);
        notes = o.optString("notes", "");
        try {
            // A syntax error here throws URISyntaxException, which the same catch handles.
            URI uri = new URI(apkUrl);
            // Only accept plain https APKs from the expected update location.
            if (versionCode < 1 || versionName.isEmpty()
                    || versionName.length() > 50 || minSdk < 24
                    || size < 1 || size > 50L * 1024L * 1024L
                    || !sha256.matches("[a-fA-F0-9]{64}")
                    || !"https".equals(uri.getScheme())
                    || !"vendor.example".equals(uri.getHost())
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null
                    || !uri.getRawPath().matches("/tsd/updates/[a-zA-Z0-9._-]+\\.apk")) {
                throw new IllegalArgumentException();
            }
        } catch (Exception invalidManifest) {
            // The catch also catches the bare exception thrown above, so every rejection carries
            // this message. Size is capped at 50 MiB (52,428,800 bytes), and a port of -1 means
            // the link gives no explicit port.
            throw new IllegalArgumentException("Сервер вернул некорректные данные обновления");
        }
    }
}
