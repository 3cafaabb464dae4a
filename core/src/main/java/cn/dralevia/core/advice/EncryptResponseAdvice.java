/*
 * Encrypts the data payload of Response bodies when the application.data.encrypt setting is on.
 * Spring calls supports first; beforeBodyWrite then serializes the payload to JSON, encrypts that
 * text with SmUtil and puts the resulting string back as the payload, leaving the rest of the
 * Response unchanged.
 */
package cn.dralevia.core.advice;

import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.SmUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class EncryptResponseAdvice implements ResponseBodyAdvice<Response> {


    /**
     * The injected ObjectMapper bean, so the encrypted JSON follows that bean's serialization
     * settings.
     */
    @Resource
    private ObjectMapper objectMapper;


    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // The flag is read on each call with a default of false, and only methods declared to
        // return Response or a subtype qualify.
        return MetaConfigService.getBool("application.data.encrypt", false) && Response.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public Response beforeBodyWrite(Response body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        // A null body or null data is written unchanged, so empty results are never encrypted.
        if(body != null && body.getData() != null) {
            try {
                String encrypt = SmUtil.encrypt(objectMapper.writeValueAsString(body.getData()));
                body.setData(encrypt);
                return body;
            } catch (JsonProcessingException e) {
                // A serialization failure becomes an unchecked exception, so the request fails
                // rather than sending the payload unencrypted.
                throw new RuntimeException(e);
            }
        }
        return body;
    }
}
