/*
 * Null-tolerant string tests and case conversions.
 */
package cn.dralevia.core.util;

import com.google.common.base.CaseFormat;

import java.util.Objects;

public class StrUtil {

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String str) {
        // String.isBlank treats any Character.isWhitespace code point as blank, so tabs and
        // newlines count too.
        return str == null || str.isBlank();
    }

    public static boolean notBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null or of length 0; whitespace counts as content.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * 下划线转驼峰，例如 auth_user_roles 转为 authUserRoles
     */
    public static String toCamelCase(String str) {
        // Null and "" come back unchanged instead of failing.
        if (isEmpty(str)) {
            return str;
        }
        // The input is expected in lower_underscore form; "auth_user_roles" becomes
        // "authUserRoles".
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, str);
    }

    /**
     * 首字母大写
     */
    public static String upperFirst(String str) {
        if (isEmpty(str)) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
}
