/*
 * SharedPreferences wrapper in which names and values are both stored encrypted under one AES key.
 * That key is kept as Base64 in the separate secure_prefs_key file and is created on first use.
 * getString encrypts the requested name to find the entry and then decrypts its value, while
 * writes go through an Editor that must be applied to persist. Every stored value is Base64 of a
 * 16-byte IV followed by CBC ciphertext, and crypt builds that layout when encrypting and reads it
 * when decrypting.
 */
package recursive.atlantusnetwork.secure;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keys and values encrypted with AES: keys under a fixed IV, so that they are found again,
// values under a random IV kept before the ciphertext
public final class EncryptedStore {
    public final SharedPreferences backing;
    private final SecretKeySpec secretKey;
    private static final SecureRandom random = new SecureRandom();

    public EncryptedStore(Context context) {
        this.backing = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
        SharedPreferences keyPrefs = context.getSharedPreferences("secure_prefs_key", Context.MODE_PRIVATE);
        String encoded = keyPrefs.getString("key", null);
        // Only the first construction makes a 16-byte key; commit writes it before the constructor
        // returns, and every later store reads back the same key.
        if (encoded == null) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            encoded = Base64.getEncoder().encodeToString(key);
            keyPrefs.edit().putString("key", encoded).commit();
        }
        this.secretKey = new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
    }

    public final String encryptKey(String key) {
        // The encrypted name, IV prefix included, becomes the preference key, so each name such as
        // "sshPass" maps to one fixed Base64 string for a given AES key, and raw names never
        // appear in the file.
        return crypt(Cipher.ENCRYPT_MODE, new byte[16], key.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptValue(EncryptedStore store, String value) {
        byte[] iv = new byte[16];
        // A fresh IV on every write means that the same value stored twice gives two different
        // strings.
        random.nextBytes(iv);
        return store.crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8));
    }

    public final String getString(String key, String defaultValue) {
        // A null result means this name was never written under the current key, and the caller's
        // default is returned without decrypting anything.
        String stored = this.backing.getString(encryptKey(key), null);
        if (stored == null) {
            return defaultValue;
        }
        byte[] data = Base64.getDecoder().decode(stored);
        // The first 16 bytes are the IV and the rest is ciphertext; for example a 5-byte value
        // pads to one 16-byte block, so the decoded data is 32 bytes and the ciphertext part is
        // bytes 16 to 31.
        return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length));
    }

    // Encrypting gives Base64 of IV and ciphertext; decrypting gives the text
    private String crypt(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, this.secretKey, new IvParameterSpec(iv));
            byte[] output = cipher.doFinal(input);
            if (mode == Cipher.DECRYPT_MODE) {
                return new String(output, StandardCharsets.UTF_8);
            }
            // copyOf returns the IV padded with zeros to 16 plus the ciphertext length, and
            // arraycopy then fills that tail with the ciphertext.
            byte[] joined = Arrays.copyOf(iv, 16 + output.length);
            System.arraycopy(output, 0, joined, 16, output.length);
            return Base64.getEncoder().encodeToString(joined);
        } catch (Exception ex) {
            // Any cipher failure, such as bad padding on decrypt, surfaces as an unchecked
            // IllegalStateException to getString or the editor.
            throw new IllegalStateException(ex);
        }
    }

    public final Editor edit() {
        return new Editor();
    }

    public final class Editor {
        /**
         * Each Editor wraps its own SharedPreferences editor, created when edit is called.
         */
        private final SharedPreferences.Editor editor = EncryptedStore.this.backing.edit();

        public final Editor putString(String key, String value) {
            // The value is read with getBytes, so it must not be null.
            this.editor.putString(encryptKey(key), encryptValue(EncryptedStore.this, value));
            return this;
        }

        public final Editor putInt(String key, int value) {
            // Numbers and booleans are stored as text and can only be read back with getString;
            // for example 7 is stored as "7" and true as "true".
            return putString(key, Integer.toString(value));
        }

        public final Editor putBoolean(String key, boolean value) {
            return putString(key, Boolean.toString(value));
        }

        /**
         * Nothing reaches the backing file until apply, which writes asynchronously.
         */
        public final void apply() {
            this.editor.apply();
        }
    }
}
