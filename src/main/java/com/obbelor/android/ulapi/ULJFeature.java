package com.obbelor.android.ulapi;

/**
 * One grammatical feature of a part of speech, a type and its value (for example number=plural).
 */
public class ULJFeature {
	private String featureType;
	private String value;

	public ULJFeature(String featureType, String value) {
		this.featureType = featureType;
		this.value = value;
	}

	public ULJFeature(ULJFeature feature) {
		this.featureType = feature.getFeatureType();
		this.value = feature.getValue();
	}

	public String getFeatureType() {
		return this.featureType;
	}

	public String getValue() {
		return this.value;
	}
}
