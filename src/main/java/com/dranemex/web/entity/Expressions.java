/*
 * The emoticons of the editors' face panel: page 1 (small faces f000-f036) and page 2 (large faces
 * f02-f50), each an array of drawables with index-aligned names. A name is the text put into the
 * message ("{男-" + the drawable's number + "}"); getExpressionMap turns it back into the drawable.
 */
package com.dranemex.web.entity;

import com.dranemex.web.R;

import java.util.HashMap;
import java.util.Map;

public class Expressions {

	/**
	 * Page 1 has 37 drawables, and index i matches expressionImgNames[i]; the two arrays must be
	 * edited together.
	 */
	public static int[] expressionImgs = new int[] {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004,
			R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009,
			R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014,
			R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019,
			R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029,
			R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034,
			R.drawable.f035, R.drawable.f036 };

	public static String[] expressionImgNames = new String[] {
			"{男-000}", "{男-001}", "{男-002}", "{男-003}", "{男-004}", "{男-005}", "{男-006}", "{男-007}",
			"{男-008}", "{男-009}", "{男-010}", "{男-011}", "{男-012}", "{男-013}", "{男-014}", "{男-015}",
			"{男-016}", "{男-017}", "{男-018}", "{男-019}", "{男-020}", "{男-021}", "{男-022}", "{男-023}",
			"{男-024}", "{男-025}", "{男-026}", "{男-027}", "{男-028}", "{男-029}", "{男-030}", "{男-031}",
			"{男-032}", "{男-033}", "{男-034}", "{男-035}", "{男-036}" };

	/**
	 * Page 2 has 44 drawables. Numbers missing from the drawables (08, 26, 29, 40, 49) are missing
	 * from expressionImgNames1 too, which keeps the indexes aligned.
	 */
	public static int[] expressionImgs1 = new int[] {
			R.drawable.f02, R.drawable.f03, R.drawable.f04, R.drawable.f05, R.drawable.f06, R.drawable.f07,
			R.drawable.f09, R.drawable.f10, R.drawable.f11, R.drawable.f12, R.drawable.f13, R.drawable.f14,
			R.drawable.f15, R.drawable.f16, R.drawable.f17, R.drawable.f18, R.drawable.f19, R.drawable.f20,
			R.drawable.f21, R.drawable.f22, R.drawable.f23, R.drawable.f24, R.drawable.f25, R.drawable.f27,
			R.drawable.f28, R.drawable.f30, R.drawable.f31, R.drawable.f32, R.drawable.f33, R.drawable.f34,
			R.drawable.f35, R.drawable.f36, R.drawable.f37, R.drawable.f38, R.drawable.f39, R.drawable.f41,
			R.drawable.f42, R.drawable.f43, R.drawable.f44, R.drawable.f45, R.drawable.f46, R.drawable.f47,
			R.drawable.f48, R.drawable.f50 };

	public static String[] expressionImgNames1 = new String[] {
			"{男-02}", "{男-03}", "{男-04}", "{男-05}", "{男-06}", "{男-07}", "{男-09}", "{男-10}", "{男-11}",
			"{男-12}", "{男-13}", "{男-14}", "{男-15}", "{男-16}", "{男-17}", "{男-18}", "{男-19}", "{男-20}",
			"{男-21}", "{男-22}", "{男-23}", "{男-24}", "{男-25}", "{男-27}", "{男-28}", "{男-30}", "{男-31}",
			"{男-32}", "{男-33}", "{男-34}", "{男-35}", "{男-36}", "{男-37}", "{男-38}", "{男-39}", "{男-41}",
			"{男-42}", "{男-43}", "{男-44}", "{男-45}", "{男-46}", "{男-47}", "{男-48}", "{男-50}" };

	/**
	 * Filled once in the static block when the class first loads, and read only by
	 * getExpressionMap.
	 */
	private static Map<String, Integer> expressionMap = new HashMap<String, Integer>();

	static {
		// The loop runs over the image array's length, so a names array shorter than its image
		// array would throw ArrayIndexOutOfBoundsException while the class is loading.
		for (int i = 0; i < expressionImgs.length; i++) {
			expressionMap.put(expressionImgNames[i], expressionImgs[i]);
		}
		// Page 2 keys have two digits and page 1 keys have three, so no page 2 entry replaces a
		// page 1 entry in the map.
		for (int i = 0; i < expressionImgs1.length; i++) {
			expressionMap.put(expressionImgNames1[i], expressionImgs1[i]);
		}
	}

	/**
	 * The drawable of a face name; an unknown name throws (NullPointerException on unboxing).
	 */
	public static int getExpressionMap(String name) {
		// The lookup matches the whole name exactly, braces included, as it appears in the message
		// text.
		return expressionMap.get(name);
	}
}
