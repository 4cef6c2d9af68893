/*
 * A specialty of the sign-up picker (asset resource/specialty.json: id, group, name), with its chosen state.
 */
package com.dranemex.web.entity;

public class Specialty {
	private String id;
	private String group;
	private String name;
	private boolean choice;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChoice() {
		return choice;
	}

	public void setChoice(boolean choice) {
		this.choice = choice;
	}
}
