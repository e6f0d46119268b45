/*
 * Encrypts a file with an AES-256 key that key() looks up by a fixed alias and creates in the
 * device key store on first use, so every later call, in this or a later run, uses the same key.
 * encrypt lets the cipher choose the IV and writes it before the ciphertext, and decrypt reads
 * those 12 bytes back to rebuild the cipher. Both stream through pump, whose count, plus the IV
 * for encryption, is the returned size.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts files with AES/GCM under a key held in the device's key store; the
 * encrypted file starts with the 12-byte IV.
 */
final class TresorCrypto {
    private static final String ALIAS = "tresor";
    private static final String STORE = "AndroidKeyStore";
    private static final int IV_LENGTH = 12;

    private TresorCrypto() {
    }

    /** Returns the number of bytes written to the target, IV included. */
    static long encrypt(File quelle, File ziel) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh random one, which getIV can read only after
        // this init.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        try (InputStream in = new FileInputStream(quelle); OutputStream out = new FileOutputStream(ziel)) {
            byte[] iv = cipher.getIV();
            out.write(iv);
            // For the 5-byte file "video" this gives 12 + 5 + 16 (the GCM tag) = 33, the length of
            // the target.
            return iv.length + pump(cipher, in, out);
        }
    }

    /** Returns the number of plain bytes written; a changed file fails the GCM tag check. */
    static long decrypt(File quelle, File ziel) throws Exception {
        try (InputStream in = new FileInputStream(quelle); OutputStream out = new FileOutputStream(ziel)) {
            byte[] iv = in.readNBytes(IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, the 16 bytes that encryption appended.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return pump(cipher, in, out);
        }
    }

    private static long pump(Cipher cipher, InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        long written = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            byte[] teil = cipher.update(buffer, 0, n);
            // update gives null when it has no output yet, so only real output is written and
            // counted.
            if (teil != null) {
                out.write(teil);
                written += teil.length;
            }
        }
        // doFinal flushes what is left; on encryption it appends the tag, and on decryption it
        // checks the tag and throws if the data changed.
        byte[] rest = cipher.doFinal();
        out.write(rest);
        return written + rest.length;
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // A KeyStore must be loaded before it is queried, and the device store takes no stream.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        // GCM with no padding matches the cipher transformation, and both purposes let one key
        // encrypt and decrypt.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
