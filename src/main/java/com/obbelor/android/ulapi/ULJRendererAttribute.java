package com.obbelor.android.ulapi;

/**
 * A named range of rendered text, built by the native renderer; the end index is exclusive.
 */
public class ULJRendererAttribute {
	private String name;
	private int startIndex;
	private int endIndex;

	public ULJRendererAttribute(String name, int startIndex, int endIndex) {
		this.name = name;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public String getName() {
		return this.name;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public int getEndIndex() {
		return this.endIndex;
	}
}
