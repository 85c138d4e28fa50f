/*
 * Wraps a native language data source handle of the kind ULJFactory.addLanguageDataSource returns,
 * and answers language and identifier queries by passing that handle to native calls. The handle
 * is exposed so the factory can pass it back when building definers, stemmers and conjugators.
 */
package com.obbelor.android.ulapi;

public class ULJLanguageDataSource {
	private long ulLanguageDataSourcePointer;
	
	public ULJLanguageDataSource(long ulLanguageDataSourcePointer) {
		this.ulLanguageDataSourcePointer = ulLanguageDataSourcePointer;
	}
	
    private static native String jniGetLanguageDataSourceLanguage(long languageDataSourcePointer);
    private static native String jniGetLanguageDataSourceIdentifier(long languageDataSourcePointer);

    public long getULLanguageDataSourcePointer() {
    	return this.ulLanguageDataSourcePointer;
    }

	public String getLanguage()
	{
		return ULJLanguageDataSource.jniGetLanguageDataSourceLanguage(this.ulLanguageDataSourcePointer);
	}
	
	public String getDataSourceIdentifier()
	{
		return ULJLanguageDataSource.jniGetLanguageDataSourceIdentifier(this.ulLanguageDataSourcePointer);
	}
}
