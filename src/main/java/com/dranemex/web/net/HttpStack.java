/*
 * Identifies one request: its time, kind and function name, and the listener its results go to.
 * Equality is identity, so two calls made in the same millisecond stay apart in AsyncWeiboRunner.
 */
package com.dranemex.web.net;

import java.io.Serializable;

public class HttpStack implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String time;
	// The Bundle that carries the stack never leaves the process.
	private final transient ResponseListener listener;
	private final RequestType requestType;
	private final String functionName;

	public HttpStack(String time, ResponseListener listener, RequestType requestType, String functionName) {
		this.time = time;
		this.listener = listener;
		this.requestType = requestType;
		this.functionName = functionName;
	}

	public ResponseListener getListener() {
		return listener;
	}

	public RequestType getRequestType() {
		return requestType;
	}
}
