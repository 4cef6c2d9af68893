/*
 * A country of the abroad city picker (resource JSON: name and value).
 */
package com.dranemex.web.entity;

public class Country {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
