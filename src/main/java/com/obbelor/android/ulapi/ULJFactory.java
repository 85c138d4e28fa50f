/*
 * Loads the ULAPI native library when the class is initialized and wraps a native factory handle
 * stored as a long. If the library is missing, the error is printed instead of thrown. The
 * constructor asks native code for a factory using the "pthreads" threading model, and every other
 * instance method passes that handle to a native call along with its own arguments. The
 * data-source methods return null when native code gives back 0. The definer, stemmer and
 * conjugator methods wrap whatever handle comes back. getSharedFactory lazily creates one shared
 * instance, and finalize deletes the native factory and zeroes the handle.
 */
package com.obbelor.android.ulapi;

public class ULJFactory
{
	static {
		// The link error is caught, so the class still initializes; a missing library only shows
		// up later, when a native method is first called and throws.
		try {
		    System.loadLibrary("ULAPI");
		    System.out.println("Loaded ULAPI");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Couldn't load ULAPI in ULJFactory");
		    System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Stays null until the first getSharedFactory call and is then reused for the life of the
	 * process.
	 */
	private static ULJFactory sharedFactory = null;
	/**
	 * Native handle from jniGetULFactory, passed as the last argument of every native call here;
	 * it is reset to 0 once finalize has deleted the native factory.
	 */
	private long ulfactoryPointer;
	
    private static native long jniGetULFactory(String threadingModel);
    private static native void jniDeleteULFactory(long ulfactoryPointer);
    private static native void jniClearULFactory(long ulfactoryPointer);
    private static native void jniFreeInessentialMemory(long ulfactoryPointer);
    private static native long jniAddDictionaryDataSource(String fileName, long ulfactoryPointer);
    private static native long jniAddLanguageDataSource(String fileName, long ulfactoryPointer);
    private static native long jniGetDefiner(long dictionaryDataSourcePointer, long firstLanguageDataSourcePointer, long secondLanguageDataSourcePointer, long ulfactoryPointer);
    private static native long jniGetDefiner(String firstLanguage, String secondLanguage, long ulfactoryPointer);
    private static native long jniGetStemmer(long languageDataSourcePointer, long dictionaryDataSourcePointer, long ulfactoryPointer);
    private static native long jniGetStemmer(String firstLanguage, String secondLanguage, long ulfactoryPointer);
    private static native long jniGetConjugator(long languageDataSourcePointer, long dictionaryDataSourcePointer, long ulfactoryPointer);
    private static native long jniGetConjugator(String firstLanguage, String secondLanguage, long ulfactoryPointer);
    
    /**
     * Returns the same object on every call after the first; objects built with the public
     * constructor are separate native factories and are not this one.
     */
    public static ULJFactory getSharedFactory() {
    	if (sharedFactory == null)
    		sharedFactory = new ULJFactory();
    	
    	return sharedFactory;
    }
    
    /**
     * Any Throwable from super.finalize or the native delete is swallowed, so finalization never
     * propagates an error; if super.finalize throws, the delete is skipped.
     */
    protected void finalize() {
    	try {
    		super.finalize();
    		jniDeleteULFactory(ulfactoryPointer);
    		ulfactoryPointer = 0;
    	} catch (Throwable e) {
    		// do nothing
    	};    	    	
    }
    
    public ULJFactory() {
    	// The threading model name is handed to native code unchanged; the returned handle is used
    	// as is, with no check for 0.
    	ulfactoryPointer = ULJFactory.jniGetULFactory("pthreads");
    }
    
    public void clear() {
    	ULJFactory.jniClearULFactory(this.ulfactoryPointer);
    }
    
    public void freeInessentialMemory() {
    	ULJFactory.jniFreeInessentialMemory(this.ulfactoryPointer);
    }
    
    public ULJDictionaryDataSource addDictionaryDataSource(String dataSourceURI)
    {
    	// A zero handle means the native side added no source for this URI, so the caller gets
    	// null rather than a wrapper around 0.
    	long ulDictionaryDataSourcePointer = jniAddDictionaryDataSource(dataSourceURI, this.ulfactoryPointer);
    	return (ulDictionaryDataSourcePointer == 0 ? null : new ULJDictionaryDataSource(ulDictionaryDataSourcePointer));
    }
    
    public ULJLanguageDataSource addLanguageDataSource(String dataSourceURI)
    {
    	long ulLanguageDataSourcePointer = jniAddLanguageDataSource(dataSourceURI, this.ulfactoryPointer);
    	return (ulLanguageDataSourcePointer == 0 ? null : new ULJLanguageDataSource(ulLanguageDataSourcePointer));
    }
    
    public ULJDefiner getDefiner(ULJDictionaryDataSource dictionaryDataSource, ULJLanguageDataSource firstLanguageDataSource, ULJLanguageDataSource secondLanguageDataSource)
    {
    	// Each null argument is passed to native code as 0, so any of the three sources may be
    	// omitted here.
    	long ulDictionaryDataSourcePointer = 0;
    	if (dictionaryDataSource != null)
    		ulDictionaryDataSourcePointer = dictionaryDataSource.getULDictionaryDataSourcePointer();
    	
    	long ulFirstLanguageDataSourcePointer = 0;
    	if (firstLanguageDataSource != null)
    		ulFirstLanguageDataSourcePointer = firstLanguageDataSource.getULLanguageDataSourcePointer();
    	
    	long ulSecondLanguageDataSourcePointer = 0;
    	if (secondLanguageDataSource != null)
    		ulSecondLanguageDataSourcePointer = secondLanguageDataSource.getULLanguageDataSourcePointer();

    	// Unlike the add methods, the result is wrapped even when the native call returns 0.
    	long ulDefinerPointer = ULJFactory.jniGetDefiner(ulDictionaryDataSourcePointer, ulFirstLanguageDataSourcePointer, ulSecondLanguageDataSourcePointer, this.ulfactoryPointer);
		return new ULJDefiner(ulDefinerPointer);
    }
    
    /**
     * Chooses the definer by language names instead of data source handles, using the same factory
     * handle.
     */
    public ULJDefiner getDefiner(String firstLanguage, String secondLanguage)
    {
    	long ulDefinerPointer = ULJFactory.jniGetDefiner(firstLanguage, secondLanguage, this.ulfactoryPointer);
		return new ULJDefiner(ulDefinerPointer);
    }
    
    public ULJStemmer getStemmer(ULJLanguageDataSource languageDataSource, ULJDictionaryDataSource dictionaryDataSource)
    {
    	// Both sources are dereferenced directly, so neither may be null here, unlike in
    	// getDefiner.
    	long ulStemmerPointer = ULJFactory.jniGetStemmer(languageDataSource.getULLanguageDataSourcePointer(), dictionaryDataSource.getULDictionaryDataSourcePointer(), this.ulfactoryPointer);
		return new ULJStemmer(ulStemmerPointer);
    }
    
    public ULJStemmer getStemmer(String firstLanguage, String secondLanguage)
    {
    	long ulStemmerPointer = ULJFactory.jniGetStemmer(firstLanguage, secondLanguage, this.ulfactoryPointer);
		return new ULJStemmer(ulStemmerPointer);
    }
    
    public ULJConjugator getConjugator(ULJLanguageDataSource languageDataSource, ULJDictionaryDataSource dictionaryDataSource)
    {
    	// Same precondition as getStemmer: both data sources must be non-null.
    	long ulConjugatorPointer = ULJFactory.jniGetConjugator(languageDataSource.getULLanguageDataSourcePointer(), dictionaryDataSource.getULDictionaryDataSourcePointer(), this.ulfactoryPointer);
		return new ULJConjugator(ulConjugatorPointer);
    }
    
    public ULJConjugator getConjugator(String firstLanguage, String secondLanguage)
    {
    	long ulConjugatorPointer = ULJFactory.jniGetConjugator(firstLanguage, secondLanguage, this.ulfactoryPointer);
		return new ULJConjugator(ulConjugatorPointer);
    }
}
