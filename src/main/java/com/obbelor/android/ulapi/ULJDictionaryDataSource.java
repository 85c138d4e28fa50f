/*
 * Wraps a native dictionary data source handle and reads its two languages, forest type and
 * identifier. The first three are combined into a product ID.
 */
package com.obbelor.android.ulapi;

public class ULJDictionaryDataSource {
	/**
	 * This class has no finalizer, so dropping the wrapper does not delete the native object.
	 */
	public ULJDictionaryDataSource(long pointer){
		this.ulDictionaryDataSourcePointer = pointer;
	}
	private long ulDictionaryDataSourcePointer;
	public long getULDictionaryDataSourcePointer(){
		return ulDictionaryDataSourcePointer;
	}

	/**
	 * Each getter calls native code on every call; nothing is cached.
	 */
	public String getFirstLanguage(){ return jniGetFirstLanguage(ulDictionaryDataSourcePointer); }
	public String getSecondLanguage(){ return jniGetSecondLanguage(ulDictionaryDataSourcePointer); }
	public String getForestType(){ return jniGetForestType(ulDictionaryDataSourcePointer); }
	public String getDataSourceIdentifier(){ return jniGetDictionaryDataSourceIdentifier(ulDictionaryDataSourcePointer); }
	/**
	 * With languages "en" and "fr" and forest type "x", this gives
	 * "com.obbelor.android.dds.en.fr.x".
	 */
	public String getUniqueProductID(){ return String.format("com.obbelor.android.dds.%s.%s.%s", getFirstLanguage(), getSecondLanguage(), getForestType()); }

	private static native String jniGetFirstLanguage(long dictionaryDataSourcePointer);
	private static native String jniGetSecondLanguage(long dictionaryDataSourcePointer);
	private static native String jniGetForestType(long dictionaryDataSourcePointer);
	private static native String jniGetDictionaryDataSourceIdentifier(long dictionaryDataSourcePointer);
}
