/*
 * Unchecked error carrying an action string, which also serves as its message and decides the
 * status code the handler returns.
 */
package cn.dralevia.core.exception;

import lombok.Getter;

public class WafException extends RuntimeException {

	private static final long serialVersionUID = -794508889899422879L;

	public WafException(String action) {
		this.action = action;
	}

	@Getter
	private String action;

	@Override
	public String getMessage() {
		return action;
	}

}
