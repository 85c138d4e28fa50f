package com.obbelor.android.ulapi;

/**
 * Marks text that the dictionary cell draws a box around; it carries no styling of its own.
 */
public class ULBoxSpan {
	private String name;

	public ULBoxSpan(String name) {
		this.name = name;
	}
}
