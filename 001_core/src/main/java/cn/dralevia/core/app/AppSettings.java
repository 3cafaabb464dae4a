package cn.dralevia.core.app;

import cn.dralevia.core.util.SpringUtil;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * The application's own settings. Inside a running application they are read from the Spring
 * Environment, so command line, environment and test properties override application.properties.
 * Before the context exists, application.properties is read from the classpath (placeholders such
 * as ${DB_NAME:dralevia} still resolve against system properties and environment variables).
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private Environment fallback;

    private AppSettings() {
    }

    public static AppSettings get() {
        return INSTANCE;
    }

    public String get(String key) {
        return getEnvironment().getProperty(key);
    }

    public String get(String key, String defaultValue) {
        return getEnvironment().getProperty(key, defaultValue);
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
                || Arrays.asList(getEnvironment().getActiveProfiles()).contains("prod");
    }

    private Environment getEnvironment() {
        Environment env = SpringUtil.getEnvironment();
        return env != null ? env : getFallback();
    }

    private synchronized Environment getFallback() {
        if (fallback == null) {
            StandardEnvironment env = new StandardEnvironment();
            try {
                env.getPropertySources().addLast(new ResourcePropertySource(new ClassPathResource("application.properties")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            fallback = env;
        }
        return fallback;
    }
}
