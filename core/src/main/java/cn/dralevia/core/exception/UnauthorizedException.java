package cn.dralevia.core.exception;

/**
 * The Class UnauthorizedException. Without a cause, GlobalExceptionHandler asks the client to log
 * in; with an AuthSecurityException cause, it answers with that cause's message.
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException() {
    }

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

}
