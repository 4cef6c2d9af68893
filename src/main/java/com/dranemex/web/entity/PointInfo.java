/*
 * One of the nine points of the gesture pad (SudokoView): whether the current drawing passes
 * through it.
 */
package com.dranemex.web.entity;

public class PointInfo {
	private boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
