/*
 * Holds a part-of-speech category plus an ordered list of ULJFeature type/value pairs, with a
 * deep-copy constructor and a flat string-list encoding. encode writes the class name, the
 * category, the feature count, then type and value for each feature. decode checks that same
 * layout and rebuilds the object, returning null on any mismatch.
 */
package com.obbelor.android.ulapi;

import java.util.ArrayList;

public class ULJPartOfSpeech {
	private String partOfSpeechCategory;
	private ArrayList<ULJFeature> featureList;
	
	public ULJPartOfSpeech() {}
	
	/**
	 * The source's feature list must be non-null; each feature is rebuilt with ULJFeature's copy
	 * constructor, so the copy holds new feature objects.
	 */
	public ULJPartOfSpeech(ULJPartOfSpeech partOfSpeech) {
	    this.partOfSpeechCategory = partOfSpeech.getPartOfSpeechCategory();
	    this.featureList = new ArrayList<ULJFeature>(partOfSpeech.getFeatureList().size());
	    for (ULJFeature feature : partOfSpeech.getFeatureList()) {
	        this.featureList.add(new ULJFeature(feature));
	    }
	}
	
	public String getPartOfSpeechCategory() {
		return this.partOfSpeechCategory;
	}
	
	public void setPartOfSpeechCategory(String partOfSpeechCategory) {
		this.partOfSpeechCategory = partOfSpeechCategory;
	}
	
	public ArrayList<ULJFeature> getFeatureList()
	{
		return this.featureList;
	}
	
	public void setFeatureList(ArrayList<ULJFeature> featureList)
	{
		this.featureList = featureList;
	}
	
	/**
	 * Returns the value of the first feature whose type matches, or null if none does; featureList
	 * must already be set.
	 */
	public String getFeatureValue(String featureType)
	{
		for (ULJFeature feature : this.featureList) {
			if (feature.getFeatureType().equals(featureType))
				return feature.getValue();
		}
		return null;
	}
    
    /**
     * Example: category "noun" with one feature gender=f encodes as [class name, "noun", "1",
     * "gender", "f"].
     */
    public ArrayList<String> encode() {
        ArrayList<String> encodedPOSP = new ArrayList<String>();
        encodedPOSP.add(ULJPartOfSpeech.class.getName());
        encodedPOSP.add(this.getPartOfSpeechCategory());
        encodedPOSP.add(Integer.toString(this.featureList.size()));
        for (ULJFeature aFeature : this.featureList) {
            encodedPOSP.add(aFeature.getFeatureType());
            encodedPOSP.add(aFeature.getValue());
        }
        return encodedPOSP;        
    }
    
    public static ULJPartOfSpeech decode(ArrayList<String> encodedPartOfSpeech) {
        if (encodedPartOfSpeech == null || encodedPartOfSpeech.size() < 3 || !encodedPartOfSpeech.get(0).equals(ULJPartOfSpeech.class.getName()))
            return null;
        
        // A count that does not parse as an integer makes decode return null rather than throw.
        int nFeatures = -1;
        try {
            nFeatures = Integer.parseInt(encodedPartOfSpeech.get(2));
        } catch (Exception e) {
            return null;
        }
        
        // Length must be exactly header plus pairs; a count of 2 needs 7 entries, and 6 or 8
        // returns null.
        if (3 + nFeatures*2 != encodedPartOfSpeech.size())
            return null;
        
        ULJPartOfSpeech posp = new ULJPartOfSpeech();
        posp.setPartOfSpeechCategory(encodedPartOfSpeech.get(1));
        posp.setFeatureList(new ArrayList<ULJFeature>(nFeatures));
        // Feature i is read from indices 3+2i (type) and 4+2i (value).
        for (int i = 0; i < nFeatures; i++) {
            posp.featureList.add(new ULJFeature(encodedPartOfSpeech.get(3+2*i), encodedPartOfSpeech.get(4 + 2*i)));
        }
        return posp;
    }
}
