/*
 * Holds a native derivation handle and reads its root, derived form, parts of speech, language,
 * feature values and root dictionary entry through native calls. The wrapper owns its handle.
 * Copying clones the native object, and finalization deletes it.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJDerivation {
	public ULJDerivation() {
		ulderivationPointer = 0;
	}
	
	private ULJDerivation(long pointer) {
		ulderivationPointer = pointer;
	}

	/**
	 * Makes an independent native copy, so the two wrappers can be finalized separately without
	 * deleting the same object twice.
	 */
	public ULJDerivation(ULJDerivation clone) {
		this.ulderivationPointer = jniULDerivationClone(clone.ulderivationPointer);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// A zero pointer means nothing is owned. Zeroing the field after deletion stops a repeated
		// finalize call from deleting the object again.
		if (ulderivationPointer != 0){
			jniDeleteULDerivation(ulderivationPointer);
			ulderivationPointer = 0;
		}
	}

	private static native long jniULDerivationClone(long pointer);

	private static native void jniDeleteULDerivation(long pointer);

	public long getULDerivationPointer(){
		return ulderivationPointer;
	}

	public String getFeatureValue(String feature){
		return jniULDerivationGetFeatureValue(feature, ulderivationPointer);
	}

	private static native String jniULDerivationGetFeatureValue(String feature, long pointer);

	public String getLanguage(){
		return jniULDerivationGetLanguage(ulderivationPointer);
	}

	private static native String jniULDerivationGetLanguage(long pointer);

	public String getRoot(){
		return jniULDerivationGetRoot(ulderivationPointer);
	}

	private static native String jniULDerivationGetRoot(long pointer);

	public String getDerivedForm(){
		return jniULDerivationGetDerivedForm(ulderivationPointer);
	}

	private static native String jniULDerivationGetDerivedForm(long pointer);

	public ULJPartOfSpeech getRootPartOfSpeech(){
		return jniULDerivationGetRootPartOfSpeech(ulderivationPointer);
	}

	private static native ULJPartOfSpeech jniULDerivationGetRootPartOfSpeech(long pointer);

	/**
	 * Each call wraps a fresh native pointer in a new iterator, and that iterator deletes the
	 * pointer when it is finalized.
	 */
	public ULJDictionaryIterator getRootDictionaryIterator(){
		return new ULJDictionaryIterator(jniULDerivationGetRootDictionaryIterator(ulderivationPointer));
	}

	private static native long jniULDerivationGetRootDictionaryIterator(long pointer);

	public ULJPartOfSpeech getDerivedFormPartOfSpeech(){
		return jniULDerivationGetDerivedFormPartOfSpeech(ulderivationPointer);
	}

	private static native ULJPartOfSpeech jniULDerivationGetDerivedFormPartOfSpeech(long pointer);
	
	/**
	 * The layout is the class name, root and derived form, then the root part-of-speech, root
	 * iterator and derived part-of-speech encodings, in that order. The iterator adds its own four
	 * strings headed by its class name. A null part of speech makes this throw.
	 */
	public ArrayList<String> encode(){
		ArrayList<String> encodedDerivation = new ArrayList<String>();
		encodedDerivation.add(ULJDerivation.class.getName());
		encodedDerivation.add(this.getRoot());
		encodedDerivation.add(this.getDerivedForm());
		encodedDerivation.addAll(this.getRootPartOfSpeech().encode());
		encodedDerivation.addAll(this.getRootDictionaryIterator().encode());
		encodedDerivation.addAll(this.getDerivedFormPartOfSpeech().encode());
		return encodedDerivation;
	}

	public static ULJDerivation decode(ArrayList<String> encodedDerivation, ULJDefiner definer){
		if(encodedDerivation != null
				&& encodedDerivation.size() >= 3 
				&& encodedDerivation.get(0).equals(ULJDerivation.class.getName())){

			ULJDerivation derivation = new ULJDerivation();
		}

		return null;
	}


	private long ulderivationPointer = 0;

}
