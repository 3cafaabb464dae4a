/*
 * Provides an insertion-ordered, string-keyed map with a chainable set method and typed getters.
 * Every typed getter goes through getStr, so it converts the stored value's toString text on each
 * call rather than casting the stored object.
 */
package cn.dralevia.core.data;

import cn.dralevia.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row extends LinkedHashMap<String, Object> {

    /**
     * Copies the entries shallowly into a new Row, so values such as nested maps stay shared with
     * the source.
     */
    public static Row of(Map<String,Object> source) {
        Row target = Row.create();
        target.putAll(source);
        return target;
    }

    public static Row create() {
        return new Row();
    }

    /**
     * Stores the value under the key "name".
     */
    public static Row build(String value) {
        return build("name", value);
    }

    public static Row build(String name, String value) {
        Row row = create();
        row.set(name, value);
        return row;
    }

    public Row set(String attr, Object value) {
        put(attr, value);
        return this;
    }

    public Object getObj(String key) {
        // Returns the text form, not the original object. A stored 5 comes back as "5", while the
        // text "true" or "false" becomes a Boolean.
        Object value = this.getStr(key);
        if ("true".equals(value) || "false".equals(value)) {
            value = Boolean.parseBoolean(value.toString());
        }
        return value;
    }

    public String getStr(String attr) {
        Object value = get(attr);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    public Integer getInt(String attr) {
        String value = getStr(attr);
        if (value == null) {
            return null;
        }
        // Throws NumberFormatException on non-integer text. For example, a stored 3.5 becomes
        // "3.5", which fails to parse.
        return Integer.parseInt(value);
    }

    public Long getLong(String attr) {
        String value = getStr(attr);
        if (value == null) {
            return null;
        }
        return Long.parseLong(value);
    }

    public Boolean getBool(String attr) {
        String value = getStr(attr);
        if (value == null) {
            return null;
        }
        // Yields true only for the text "true", ignoring case. Any other text gives false.
        return Boolean.parseBoolean(value);
    }

    public Row getRow(String attr) {
        // Wraps a nested map in a new Row copy, so adding keys to the result does not change the
        // stored map. Any non-map value gives null.
        if (get(attr) instanceof Map) {
            return Row.of((Map<String, Object>) get(attr));
        }
        return null;
    }

    public Long getId(){
        if (containsKey("id")){
            return getLong("id");
        }
        return null;
    }

    public boolean notBlank(String key) {
        return containsKey(key) && StrUtil.notBlank(getStr(key));
    }

    public boolean isBlank(String attr) {
        return StrUtil.isBlank(getStr(attr));
    }

    public boolean isNew(){
        // A new row is one whose id key is missing or holds null.
        return !containsKey("id") || getId() == null;
    }

}
