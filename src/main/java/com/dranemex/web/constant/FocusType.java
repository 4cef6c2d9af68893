/*
 * Two-value enum that tells Title focus apart from Content focus.
 */
package com.dranemex.web.constant;

public enum FocusType {
	Title,
	Content
}
