package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for stored values: the text becomes Base64 of a random 12-byte IV and the sealed bytes.
 * The AES key is the SHA-256 of the key text. Bad input or a wrong key throws.
 */
public final class ValueCipher {

    private static final int IV_LENGTH = 12;

    public static String defaultKey() {
        return "stored.config.value.key";
    }

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        var iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        var sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        var out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws GeneralSecurityException {
        var data = Base64.decode(text, Base64.NO_WRAP);
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("The encrypted value is too short");
        }
        var plain = cipher(Cipher.DECRYPT_MODE, key, data).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** A cipher in the mode, keyed from the key text, with the IV from the first 12 bytes of ivSource. */
    private static Cipher cipher(int mode, String key, byte[] ivSource) throws GeneralSecurityException {
        var keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, ivSource, 0, IV_LENGTH));
        return cipher;
    }
}
