/*
 * Handles password login and the captcha it requires under /api/sso. kaptcha issues a GIF and an
 * HttpOnly cookie holding an HMAC of the lower-cased answer, and remembers that HMAC in codeCache
 * for one minute. login checks the IP lock, then the captcha against the cookie, then username and
 * password, and on success sets a token cookie. A failed captcha, an unknown user and a wrong
 * password each add to a per-IP counter in blockCache, which checkBlockCache turns into a stored
 * auth_user_lock row once the configured limit is reached.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.exception.ResultException;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.PasswordUtil;
import cn.dralevia.core.util.StrUtil;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.wf.captcha.GifCaptcha;
import com.wf.captcha.base.Captcha;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/sso")
public class SsoController {

    private static final String KAPTCHA_COOKIE_KEY = "KCODE";

    /**
     * Drawn once per class load and held only in memory, so captcha cookies issued before a
     * restart never match again.
     */
    private static final byte[] KAPTCHA_HMAC_KEY = newHmacKey();

    /**
     * Maps an issued captcha hash to its text; the one-minute expireAfterWrite bounds how long a
     * captcha stays usable, and removal on success makes each one single-use.
     */
    Cache<String, String> codeCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(100)
            .build();

    /**
     * Counts failed logins per IP; each put rewrites the entry, so the ten-minute expiry restarts
     * from the latest failure, and at most 100 IPs are tracked.
     */
    Cache<String, Integer> blockCache = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(100)
            .build();

    @PostMapping("login")
    public Response login(@RequestBody Row body) {

        String ip = HttpUtil.getRemoteIpAddress();
        // The lock check comes before any input checks, so a locked IP is refused even with blank
        // fields.
        RuntimeException runtimeException = checkUserLock(ip);
        if (runtimeException != null) {
            return Response.failure(runtimeException.getMessage());
        }

        // 校验用户名和密码
        String username = body.getStr("username");
        String password = body.getStr("password");
        String code = body.getStr("code");

        if (StrUtil.isBlank(username)) {
            throw new ResultException("请输入用户名");
        }
        if (StrUtil.isBlank(password)) {
            throw new ResultException("请输入密码");
        }
        if (StrUtil.isBlank(code)) {
            throw new ResultException("请输入验证码");
        }

        // The captcha is checked before the user lookup, so a wrong captcha costs no user query
        // but still counts toward the IP limit.
        runtimeException = verificationCode(code);
        if (runtimeException != null) {
            updateBlockCache(ip);
            return Response.failure(runtimeException.getMessage());
        }

        Row user = Query.of("auth_user").filter("code = ?", username).fetchOne();
        if (user == null) {
            Query.of("auth_user_login").insert(Row.create().set("code", username)
                    .set("ip", ip)
                    .set("remarks", "用户账号不存在").set("type", "login_fail"));
            log.info("用户信息找不到 '{}'", username);
            // 记录锁定尝试
            updateBlockCache(ip);
            return Response.failure("用户名或密码错误");
        }

        String salt = user.getStr("password_salt");
        if (StrUtil.isBlank(salt)) {
            return Response.failure("用户名或密码错误");
        }
        if (!PasswordUtil.hashPassword(password, salt).equals(user.getStr("password"))) {
            log.info("用户密码加密后不正确");
            Query.of("auth_user_login").insert(Row.create().set("code", username)
                    .set("ip", HttpUtil.getRemoteIpAddress())
                    .set("remarks", "用户密码不正确").set("type", "login_fail"));
            updateBlockCache(ip);
            return Response.failure("用户名或密码错误");
        }
        // The blocked flag is only checked after a correct password; it does not count toward the
        // IP limit, and the caller gets the same message as for a wrong password.
        if (user.getBool("blocked")) {
            log.info("用户被blocked");
            Query.of("auth_user_login").insert(Row.create().set("code", username)
                    .set("ip", HttpUtil.getRemoteIpAddress())
                    .set("remarks", "账号被锁定").set("type", "login_fail"));
            return Response.failure("用户名或密码错误");
        }

        //登录成功
        String token = user.getStr("login_token");
        // Outside production an existing login_token is reused, so repeated logins get the same
        // token; in production, or when none is stored, a new one is hashed from a random UUID
        // with the user's salt.
        if (AppSettings.get().isProd() || StrUtil.isBlank(token)) {
            token = PasswordUtil.hashPassword(UUID.randomUUID().toString(), user.getStr("password_salt"));
        }

        Query.of("auth_user_login").insert(Row.create()
                .set("code", username)
                .set("ip", HttpUtil.getRemoteIpAddress())
                .set("type", "login_success"));

        // The previous this_login_at moves into last_login_at before this_login_at is set to now.
        user.set("last_login_at", user.get("this_login_at"))
                .set("this_login_at", new Date())
                .set("login_token", token);

        Query.of("auth_user").filter("code = ?", "admin").updateById(user);

        // The cookie lifetime is in seconds: with the default of 30 minutes it is 1800.
        Integer minutes = MetaConfigService.getInt("login.active.timeout.minutes", 30);
        HttpUtil.addCookie("token", token, minutes * 60, false);
        return new Response();
    }

    /**
     * A missing entry starts at 0, so the first failure stores 1.
     */
    private void updateBlockCache(String ip) {
        Integer block = blockCache.getIfPresent(ip);
        if (block == null) {
            block = 0;
        }
        blockCache.put(ip, block + 1);
    }

    /**
     * 校验用户是否被锁定。返回异常信息。
     */
    private RuntimeException checkUserLock(String ip) {
        Row row = Query.of("auth_user_lock").filter("ip = ? and lock_end_at >= ?", ip, LocalDateTime.now())
                .fetchOne();
        if (row == null) {
            return checkBlockCache(ip);
        }
        // While a lock row whose lock_end_at is at or after now exists, its stored times and
        // minutes fill the message, not the current settings.
        return new ResultException(String.format("您已连续登录失败%s次，已锁定IP，请%s分钟后重试",
                row.getInt("times"), row.getInt("minutes")));
    }

    /**
     * 校验用户是否被锁定。返回异常信息。
     */
    private RuntimeException checkBlockCache(String ip) {

        Integer block = blockCache.getIfPresent(ip);
        int times = MetaConfigService.getInt("login.fail.max.times", 0);
        int minutes = MetaConfigService.getInt("login.fail.lock.minutes", 0);

        // Either setting at 0, their default, turns locking off. Example: with max times 5 and 15
        // minutes, the attempt after the fifth counted failure writes a lock row ending 15 minutes
        // later, and checkUserLock then answers from that row until it ends.
        if (times > 0 && minutes > 0 && block != null && block >= times) {

            Row row = Row.create();
            row.set("ip", ip).set("times", times).set("minutes", minutes);

            LocalDateTime now = LocalDateTime.now();

            row.set("lock_start_at", now)
                    .set("lock_end_at", now.plusMinutes(minutes));

            Query.of("auth_user_lock").insert(row);
            return new ResultException(String.format("您已连续登录失败%s次，已锁定IP，请%s分钟后重试", times, minutes));
        }
        return null;
    }

    private RuntimeException verificationCode(String code) {

        // 处理验证码
        code = code.trim().toLowerCase();

        Cookie cookie = HttpUtil.getCookie(KAPTCHA_COOKIE_KEY);
        if (cookie == null) {
            return new ResultException("验证码已过期");
        }

        String hashCodeInCookie = cookie.getValue();
        // A match only proves the answer fits this cookie; removing the hash from codeCache then
        // proves it was issued within the last minute and not used yet.
        if (hashCodeInCookie.equals(hashText(code))) {
            if (codeCache.asMap().remove(hashCodeInCookie) == null) {
                return new ResultException("验证码已过期");
            }
            return null;
        }

        return new ResultException("验证码不正确");
    }

    @GetMapping("kaptcha")
    public ResponseEntity<Object> kaptcha(HttpServletResponse response) {

        // A 130 by 48 GIF with four upper-case characters.
        GifCaptcha captcha = new GifCaptcha(130, 48, 4);

        captcha.setCharType(Captcha.TYPE_ONLY_UPPER);
        String text = captcha.text().toLowerCase();

        // The cookie carries only the HMAC, not the answer text.
        Cookie cookie = new Cookie(KAPTCHA_COOKIE_KEY, hashText(text));
        codeCache.put(cookie.getValue(), text);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        response.addCookie(cookie);

        // 写回输出流
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            captcha.out(os);
            byte[] captchaBytes = os.toByteArray();

            // 构建正确的响应
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.IMAGE_GIF);
            headers.setContentLength(captchaBytes.length);
            headers.setPragma("No-Cache");
            headers.setCacheControl("no-cache");
            headers.setExpires(0L);

            return new ResponseEntity<>(captchaBytes, headers, HttpStatus.OK);
        } catch (IOException e) {
            // On a write error the cookie has already been added and the cache entry written, but
            // the body is plain text with status 500.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error generating captcha");
        }
    }

    private String hashText(String text) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, KAPTCHA_HMAC_KEY).hmacHex(text);
    }

    private static byte[] newHmacKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
