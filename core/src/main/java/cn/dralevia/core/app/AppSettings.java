package cn.dralevia.core.app;

import cn.dralevia.core.util.SpringUtil;

import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.List;

/**
 * The application's own settings, read from the Spring Environment, so command line, environment
 * and test properties override application.properties.
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings get() {
        return INSTANCE;
    }

    public String get(String key) {
        return SpringUtil.getEnvironment().getProperty(key);
    }

    public String get(String key, String defaultValue) {
        return SpringUtil.getEnvironment().getProperty(key, defaultValue);
    }

    /**
     * The value split on commas, each item trimmed, blank items left out; a missing key gives an
     * empty list.
     */
    public List<String> getList(String key) {
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(get(key, ""));
    }

    /**
     * 是否生产环境：application.mode 为 prod，或激活了 prod profile
     */
    public boolean isProd() {
        return "prod".equalsIgnoreCase(get("application.mode", "dev"))
                || Arrays.asList(SpringUtil.getEnvironment().getActiveProfiles()).contains("prod");
    }
}
