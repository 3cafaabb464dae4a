package cn.dralevia.core.util;

import cn.dralevia.core.app.AppSettings;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4 (ECB, PKCS#7 padding) for the encrypted request and response bodies; cipher text in hex, as
 * the usual browser SM4 libraries give and take it. The key is the hex setting
 * application.sm4.key (16 bytes, 32 hex characters).
 */
public class SmUtil {

    private static final String KEY = "application.sm4.key";
    private static final String TRANSFORMATION = "SM4/ECB/PKCS5Padding";
    private static final Provider PROVIDER = new BouncyCastleProvider();

    @SneakyThrows
    public static String encrypt(String text) {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @SneakyThrows
    public static String decrypt(String hex) {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, key());
        return new String(cipher.doFinal(Hex.decodeHex(hex)), StandardCharsets.UTF_8);
    }

    @SneakyThrows
    private static SecretKeySpec key() {
        return new SecretKeySpec(Hex.decodeHex(AppSettings.get().get(KEY)), "SM4");
    }
}
