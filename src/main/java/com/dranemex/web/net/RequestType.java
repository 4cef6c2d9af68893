/*
 * Chooses whether a new request evicts the previous single-slot request.
 */
package com.dranemex.web.net;

public enum RequestType {
	SINGER,//只能有一个正在执行的
	BOTH//可以不受限制
	
}
