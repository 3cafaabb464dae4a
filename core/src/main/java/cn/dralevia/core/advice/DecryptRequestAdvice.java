/*
 * Unwraps encrypted request bodies before Spring's message converters read them. When the
 * application.data.encrypt setting is on, supports accepts every body. beforeBodyRead then parses
 * the body as EncryptData, decrypts its data field with SmUtil, and gives the converter a new
 * message whose body is the UTF-8 plaintext. The headers of the original message are kept.
 */
package cn.dralevia.core.advice;

import cn.dralevia.core.data.EncryptData;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.SmUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * 开启 application.data.encrypt 时，请求体是 {"data": "密文"}，解密后的 JSON 才是真正的请求体。
 */
@ControllerAdvice
public class DecryptRequestAdvice extends RequestBodyAdviceAdapter {

    @Resource
    private ObjectMapper objectMapper;

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // The setting is checked on each body read; when it is absent, bodies pass through
        // unchanged.
        return MetaConfigService.getBool("application.data.encrypt", false);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        EncryptData body = objectMapper.readValue(inputMessage.getBody(), EncryptData.class);
        // The whole plaintext is held in memory, and any parse or decryption error propagates, so
        // the controller is not called.
        byte[] decrypted = SmUtil.decrypt(body.getData()).getBytes(StandardCharsets.UTF_8);
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                // A fresh stream is returned on each call, so the decrypted body can be read more
                // than once.
                return new ByteArrayInputStream(decrypted);
            }

            @Override
            public HttpHeaders getHeaders() {
                // Keeping the original headers means Content-Type still selects the JSON converter
                // for the decrypted text.
                return inputMessage.getHeaders();
            }
        };
    }
}
