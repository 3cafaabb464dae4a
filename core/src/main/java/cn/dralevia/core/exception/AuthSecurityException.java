package cn.dralevia.core.exception;

import cn.dralevia.core.auth.AuthSecurity.AccessType;

/**
 * The Class AuthSecurityException. Its message is the access type's message, e.g. "您无权读取此资源".
 */
public class AuthSecurityException extends RuntimeException {

    public AuthSecurityException(AccessType type, String model, Long... ids) {
        super(type.getMessage());
    }

}
