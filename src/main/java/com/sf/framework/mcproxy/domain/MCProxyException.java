package com.sf.framework.mcproxy.domain;

/**
 * Unchecked error of every cache client; library exceptions are wrapped in it.
 */
public class MCProxyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled with class name, method, key and value.
	 */
	public static final String TIME_OUT_ERROR = "%s.%s timeout. Key: %s; Value: %s";

	public MCProxyException(String message) {
		super(message);
	}

	public MCProxyException(Throwable cause) {
		super(cause);
	}

	public MCProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	public static String format(String template, Object... args) {
		return String.format(template, args);
	}
}
