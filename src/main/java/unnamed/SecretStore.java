package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The service keys, one preference each in the file "secrets", sealed with an AES key that stays
 * in the Android Keystore. A value whose Keystore key is gone (reset, restored on another phone)
 * is still stored but can no longer be opened: hasKey is then true while readSecret gives null.
 */
public final class SecretStore {
    public static final String KEY_ALIAS = "pinky_secrets";
    public final SharedPreferences prefs;

    public SecretStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("secrets", Context.MODE_PRIVATE);
    }

    /** The preference that holds the key for keyName. */
    public static String keyFor(String keyName) {
        return "key_" + keyName;
    }

    public boolean hasKey(String keyName) {
        return prefs.contains(keyFor(keyName));
    }

    /** Seals and stores the key; throws when the Keystore or the file cannot take it. */
    public void put(String keyName, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(true));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(sealed, Base64.NO_WRAP);
        if (!prefs.edit().putString(keyFor(keyName), stored).commit()) {
            throw new IOException("the key could not be written");
        }
    }

    /** The key for keyName, or null when none is stored or the stored one cannot be opened. */
    public String readSecret(String keyName) {
        String stored = prefs.getString(keyFor(keyName), null);
        if (stored == null) {
            return null;
        }
        try {
            int colon = stored.indexOf(':');
            SecretKey key = secretKey(false);
            if (colon < 0 || key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Base64.decode(stored.substring(0, colon), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Only the class name is logged, never anything of the key.
            Log.w("PinkySecrets", "a stored key cannot be read: " + e.getClass().getName());
            return null;
        }
    }

    /** The Keystore's AES key, made on first use when create is set; null when missing. */
    public static SecretKey secretKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey(KEY_ALIAS, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        if (!create) {
            return null;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
