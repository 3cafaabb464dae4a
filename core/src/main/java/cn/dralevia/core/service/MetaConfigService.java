/*
 * Holds configuration from the meta_config table in a process-wide cache filled by initConfig, and
 * reads it back as strings, integers, booleans or comma-separated lists. Every read goes through
 * get, which expands date and directory placeholders in the stored value. Reads see nothing until
 * initConfig has run.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.util.DateUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MetaConfigService implements BaseService {

    /**
     * Static, so shared by every instance; it holds at most 1000 keys, and Guava evicts entries
     * beyond that.
     */
    private static final Cache<String, Object> CONFIG = CacheBuilder.newBuilder()
            .maximumSize(1000L)
            .build();

    public static String get(String key, String defaultValue) {
        try {
            Object value = CONFIG.getIfPresent(key);
            assert value != null;
            return format(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Integer getInt(String key, Integer defaultValue) {
        String value = get(key, null);
        if (StrUtil.isBlank(value)) {
            return defaultValue;
        }
        // A non-numeric value makes parseInt throw NumberFormatException, which is not caught
        // here.
        return Integer.parseInt(value);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        String value = get(key, null);
        if (StrUtil.isBlank(value)) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public static List<String> getList(String key) {
        // For example " a, b ,,c " becomes [a, b, c]: the split drops whitespace around commas and
        // the filter drops empty pieces.
        return Arrays.stream(get(key, "").trim().split("\\s*,\\s*"))
                .filter(StrUtil::notBlank)
                .collect(Collectors.toList());
    }

    public static <T> List<T> getList(String key, Function<String, T> mapper) {
        return getList(key).stream()
                .map(mapper)
                .collect(Collectors.toList());
    }

    public static String format(String value) {
        if (value == null) {
            return null;
        }
        Date now = new Date();
        return value
                .replace("{year}", "" + DateUtil.yearOf(now))
                .replace("{month}", DateUtil.monthOfYear2(now))
                .replace("{day}", DateUtil.dayOfMonth2(now))
                .replace("{java.io.tmpdir}", System.getProperty("java.io.tmpdir"))
                .replace("{user.home}", System.getProperty("user.home"))
                .replace("{user.dir}", System.getProperty("user.dir"));
    }

    public void initConfig() {
        List<Row> configList = findList();
        // A key repeated across rows keeps the value of the last row put.
        configList.forEach(config -> CONFIG.put(config.getStr("key"), config.get("value")));
    }

    @Override
    public String getTableName() {
        return "meta_config";
    }
}
