/*
 * Updates the installed app from a remote manifest. check downloads the manifest, capped at 64
 * KiB, and parses it into an UpdateInfo. download takes that UpdateInfo and streams the APK into a
 * uniquely named ".part" file under the cache "updates" directory, hashing and counting bytes
 * while it reports progress. The file is accepted only if its size and SHA-256 match the manifest
 * and its package name, version code and signing certificates match the installed app. It is then
 * renamed to a fixed per-version name. Any failure during download deletes the partial file.
 */
package ru.wellevex.tsd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdater {
  /**
   * Called on the thread running download, once each time the whole-number percentage changes.
   */
  interface Progress {
    void onProgress(int percent);
  }

  /**
   * getResponseCode sends the GET immediately, so the caller gets a connection whose response is
   * ready. Any status other than exactly 200, including a redirect, which is not followed, closes
   * the connection and throws.
   */
  private static HttpURLConnection connect(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(25_000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("Сервер обновлений временно недоступен");
    }
    return connection;
  }

  static UpdateInfo check() throws Exception {
    HttpURLConnection connection = connect(UpdateInfo.MANIFEST_URL);
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read; while ((read = input.read(buffer)) != -1) {
        // Manifests larger than 64 KiB are refused before parsing.
        if (bytes.size() + read > 64 * 1024) throw new IOException("Некорректный ответ сервера обновлений");
        bytes.write(buffer, 0, read);
      }
      return new UpdateInfo(new JSONObject(bytes.toString("UTF-8")));
    } finally {
      connection.disconnect();
    }
  }

  static File download(Context context, UpdateInfo info, Progress progress) throws Exception {
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Не удалось подготовить загрузку");
    File target = new File(directory, "wellevex-" + info.versionCode + ".apk");
    // The temporary name is unique, so a leftover partial file cannot clash. The final name
    // depends only on the version code.
    File download = File.createTempFile("wellevex-" + info.versionCode + "-", ".part", directory);
    HttpURLConnection connection;
    // If connecting fails, the empty temporary file is removed before the error propagates.
    try { connection = connect(info.apkUrl); } catch (Throwable error) { download.delete(); throw error; }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(download)) {
        byte[] buffer = new byte[32_768]; int read; int lastPercent = -1;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Reading stops as soon as more bytes arrive than the manifest announced.
          if (total > info.size) throw new IOException("Размер обновления не совпал");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Example: size 1000 and total 333 give 33, and progress fires only when this differs
          // from the previous value.
          int percent = (int) ((total * 100) / info.size);
          if (percent != lastPercent) { progress.onProgress(percent); lastPercent = percent; }
        }
      }
      // A body that is too short is caught here. The hash comparison ignores case because hex
      // always yields lowercase.
      if (total != info.size || !hex(digest.digest()).equalsIgnoreCase(info.sha256))
        throw new IOException("Не удалось проверить файл обновления. Повторите загрузку.");
      // Verification runs before the rename, so the target name only ever receives a checked file.
      verifyPackage(context, download, info.versionCode);
      // Any older copy is deleted first, so the rename does not depend on overwriting an existing
      // file.
      if (target.exists() && !target.delete())
        throw new IOException("Не удалось заменить файл обновления");
      if (!download.renameTo(target))
        throw new IOException("Не удалось сохранить обновление");
      return target;
    } catch (Throwable error) {
      // A failed download or verification, in any form, leaves no partial file behind.
      download.delete(); throw error;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * getPackageArchiveInfo returns null for a file it cannot parse, which is rejected. Signatures
   * are compared as sets of SHA-256 hashes, and an unsigned candidate is refused even if the sets
   * match.
   */
  private static void verifyPackage(Context context, File apk, int versionCode) throws Exception {
    PackageManager manager = context.getPackageManager();
    PackageInfo candidate = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    if (candidate == null || !context.getPackageName().equals(candidate.packageName)
        || candidate.versionCode != versionCode
        || !signatures(current.signatures).equals(signatures(candidate.signatures))
        || signatures(candidate.signatures).isEmpty())
      throw new IOException("Подпись обновления не соответствует установленному WelleVex");
  }

  private static Set<String> signatures(Signature[] input) throws Exception {
    Set<String> result = new HashSet<>();
    // A null array yields an empty set.
    if (input != null) for (Signature signature : input)
      result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    return result;
  }

  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    // Masking with 0xff makes negative bytes print as two digits, so -1 gives "ff" and 10 gives
    // "0a".
    for (byte current : bytes) value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
    return value.toString();
  }

}
