/*
 * Compares strings through a native collator chosen by language, with options to ignore case or
 * diacritics.
 */
package com.obbelor.android.ulapi;

public class ULJCollator {
	public static ULJCollator create(String language){
		return new ULJCollator(jniGetCollator(language));
	}

	private static native long jniGetCollator(String language);
	private static native int jniCompare(String source, String target, boolean matchCase, boolean matchDiacritics, long collatorPtr);

	public int compare(String source, String target, boolean matchCase, boolean matchDiacritics){
		// A collator built with the public constructor holds pointer 0, and then every pair
		// compares as equal (0).
		return ulcollatorPointer != 0 ? jniCompare(source, target, matchCase, matchDiacritics, ulcollatorPointer) : 0;
	}


	public ULJCollator(){
		ulcollatorPointer = 0;
	}

	private ULJCollator(long ulcollatorPointer){
		this.ulcollatorPointer = ulcollatorPointer;
	}

	private long ulcollatorPointer = 0;
}
