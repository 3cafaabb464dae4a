/*
 * Each call builds a new Cipher and reads the key again, so a changed setting takes effect at
 * once. decrypt accepts only the layout that encrypt produces.
 */
package cn.dralevia.core.util;

import cn.dralevia.core.app.AppSettings;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts the values of mask="true" columns: AES-GCM with a random 12-byte IV put before the
 * cipher text, all in Base64. The key is the hex setting application.aes.key (16, 24 or 32 bytes).
 */
public class AesUtil {

    private static final String KEY = "application.aes.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    @SneakyThrows
    public static String encrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on every call matters, because GCM loses its protection if an IV is reused
        // under the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        // The result already ends with the 16-byte authentication tag (TAG_BITS / 8).
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(Bytes.concat(iv, data));
    }

    @SneakyThrows
    public static String decrypt(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are the IV, and the rest is cipher text plus tag. Altered data fails
        // the tag check and throws through SneakyThrows.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length)), StandardCharsets.UTF_8);
    }

    @SneakyThrows
    private static SecretKeySpec key() {
        // The key length sets the AES variant: 64 hex characters give 32 bytes, which is AES-256.
        return new SecretKeySpec(Hex.decodeHex(AppSettings.get().get(KEY)), "AES");
    }
}
