/*
 * Holds a native stemmer handle as a long and forwards stem lookups and cancellation to static JNI
 * methods, passing that handle on each call; the no-argument constructor stores 0.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJStemmer {
	private long ulstemmerPointer;

	public ULJStemmer() {
		ulstemmerPointer = 0;
	}

	public ULJStemmer(long stemmerPtr) {
		ulstemmerPointer = stemmerPtr;
	}
	
	static public native ArrayList<ULJDerivation> jniStemmerGetStems(String word, long stemmerPointer);
	static public native void jniStemmerCancel(long stemmerPointer);
	
	public void cancel() {
		jniStemmerCancel(ulstemmerPointer);
	}

	public ArrayList<ULJDerivation> getStems(String word) {
		return jniStemmerGetStems(word, ulstemmerPointer);
	}
	
}
