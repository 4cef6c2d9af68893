/*
 * One block of a blog/post editor: a local picture path, its uploaded image tag (or URL while an
 * old post is loaded), the text after it, its position and whether its text box has focus. Text
 * and image tag start as "", since the editors join them into the message as they are.
 */
package com.dranemex.web.entity;

public class BlogInfo {
	private String path;
	private String imageUrl = "";
	private String content = "";
	private int index;
	private boolean focus;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}
}
