/*
 * Wraps a native definer handle that finds words, suggests near matches in a given language, and
 * can cancel native work in progress.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJDefiner {
	public ULJDefiner(){
		uldefinerPointer = 0;
	}

	public ULJDefiner(long pointer){
		uldefinerPointer = pointer;
	}

	public void cancel(){
		jniDefinerCancel(uldefinerPointer);
	}
	
	public static native void jniDefinerCancel(long definerPointer);

	public ULJDictionaryIterator find(String word, String language) {
		// find always returns a new wrapper, so a failed lookup gives a wrapper around whatever
		// pointer native code returned, never null.
		long iteratorPtr = jniULDefinerFind(word, language, uldefinerPointer);
		return new ULJDictionaryIterator(iteratorPtr);
	}
	
	public ArrayList<String> getApproximateMatches(String word, String language){
		return jniULDefinerGetApproximateMatches(word, language, uldefinerPointer);
	}
	
	private static native ArrayList<String> jniULDefinerGetApproximateMatches(String word, String language, long definerPointer);
	private static native long jniULDefinerFind(String word, String language, long definerPointer);
 
	private long uldefinerPointer;
}
