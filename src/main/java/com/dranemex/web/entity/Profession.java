/*
 * A profession of the blog editor's picker (asset resource/project.json: id, name).
 */
package com.dranemex.web.entity;

public class Profession {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
