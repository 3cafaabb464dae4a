package cn.dralevia.core.db.type;

import lombok.Getter;

/**
 * A dotted path split at its first dot: "a.b" gives field "a" and attribute "b", "a.b.c" gives
 * field "a" and attribute "b.c".
 */
@Getter
public class JsonFunction {

    private final String field;
    private final String attribute;

    private JsonFunction(String field, String attribute) {
        this.field = field;
        this.attribute = attribute;
    }

    public static JsonFunction fromPath(String path) {
        int dot = path.indexOf('.');
        return new JsonFunction(path.substring(0, dot), path.substring(dot + 1));
    }
}
