/*
 * Wraps a native conjugator handle and forwards verb lookups and conjugations to native code. Each
 * call passes the native pointers of the derivation or dictionary-iterator wrappers along with
 * this conjugator's own pointer. Each method returns whatever the native call builds. The handle
 * is only stored and passed on; no method here releases it.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJConjugator {
	public ULJConjugator(){
		this.ulconjugatorPointer = 0;
	}

	public ULJConjugator(long pointer){
		this.ulconjugatorPointer = pointer;
	}

	public long getULConjugatorPointer(){
		return ulconjugatorPointer;
	}

	private long ulconjugatorPointer;
	
	static public native ArrayList<ULJDerivation> jniConjugatorGetVerbsMatchingVerbForm(String verbForm, long conjugatorPointer);
	static public native ULJDerivation jniConjugatorGetConjugation(long verbPointer, String tense, String person, long conjugatorPointer);
	static public native ULJFullConjugation jniConjugatorGetFullConjugation(long verbPtr, long targetConjugatorPtr, long conjugatorPtr);
	static public native ULJDerivation jniConjugatorGetVerb(long dictPtr, long conjugatorPtr);
	static public native ULJDerivation jniConjugatorGetReflexiveVerb(long reflexiveDictPtr, long conjugatorPtr);

	public ArrayList<ULJDerivation> getVerbsMatchingVerbForm(String verbForm){
		return jniConjugatorGetVerbsMatchingVerbForm(verbForm, ulconjugatorPointer);
	}

	/**
	 * tense and person go to native code as given. verb must be non-null because its pointer is
	 * read.
	 */
	public ULJDerivation getConjugation(ULJDerivation verb, String tense, String person){
		return jniConjugatorGetConjugation(verb.getULDerivationPointer(), tense, person, ulconjugatorPointer);
	}
	
	/**
	 * A null target conjugator is sent as pointer 0, so a full conjugation can be requested
	 * without a translation side. verb must still be non-null.
	 */
	public ULJFullConjugation getFullConjugation(ULJDerivation verb, ULJConjugator targetConjugator){
		long targetConjugatorPointer = targetConjugator != null ? targetConjugator.getULConjugatorPointer() : 0;
		return jniConjugatorGetFullConjugation(verb.getULDerivationPointer(), targetConjugatorPointer, ulconjugatorPointer);
	}

	public ULJDerivation getVerb(ULJDictionaryIterator dict){
		return jniConjugatorGetVerb(dict.getULDictionaryIteratorPointer(), ulconjugatorPointer);
	}

	/**
	 * Works like getVerb but for an iterator on a reflexive entry; the argument must be non-null.
	 */
	public ULJDerivation getReflexiveVerb(ULJDictionaryIterator reflexiveDict){
		return jniConjugatorGetReflexiveVerb(reflexiveDict.getULDictionaryIteratorPointer(), ulconjugatorPointer);
	}
}
