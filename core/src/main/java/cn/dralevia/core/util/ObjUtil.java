package cn.dralevia.core.util;

import org.springframework.util.ObjectUtils;

public class ObjUtil {

    /**
     * Null, an empty text, collection, map or array, or an empty Optional. Whitespace text is not
     * empty.
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean notEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
