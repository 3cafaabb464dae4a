package cn.dralevia.core;

import cn.dralevia.core.web.SsoController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the whole program on a random port against its own database, made afresh once per test run, and calls it
 * over HTTP as a browser does (cookies kept per client).
 */
@SpringBootTest(classes = AppEntry.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestBase {

    public static final String DB = System.getProperty("test.db", "dralevia_test");

    public static final String DB_URL = "jdbc:mariadb://localhost:3306/" + DB;

    /** The super user's first password, given by the setting data.super.user.password. */
    public static final String ADMIN_PASSWORD = "t18-admin-pw";

    static {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "dralevia", "dralevia");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
        } catch (Exception e) {
            throw new IllegalStateException("the test database cannot be made: run bash .ci/db-setup", e);
        }
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> DB_URL);
        registry.add("server.forward-headers-strategy", () -> "native");
        registry.add("data.super.user.password", () -> ADMIN_PASSWORD);
        registry.add("file.upload.dir", () -> System.getProperty("java.io.tmpdir") + "/" + DB + "-upload");
    }

    private static final java.util.concurrent.atomic.AtomicInteger CODES = new java.util.concurrent.atomic.AtomicInteger();

    @LocalServerPort
    protected int port;

    @Resource
    protected ObjectMapper mapper;

    @Resource
    protected JdbcTemplate jdbc;

    @Resource
    protected SsoController ssoController;

    /** A browser: its own cookies. */
    public class Client {

        public final CookieManager cookies = new CookieManager();

        public final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

        public HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** When set, the client's address as the app sees it (X-Forwarded-For from a trusted local proxy). */
        public String ip;

        public HttpRequest.Builder request(String path) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
            return ip == null ? builder : builder.header("X-Forwarded-For", ip);
        }

        public JsonNode get(String path) throws Exception {
            return mapper.readTree(send(request(path).GET()).body());
        }

        public JsonNode post(String path, Object body) throws Exception {
            return send("POST", path, body);
        }

        public JsonNode send(String method, String path, Object body) throws Exception {
            String json = body instanceof String s ? s : mapper.writeValueAsString(body);
            return mapper.readTree(send(request(path).header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(json))).body());
        }

        public String cookie(String name) {
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                    .map(HttpCookie::getValue).findFirst().orElse(null);
        }

        /**
         * Sets the captcha cookie for the given code and keeps the code as issued, as /api/sso/kaptcha would, through
         * SsoController's own hash.
         */
        public void captcha(String code) throws Exception {
            Method hash = SsoController.class.getDeclaredMethod("hashText", String.class);
            hash.setAccessible(true);
            HttpCookie cookie = new HttpCookie("KCODE", (String) hash.invoke(ssoController, code));
            captchaCodes().put(cookie.getValue(), code);
            cookie.setPath("/");
            cookie.setVersion(0);
            cookies.getCookieStore().add(URI.create("http://localhost:" + port + "/"), cookie);
        }

        public JsonNode login(String username, String password) throws Exception {
            String code = "c" + CODES.incrementAndGet();
            captcha(code);
            return post("/api/sso/login", Map.of("username", username, "password", password, "code", code));
        }
    }

    /** The captcha codes that SsoController has issued and not yet taken. */
    @SuppressWarnings("unchecked")
    protected com.github.benmanes.caffeine.cache.Cache<String, String> captchaCodes() throws Exception {
        java.lang.reflect.Field cache = SsoController.class.getDeclaredField("codeCache");
        cache.setAccessible(true);
        return (com.github.benmanes.caffeine.cache.Cache<String, String>) cache.get(org.springframework.test.util.AopTestUtils.getTargetObject(ssoController));
    }

    /** Forgets failed sign-ins and IP locks, so one test's failures do not lock the next one out. */
    protected void unlock() throws Exception {
        java.lang.reflect.Field cache = SsoController.class.getDeclaredField("blockCache");
        cache.setAccessible(true);
        ((com.github.benmanes.caffeine.cache.Cache<?, ?>) cache.get(org.springframework.test.util.AopTestUtils.getTargetObject(ssoController))).invalidateAll();
        jdbc.update("DELETE FROM auth_user_lock");
    }

    /** Sets a meta_config setting and reloads the settings; returns the old value, to restore it the same way. */
    protected String setting(String key, String value) {
        String old = jdbc.queryForObject("SELECT `value` FROM meta_config WHERE `key` = ?", String.class, key);
        jdbc.update("UPDATE meta_config SET `value` = ? WHERE `key` = ?", value, key);
        cn.dralevia.core.util.SpringUtil.getBean(cn.dralevia.core.service.MetaConfigService.class).initConfig();
        return old;
    }

    /** A client signed in as the super user. */
    protected Client admin() throws Exception {
        Client client = new Client();
        JsonNode answer = client.login("admin", ADMIN_PASSWORD);
        if (answer.path("code").asInt() != 200 || client.cookie("token") == null) {
            throw new IllegalStateException("admin cannot sign in: " + answer);
        }
        return client;
    }
}
