/*
 * Masks personal data for display: mask picks a rule by a type string, and most rules pass fixed
 * prefix, suffix and minimum-length values to genericMask, which keeps both ends and replaces the
 * middle with a mask character. email, fixedPhone and companyName add their own splitting first,
 * and an unknown type yields an empty string.
 */
package cn.dralevia.core.util;

public class SensitiveUtil {

    public static String mask(String val, String type) {
        // Type keys are matched exactly; an unknown key returns "" rather than the unmasked value,
        // and "address" always keeps one leading character.
        return switch (type) {
            case "address" -> address(val, 1);
            case "id_card" -> idCard(val);
            case "email" -> email(val);
            case "name" -> chineseName(val);
            case "mobile" -> mobile(val);
            case "phone" -> fixedPhone(val);
            case "car" -> carLicense(val);
            case "bank" -> bankCard(val);
            default -> "";
        };
    }

    /**
     * When masking applies the result keeps the input length. Example: mobile("13812345678") keeps
     * 3 and 4, so 11-7=4 mask characters give "138****5678".
     */
    public static String genericMask(String str, int prefixKeep, int suffixKeep, char maskChar, int minLength) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        // 当字符串长度小于minLength时不脱敏
        if (str.length() < minLength) {
            return str;
        }

        // 当字符串长度小于或等于prefixKeep + suffixKeep时，仅返回前prefixKeep位
        int totalKeep = prefixKeep + suffixKeep;
        // When the length equals prefixKeep+suffixKeep the repeat count is zero, so only the
        // prefix comes back: chineseName("张三") gives "张".
        if (str.length() <= totalKeep) {
            return str.substring(0, prefixKeep) +
                    String.valueOf(maskChar).repeat(str.length() - totalKeep);
        }

        String prefix = str.substring(0, prefixKeep);
        // A suffixKeep of zero skips the substring, so everything after the prefix is masked, as
        // email and address rely on.
        String suffix = suffixKeep > 0 ? str.substring(str.length() - suffixKeep) : "";
        int maskLength = str.length() - prefixKeep - suffixKeep;
        return prefix + String.valueOf(maskChar).repeat(maskLength) + suffix;
    }

    /**
     * 中國姓名脱敏
     * @param name 姓名
     * @return 脱敏后姓名
     */
    public static String chineseName(String name) {
        return genericMask(name, 1, 1, '*', 2);
    }

    /**
     * 手机号脱敏
     * @param mobile 手机号
     * @return 脱敏后手机号
     */

    public static String mobile(String mobile) {
        return genericMask(mobile, 3, 4, '*', 7);
    }

    /**
     * 身份证脱敏
     * @param idCard 身份证
     * @return 脱敏后身份证
     */

    public static String idCard(String idCard) {
        return genericMask(idCard, 1, 1, '*', 2);
    }

    /**
     * 邮箱脱敏
     * @param email 邮箱
     * @return 脱敏后邮箱
     */

    public static String email(String email) {
        if (email == null || !email.contains("@")) {
            return email;
        }
        String[] parts = email.split("@");
        if (parts.length != 2) {
            return email;
        } else {
            String maskedLocal = genericMask(parts[0], 1, 0, '*', 1);
            return maskedLocal + "@" + parts[1];
        }
    }

    /**
     * 地址脱敏
     * @param address 地址
     * @param sensitiveSize 敏感大小
     * @return 脱敏后地址
     */

    public static String address(String address, int sensitiveSize) {
        // address(s, 1) keeps the first character and masks the rest; strings of sensitiveSize
        // characters or fewer come back unchanged.
        return genericMask(address, sensitiveSize, 0, '*', sensitiveSize + 1);
    }

    /**
     * 银行卡脱敏
     * @param cardNumber 银行卡
     * @return 脱敏后银行卡
     */

    public static String bankCard(String cardNumber) {
        // A 16-digit card keeps 6 and 4, leaving six mask characters between them; input under 10
        // characters is returned unchanged.
        return genericMask(cardNumber, 6, 4, '*', 10);
    }

    /**
     * 固定电话脱敏
     * @param phone 电话号码
     * @return 脱敏后号码
     */

    public static String fixedPhone(String phone) {
        if (phone.contains("-")) {
            String[] parts = phone.split("-");
            if (parts.length == 2) {
                // With exactly one hyphen the area code is kept, four fixed stars follow, then the
                // last four characters of the number, or all of it if shorter: "010-12345678"
                // gives "010-****5678". Other input falls through to genericMask.
                return parts[0] + "-****" + parts[1].substring(Math.max(parts[1].length() - 4, 0));
            }
        }
        return genericMask(phone, 4, 4, '*', 8);
    }

    /**
     * 车牌号脱敏
     * @param license 车牌号
     * @return 脱敏后车牌号
     */

    public static String carLicense(String license) {
        return genericMask(license, 2, 1, '*', 4);
    }

    /**
     * 公司名脱敏
     * @param companyName 公司名
     * @return 脱敏后公司名
     */

    public static String companyName(String companyName) {
        // Keeps only the last four characters behind four stars; names of four characters or fewer
        // appear whole after the stars.
        if (companyName.length() <= 4) {
            return "****" + companyName;
        }
        return "****" + companyName.substring(companyName.length() - 4);
    }

}
