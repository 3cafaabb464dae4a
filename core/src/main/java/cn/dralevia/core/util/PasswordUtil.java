package cn.dralevia.core.util;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class PasswordUtil {

    public static final String PASSWORD_ERROR_MESSAGE = "密码长度为8-20位，且必须包含字母、数字和特殊字符";

    /**
     * 8 to 20 characters with at least one letter, one digit and one other (special) character.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[^A-Za-z\\d]).{8,20}$");

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 16 random bytes as 32 hex characters.
     */
    public static String generateSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Hex.encodeHexString(salt);
    }

    /**
     * SHA-256 of salt followed by password, as 64 hex characters.
     */
    public static String hashPassword(String password, String salt) {
        return DigestUtils.sha256Hex(salt + password);
    }

    public static boolean matchPasswordPattern(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }
}
