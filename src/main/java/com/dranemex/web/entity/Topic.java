/*
 * A weibo topic offered by the topic picker: its id and name.
 */
package com.dranemex.web.entity;

public class Topic {
	private String topic_id;
	private String name;

	public Topic(String topic_id, String name) {
		this.topic_id = topic_id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
