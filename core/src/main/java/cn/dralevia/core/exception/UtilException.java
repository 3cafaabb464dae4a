/*
 * Unchecked error that either wraps a cause or carries a plain message.
 */
package cn.dralevia.core.exception;

/**
 * The Class UtilException.
 */
public class UtilException extends RuntimeException {

	public UtilException(Throwable e) {
		super(e);
	}

	public UtilException(String message) {
		super(message);
	}

}
