/*
 * Shows a dictionary verb as one tappable line of text and opens its full conjugation when the
 * line is tapped. initialize builds the text from the cell model's verb and appends a conjugations
 * label in the theme's light text colour. The verb part is the renderer's preview, or the bare
 * root when there is no renderer. initialize also installs a movement method on the text view.
 * When a finger lifts, that movement method queues a conjugation task on the shared task queue.
 * The task computes the full conjugation and then starts the conjugation screen with the result.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULJConjugator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;
import com.obbelor.android.ulapi.ULJFullConjugation;
import com.obbelor.android.ulapi.ULJRenderer;

public class ULVerbCellView extends ULCellView {
	/**
	 * The verb_cell layout's root element must be a ULVerbCellView, or the cast fails. No parent
	 * is passed to inflate, so the root's layout params from the XML are not applied.
	 */
	public static ULVerbCellView create(Context context){
		return (ULVerbCellView)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.verb_cell, null);
	}
	
	public ULVerbCellView(Context context) { super(context); }
	public ULVerbCellView(Context context, AttributeSet attrs) { super(context, attrs); }
	public ULVerbCellView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	public boolean isExpanded() { return this.expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	/**
	 * initialize resets this to false, and no other code in this class reads it.
	 */
	private boolean expanded;	
	
	/**
	 * Needs the cell model to be a ULVerbCellModel with a verb. The leading space keeps the label
	 * apart from the verb, so a verb rendered as "aller" reads "aller <label>".
	 */
	private CharSequence getText(){
		ULVerbCellModel _verbCellModel = (ULVerbCellModel)getCellModel();
		ULJDerivation _verb = _verbCellModel.getVerb();
		ULJRenderer _renderer = getRenderer();
		SpannableString parsedVerb = null;
		if(_renderer != null)
			parsedVerb = _renderer.renderVerbPreview(_verb);
		else{
			parsedVerb = new SpannableString(_verb.getRoot());
		}

		Context context = getContext();
		// This check runs only when Java assertions are enabled; otherwise a null context fails at
		// getString.
		assert(context != null): "Null context in ULVerbCellView";
		String conjugations = " " + context.getString(R.string.conjugations_label);
		SpannableString conjugationsSpan = new SpannableString(conjugations);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ULTheme.LIGHT_TEXT_COLOR);
		// Both spans cover only the appended label, so the verb keeps its own spans after
		// concatenation.
		conjugationsSpan.setSpan(foregroundColorSpan, 0, conjugationsSpan.length(), 0);
		StyleSpan italicsStyleSpan = new StyleSpan(Typeface.ITALIC);
		conjugationsSpan.setSpan(italicsStyleSpan, 0, conjugationsSpan.length(), 0);
		return TextUtils.concat(parsedVerb, conjugationsSpan);
	}
	
	/**
	 * Does nothing if the layout has no text_view.
	 */
	public void setText(CharSequence text){		
		TextView textView = (TextView)findViewById(R.id.text_view);
		if(textView != null)
			textView.setText(text);
	}
	
	/**
	 * Call this after the cell model is set, because the last step reads the verb from it. Calling
	 * it again resets the expanded flag and installs a fresh movement method.
	 */
	public void initialize(){
		setExpanded(false);
		
		TextView textView = (TextView)findViewById(R.id.text_view);
		if(textView != null){
			ULVerbMovementMethod movementMethod = new ULVerbMovementMethod(this);
			textView.setMovementMethod(movementMethod);
			textView.setOnTouchListener(this);
			textView.setBackgroundColor(Color.WHITE);
		}
		
		setText(getText());
	}
	
	/**
	 * Returning false leaves the event unconsumed, so the TextView's own touch handling still
	 * runs, and that handling passes the event to the movement method.
	 */
	public boolean onTouch(View v, MotionEvent event){
		return false;	
	}

	
	/**
	 * Treats the whole text as a single tap target. Only ACTION_UP is handled, and the
	 * superclass's link handling is never called, so every other action returns false.
	 */
	private class ULVerbMovementMethod extends LinkMovementMethod{
		public ULVerbMovementMethod(ULCellView cellView){
			this.cellView = cellView;
		}
		private ULCellView cellView;
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){
			boolean consumed = false;
			
			switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					// The lift counts as consumed whenever a cell view exists, even if no task
					// gets queued. The context must be a ULDictionaryActivity, or the cast throws.
					if(cellView != null){
						ULVerbCellModel _verbCellModel = (ULVerbCellModel)cellView.getCellModel();
						ULJDerivation _verb = _verbCellModel.getVerb();
						ULDictionaryActivity dictionaryActivity = (ULDictionaryActivity)cellView.getContext(); 
						if(dictionaryActivity != null){
							if(_verb != null){
								ULJDictionaryIterator rootDictionaryIterator = _verb.getRootDictionaryIterator();
								if(rootDictionaryIterator != null){
									// A conjugator for the search language is required. The
									// translation-language conjugator may be null, and
									// getFullConjugation then sends pointer 0 in its place.
									ULJConjugator conjugator = dictionaryActivity.getConjugator(rootDictionaryIterator.getSearchLanguage());
									ULJConjugator targetConjugator = dictionaryActivity.getConjugator(rootDictionaryIterator.getTranslationLanguage());
									if(conjugator != null){
										ULConjugationTask conjugationTask = new ULConjugationTask(_verb, conjugator, targetConjugator);
										ULTaskQueue.getInstance().addTask(conjugationTask);
									}
								}
							}
						}
						consumed = true;
					}
					break;	
			}
			return consumed;
		}
	};

	/**
	 * Holds its inputs until execute runs. execute stores the full conjugation, and onPostExecute
	 * later sends it on.
	 */
	private class ULConjugationTask implements ULTaskQueue.ULTask {
		public ULConjugationTask(ULJDerivation verb, ULJConjugator conjugator, ULJConjugator targetConjugator){
			this.verb = verb;
			this.conjugator = conjugator;
			this.targetConjugator = targetConjugator;
		}

		public void cancel() {
		}

		public void execute() throws Exception {
			this.fullConjugation = conjugator.getFullConjugation(verb, targetConjugator);
		}

		public void onFailure(Throwable t) {
		}

		/**
		 * getContext here is the enclosing cell view's context. The screen starts only if the
		 * system can resolve the intent; the result travels under FULL_CONJUGATION_KEY, followed
		 * by a slide-left transition.
		 */
		public void onPostExecute() {
			Context _context = getContext();
			if (_context instanceof ULDictionaryActivity){
				ULDictionaryActivity dictionaryActivity = (ULDictionaryActivity)_context;
				PackageManager packageManager = dictionaryActivity.getPackageManager();
				Intent intent = new Intent(getContext(), ULConjugationActivity.class);
				if(packageManager != null && intent.resolveActivity(packageManager) != null){
					Bundle extras= new Bundle();
					extras.putParcelable(ULConjugationActivity.FULL_CONJUGATION_KEY, fullConjugation);
					intent.putExtras(extras);
					dictionaryActivity.startActivity(intent);
					dictionaryActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
			}
		}

		public void onPreExecute() {
		}
		
		private ULJDerivation verb;
		private ULJConjugator conjugator;
		private ULJConjugator targetConjugator;
		private ULJFullConjugation fullConjugation;
	};
}
