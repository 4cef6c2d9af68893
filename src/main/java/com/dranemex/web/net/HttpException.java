/*
 * A failed request: no or an empty response, or the error raised while making the call.
 */
package com.dranemex.web.net;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(String message, Exception cause) {
		super(message, cause);
	}
}
