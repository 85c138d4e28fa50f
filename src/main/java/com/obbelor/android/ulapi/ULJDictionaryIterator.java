/*
 * Wraps a native cursor over dictionary entries. It reads the current entry's text, languages,
 * part of speech, index key and rank, and it can step forward or back or move to the rendering
 * root. Copies clone the native cursor, and finalization deletes it. encode flattens a position
 * into four strings. decode rebuilds the position by finding the key with a definer and then
 * stepping through entries with the same key until the stored rank matches.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJDictionaryIterator {
	public ULJDictionaryIterator(){
		uldictionaryiteratorPointer = 0;
	}

	public ULJDictionaryIterator(long ptr){
		uldictionaryiteratorPointer = ptr;
	}

	/**
	 * Clones the native cursor, so stepping the copy leaves the original in place; decode depends
	 * on this.
	 */
	public ULJDictionaryIterator(ULJDictionaryIterator clone){
		this.uldictionaryiteratorPointer = jniULDictionaryIteratorClone(clone.uldictionaryiteratorPointer);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (uldictionaryiteratorPointer != 0){
			jniDeleteULDictionaryIterator(uldictionaryiteratorPointer);
		}
	}

	/**
	 * This overloads Object.equals rather than overriding it, so it runs only when the argument's
	 * static type is ULJDictionaryIterator. other must be non-null, and native code decides
	 * equality.
	 */
	public boolean equals(ULJDictionaryIterator other){ return jniULDictionaryIteratorIsEqual(uldictionaryiteratorPointer, other.uldictionaryiteratorPointer); }
	private static native boolean jniULDictionaryIteratorIsEqual(long ptr1, long ptr2);

	private static native long jniULDictionaryIteratorClone(long ptr);

	public long getULDictionaryIteratorPointer(){
		return uldictionaryiteratorPointer;
	}

	public String getText(){
		return jniULDictionaryIteratorGetText(uldictionaryiteratorPointer);
	}

	private static native String jniULDictionaryIteratorGetText(long pointer);

	public String getSearchLanguage(){
		return jniULDictionaryIteratorGetSearchLanguage(uldictionaryiteratorPointer);
	}

	private static native String jniULDictionaryIteratorGetSearchLanguage(long pointer);


	public String getTranslationLanguage(){
		return jniULDictionaryIteratorGetTranslationLanguage(uldictionaryiteratorPointer);
	}

	private static native String jniULDictionaryIteratorGetTranslationLanguage(long pointer);


	public ULJPartOfSpeech getPartOfSpeech(){
		return jniULDictionaryIteratorGetPartOfSpeech(uldictionaryiteratorPointer);
	}

	private static native ULJPartOfSpeech jniULDictionaryIteratorGetPartOfSpeech(long pointer);


	public String getIndexKey(){
		return jniULDictionaryIteratorGetIndexKey(uldictionaryiteratorPointer);
	}

	private static native String jniULDictionaryIteratorGetIndexKey(long pointer);

	public long getIndexRank(){
		return jniULDictionaryIteratorGetIndexRank(uldictionaryiteratorPointer);
	}

	private static native long jniULDictionaryIteratorGetIndexRank(long pointer);


	public boolean canIncrement(){
		return jniULDictionaryIteratorCanIncrement(uldictionaryiteratorPointer);
	}
	
	private static native boolean jniULDictionaryIteratorCanIncrement(long pointer);


	/** 
	 * Modifies the iterator to point to the next entry in the definer.
	 */
	public void increment(){
		// With a zero pointer, stepping does nothing.
		if(uldictionaryiteratorPointer != 0){
			jniULDictionaryIteratorIncrement(uldictionaryiteratorPointer);
		}
	}

	private static native void jniULDictionaryIteratorIncrement(long pointer);


	public boolean canDecrement(){ 
		return jniULDictionaryIteratorCanDecrement(uldictionaryiteratorPointer); 
	}

	private static native boolean jniULDictionaryIteratorCanDecrement(long pointer);


	public void decrement(){
		if(uldictionaryiteratorPointer != 0)
			jniULDictionaryIteratorDecrement(uldictionaryiteratorPointer);
	}

	private static native void jniULDictionaryIteratorDecrement(long pointer);


	public void toRenderingRoot(){
		if(uldictionaryiteratorPointer != 0){
			jniULDictionaryIteratorToRenderingRoot(uldictionaryiteratorPointer);
		}
	}

	private static native void jniULDictionaryIteratorToRenderingRoot(long pointer);


	private static native void jniDeleteULDictionaryIterator(long pointer);

	/**
	 * Gives four strings: the class name, search language, index key and rank in decimal. For
	 * example, key "run" at rank 2 in "en" ends with "en", "run", "2".
	 */
	public ArrayList<String> encode(){
		ArrayList<String> encodedIterator = new ArrayList<String>();
		encodedIterator.add(ULJDictionaryIterator.class.getName());
		encodedIterator.add(getSearchLanguage());
		encodedIterator.add(getIndexKey());
		encodedIterator.add(Long.toString(getIndexRank()));
		return encodedIterator;
	}

	
	/**
	 * Accepts only a list of exactly four entries headed by this class's name. Encodings embedded
	 * in longer lists use the startIndex overload.
	 */
	public static ULJDictionaryIterator decode(ArrayList<String> encodedIterator, ULJDefiner definer){
		return encodedIterator != null 
				&& encodedIterator.size() == 4 
				&& encodedIterator.get(0).equals(ULJDictionaryIterator.class.getName()) ? decode(encodedIterator, 0, definer) : null;
	}
	
	/**
	 * Returns null if fewer than four entries remain from startIndex, if the header does not
	 * match, or if the rank does not parse as an int.
	 */
	public static ULJDictionaryIterator decode(ArrayList<String> encodedIterator, int startIndex, ULJDefiner definer){
		ULJDictionaryIterator decodedIterator = null;
		
		if(encodedIterator != null
				&& startIndex >= 0 
				&& startIndex + 4 <= encodedIterator.size()
				&& encodedIterator.get(startIndex).equals(ULJDictionaryIterator.class.getName())){
			int indexRank = 0;


			String lang = encodedIterator.get(startIndex + 1);
			String text = encodedIterator.get(startIndex + 2);
			String indexRankString = encodedIterator.get(startIndex + 3);

			try{
				indexRank = Integer.parseInt(indexRankString);
			}
			catch(Exception e){
				return decodedIterator;
			}

			// Step forward through entries sharing the same index key until the stored rank is found
			decodedIterator = definer.find(text, lang);
			// For example, with stored key "run" and rank 2, suppose find lands on "run" at rank
			// 0. The copy then steps to rank 1 and then 2, and it replaces the result. If the key
			// changes or the entries run out first, the iterator from find is kept. If find lands
			// on a different key, that iterator is returned unchanged.
			if(text.equals(decodedIterator.getIndexKey()) && decodedIterator.getIndexRank() != indexRank){
				ULJDictionaryIterator tmpIterator = new ULJDictionaryIterator(decodedIterator);
				while(tmpIterator.getIndexRank() != indexRank && text.equals(tmpIterator.getIndexKey()) && tmpIterator.canIncrement()){
					tmpIterator.increment();
				}
				// Both conditions are checked again because the loop can also stop on a key change
				// or at the last entry.
				if(tmpIterator.getIndexRank() == indexRank && text.equals(tmpIterator.getIndexKey()))
					decodedIterator = tmpIterator;
			}
		}
		return decodedIterator;
	}

	private long uldictionaryiteratorPointer = 0;
}
