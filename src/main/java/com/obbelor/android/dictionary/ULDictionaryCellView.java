/*
 * Displays one dictionary entry in a list cell, in one of two forms. Collapsed, it shows the
 * headword and preview definitions, rendered immediately through getRenderer(). Expanded, it shows
 * a spinner while a ULDictionaryRenderingTask on ULTaskQueue renders the full entry, then swaps in
 * the result in onPostExecute. setExpanded sets view visibility and then calls
 * showCurrentStyledText, and initialize picks the starting state from the model. Once the expanded
 * text has been laid out, a rectangle is added around the lines covered by each ULBoxSpan.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULBoxSpan;
import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJDictionaryIterator;
import com.obbelor.android.ulapi.ULJRenderer;

public class ULDictionaryCellView extends ULCellView {
	
	/*
	 * Inflates a dictionary cell from its layout resource
	 */
	public static ULDictionaryCellView create(Context c) {
		// The cast requires the root of dictionary_cell to be a ULDictionaryCellView. Inflating
		// with a null parent means the root's layout params are not resolved against any parent.
		return (ULDictionaryCellView) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dictionary_cell, null);
	}
	
	public ULDictionaryCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ULDictionaryCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ULDictionaryCellView(Context context) {
		super(context);
	}
	
	/**
	 * Renders the same preview definitions as getDefinitionsText. When no renderer is set it
	 * returns an empty SpannableString, so callers can set it on a view without a null check. The
	 * cell model must be a non-null ULDictionaryCellModel, otherwise the cast or the iterator
	 * lookup fails.
	 */
	public SpannableString getCollapsedText() {
		ULDictionaryCellModel model = (ULDictionaryCellModel) getCellModel();
		ULJDictionaryIterator iterator = model.getDictionaryIterator();
		
		ULJRenderer renderer = getRenderer();
		if ((renderer != null)) {
			return renderer.renderPreviewDefinitions(iterator);
		} else {
			return new SpannableString("");
		}
	}

	/**
	 * Uses the model's single dictionary iterator, the same one the definition preview reads.
	 */
	public SpannableString getHeadwordText() {
		ULDictionaryCellModel model = (ULDictionaryCellModel) getCellModel();
		ULJDictionaryIterator iterator = model.getDictionaryIterator();
		
		ULJRenderer renderer = getRenderer();
		if ((renderer != null)) {
			return renderer.renderPreviewHeadword(iterator);
		} else {
			return new SpannableString("");
		}
	}
	
	public SpannableString getDefinitionsText() {
		ULDictionaryCellModel model = (ULDictionaryCellModel) getCellModel();
		ULJDictionaryIterator iterator = model.getDictionaryIterator();
		
		ULJRenderer renderer = getRenderer();
		if ((renderer != null)) {
			return renderer.renderPreviewDefinitions(iterator);
		} else {
			return new SpannableString("");
		}
	}
	
	/**
	 * In expanded mode no text is set here; a task is queued and its onPostExecute fills the view.
	 * In collapsed mode both previews are set synchronously, and only when both views exist.
	 */
	public void showCurrentStyledText() {
		if (isExpanded()) {
			ULTextView expandedTextView = (ULTextView) findViewById(R.id.expanded_view);
			if (expandedTextView != null) {
				ULDictionaryCellModel model = (ULDictionaryCellModel) getCellModel();
				
				ULJDictionaryIterator iterator = model.getDictionaryIterator();
				ULDictionaryNavigator navigator = model.getDictionaryNavigator();
				// Each call queues a new task, so each toggle to expanded queues another render.
				ULDictionaryRenderingTask task = new ULDictionaryRenderingTask(iterator, navigator);
				ULTaskQueue.getInstance().addTask(task);
			}
		} else {
			ULTextView headwordTextView = (ULTextView) findViewById(R.id.headword_view);
			ULTextView definitionTextView = (ULTextView) findViewById(R.id.definition_view);
			
			if ((headwordTextView != null) && (definitionTextView != null)) {
				headwordTextView.setText(getHeadwordText(), TextView.BufferType.SPANNABLE);
				definitionTextView.setText(getDefinitionsText(), TextView.BufferType.SPANNABLE);
			}
		}
	}
	
	@Override 
	public void initialize() {		
		ULDictionaryCellModel model = (ULDictionaryCellModel) getCellModel();
		// A null model gives the collapsed state. Because setExpanded calls showCurrentStyledText,
		// this also triggers the first render.
		setExpanded(model != null && model.shouldAutoExpandView());
			
		ULTextView expandedTextView = (ULTextView) findViewById(R.id.expanded_view);
		if (expandedTextView != null) {
			// onTouch returns false, so touches reach this listener without stopping the views'
			// own handling.
			expandedTextView.setOnTouchListener(this);
			expandedTextView.setCellView(this);
		}
		
		ULTextView headwordTextView = (ULTextView) findViewById(R.id.headword_view);
		if (headwordTextView != null) {
			headwordTextView.setOnTouchListener(this);
			headwordTextView.setCellView(this);
		}
		
		ULTextView definitionTextView = (ULTextView) findViewById(R.id.definition_view);
		if (definitionTextView != null) {
			definitionTextView.setOnTouchListener(this);
			definitionTextView.setCellView(this);
		}
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);

		ULTextView expandedTextView = (ULTextView) findViewById(R.id.expanded_view);
		TextView headwordTextView = (TextView) findViewById(R.id.headword_view);
		TextView definitionTextView = (TextView) findViewById(R.id.definition_view);
		ProgressBar spinner = (ProgressBar) findViewById(R.id.dictionary_cell_view_spinner);

		if (expanded) {
			headwordTextView.setVisibility(View.GONE);
			definitionTextView.setVisibility(View.GONE);
			expandedTextView.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		} else {
			headwordTextView.setVisibility(View.VISIBLE);
			definitionTextView.setVisibility(View.VISIBLE);
			expandedTextView.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
		
		// Runs after the visibility changes, so collapsed text lands in views that are already
		// visible and expanded rendering starts with the spinner showing.
		showCurrentStyledText();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * execute fills renderedText and onPostExecute consumes it. If no renderer is set,
	 * renderedText stays null and the expanded view is cleared.
	 */
	private class ULDictionaryRenderingTask implements ULTaskQueue.ULTask {
		private SpannableString renderedText;
		private ULJDictionaryIterator dictionaryIterator;
		private ULDictionaryNavigator dictionaryNavigator;
		
		public ULDictionaryRenderingTask(ULJDictionaryIterator _dictionaryIterator, ULDictionaryNavigator _dictionaryNavigator) {
			dictionaryIterator = _dictionaryIterator;
			dictionaryNavigator = _dictionaryNavigator;
		}
		
		@Override
		public void execute() throws Exception {
			ULJRenderer renderer = getRenderer();
			if (renderer != null) {				
				renderedText = renderer.render(dictionaryIterator, dictionaryNavigator);
			}
		}

		@Override
		public void cancel() {}

		@Override
		public void onFailure(Throwable e) {}

		@Override
		public void onPreExecute() {
			
		}

		@Override
		public void onPostExecute() {
			ProgressBar spinner = (ProgressBar) ULDictionaryCellView.this.findViewById(R.id.dictionary_cell_view_spinner);
			spinner.setVisibility(View.GONE);

			final ULTextView expandedTextView = (ULTextView) ULDictionaryCellView.this.findViewById(R.id.expanded_view);

			expandedTextView.setVisibility(View.VISIBLE);
			// Boxes from an earlier render are cleared before the new text is set, so stale
			// rectangles do not outlive their text.
			expandedTextView.clearBoxes();
			expandedTextView.setText(renderedText, TextView.BufferType.SPANNABLE);
			
			ViewTreeObserver observer = expandedTextView.getViewTreeObserver();
			// A Layout exists only after the text has been measured, so box positions are computed
			// in a global layout callback rather than here.
			if (observer != null && renderedText != null) {
				// The listener removes itself once it has added the boxes, so a later layout pass
				// or a re-render does not add them again.
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Layout layout = expandedTextView.getLayout();
						// While the layout is still null, the listener stays registered and tries
						// again on the next layout pass.
						if (layout != null) {
							ULBoxSpan[] boxSpans = renderedText.getSpans(0, renderedText.length(), ULBoxSpan.class);
							for (ULBoxSpan boxSpan : boxSpans) {
								int start = renderedText.getSpanStart(boxSpan);
								int end = renderedText.getSpanEnd(boxSpan);
								
								int startLineNumber = layout.getLineForOffset(start);
								int startY = layout.getLineTop(startLineNumber);
								
								int endLineNumber = layout.getLineForOffset(end - 1);
								int endY = layout.getLineBottom(endLineNumber);
								
								// Layout coordinates start at the text, not the view, so the top
								// padding is added. Each box spans the full width less 10 px per
								// side; a 500 px view gives x from 10 to 490.
								int yOffset = expandedTextView.getPaddingTop();
								int xPadding = 10;
								Rect boundingBox = new Rect(xPadding,  startY + yOffset, expandedTextView.getWidth() - xPadding, endY + yOffset);
								expandedTextView.addBox(boundingBox);
							}
							expandedTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}
		}
	}
}
