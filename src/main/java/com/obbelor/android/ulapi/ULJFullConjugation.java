/*
 * Holds a verb's infinitive, its translation text and a list of tense sections, each a tense name
 * with rows of pronoun/verb-form strings and their translations, and moves that tree through an
 * Android Parcel. writeToParcel flattens it in a fixed order: infinitive, translation, section
 * count, then for each section its name, row count and four strings per row. The Parcel
 * constructor reads back in the same order, so the two must change together. The no-argument
 * constructor leaves every field null until initialize sets it.
 */
package com.obbelor.android.ulapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ULJFullConjugation implements Parcelable {
	public String infinitive;
	public String translationText;
	public ArrayList<ULJTenseSection> tenseSections;

	public ULJFullConjugation() {
	}

    /**
     * Keeps the given list reference itself, so later changes to that list show up in this object.
     */
    public void initialize(String infinitive, String translationText, ArrayList<ULJTenseSection> tenseSections) {
		this.infinitive = infinitive;
		this.translationText = translationText;
		this.tenseSections = tenseSections;
	}

    /**
     * 0 tells Parcelable there are no special contents such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

        public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.infinitive);
                dest.writeString(this.translationText);

                // tenseSections must be non-null; each count is written before its items so the
                // reader knows how many to read, e.g. two sections of 3 and 2 rows write 2, name,
                // 3, twelve strings, name, 2, eight strings.
                dest.writeInt(this.tenseSections.size());
                for (ULJTenseSection tenseSection : this.tenseSections) {
                        dest.writeString(tenseSection.tenseName);
                        dest.writeInt(tenseSection.conjugations.size());

                        for (ULJConjugation conjugation : tenseSection.conjugations) {
                                dest.writeString(conjugation.pronouns);
                                dest.writeString(conjugation.verbForms);
                                dest.writeString(conjugation.translationPronouns);
                                dest.writeString(conjugation.translationVerbForms);
                        }
                }
        }

	/**
	 * Parcelable requires this static CREATOR to rebuild objects; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ULJFullConjugation> CREATOR = new Parcelable.Creator<ULJFullConjugation>() {
		public ULJFullConjugation createFromParcel(Parcel dest) { return new ULJFullConjugation(dest); }
		public ULJFullConjugation[] newArray(int size) { return new ULJFullConjugation[size]; }
	};

	public ULJFullConjugation(Parcel in) {
		this.infinitive = in.readString();
		this.translationText = in.readString();

		// A fresh list is always built here, so a parcel with zero sections yields an empty list,
		// not null.
		this.tenseSections = new ArrayList<ULJTenseSection>();
		int nTenseSections = in.readInt();
		for (int i = 0; i < nTenseSections; i++) {
			String tenseName = in.readString();
			ArrayList<ULJConjugation> conjugations = new ArrayList<ULJConjugation>();
			int nConjugations = in.readInt();
			for (int j = 0; j < nConjugations; j++) {
				String pronouns = in.readString();
				String verbForms = in.readString();
				String translationPronouns = in.readString();
				String translationVerbForms = in.readString();
				// ULJConjugation is a non-static inner class, so this creation binds the object
				// being built as its enclosing instance.
				ULJConjugation conjugation = new ULJConjugation(pronouns, verbForms, translationPronouns, translationVerbForms);
				conjugations.add(conjugation);
			}
			ULJTenseSection tenseSection = new ULJTenseSection(tenseName, conjugations);
			this.tenseSections.add(tenseSection);
		}
	}

        /**
         * Non-static inner class: each instance keeps a reference to its enclosing
         * ULJFullConjugation and can only be created through one.
         */
        public class ULJTenseSection {
                public String tenseName;
                public ArrayList<ULJConjugation> conjugations;

		public ULJTenseSection(String tenseName, ArrayList<ULJConjugation> conjugations) {
                        this.tenseName = tenseName;
                        this.conjugations = conjugations;
                }
        }

        public class ULJConjugation {
                public String pronouns;
                public String verbForms;
                public String translationPronouns;
                public String translationVerbForms;

		public ULJConjugation(String pronouns, String verbForms, String translationPronouns, String translationVerbForms) {
			this.pronouns = pronouns;
                        this.verbForms = verbForms;
			this.translationPronouns = translationPronouns;
			this.translationVerbForms = translationVerbForms;
                }
        }

};
