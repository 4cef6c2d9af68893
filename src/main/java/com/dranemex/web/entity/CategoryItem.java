/* One category entry of the works category picker; the same class_id/class_name record as Category. */
package com.dranemex.web.entity;

public class CategoryItem extends Category {
	private static final long serialVersionUID = 1L;
}
