/*
 * Passes a language and a number string to native code and returns the string it produces.
 */
package com.obbelor.android.ulapi;

public class ULJNumberTranslator {
	private static native String jniTranslateNumber(String language, String number);
	
	public static String translateNumber(String language, String number)
	{
		return ULJNumberTranslator.jniTranslateNumber(language, number);
	}
}
