/*
 * Unchecked error whose message is returned to the client as the failure data.
 */
package cn.dralevia.core.exception;

/**
 * The Class ResultException.
 */
public class ResultException extends RuntimeException {

    public ResultException(String message) {
        super(message);
    }

}
