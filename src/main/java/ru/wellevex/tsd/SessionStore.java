/*
 * Keeps session values in private SharedPreferences, with the auth token encrypted by an AES-GCM
 * key held in the Android keystore under a fixed alias. saveToken encrypts the token and stores
 * ciphertext and IV together as Base64, and token reverses this. On any decryption failure token
 * wipes the session and returns null. clearToken removes the token, the IV and the stored company,
 * user, role and stock fields.
 */
package ru.wellevex.tsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionStore {
    private static final String ALIAS = "wellevex-session";
    private final SharedPreferences prefs;

    SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    String get(String key) {
        // Missing keys read as an empty string, never null.
        return prefs.getString(key, "");
    }

    void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    void clearToken() {
        prefs.edit().remove("token").remove("iv").remove("company").remove("companyName")
            .remove("user").remove("role").remove("stockName").apply();
    }

    private SecretKey key() throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // The key is generated once, on first use, and reused afterwards, so tokens saved earlier
        // remain decryptable.
        if (!keystore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keystore.getKey(ALIAS, null);
    }

    void saveToken(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The cipher chooses a fresh IV on init; it is stored next to the ciphertext because
        // decryption needs it.
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
            .putString("token", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    String token() {
        if (get("token").isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; an altered ciphertext or IV, or a lost key, makes
            // doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(get("iv"), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(get("token"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception error) {
            clearToken();
            return null;
        }
    }
}
