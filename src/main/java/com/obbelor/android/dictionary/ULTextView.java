package com.obbelor.android.dictionary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULJRenderer;

import java.util.ArrayList;

/**
 * Text view of a dictionary cell. A tap on a collapsed cell expands it; on an expanded cell a tap
 * on a linked word runs its link and a tap elsewhere collapses the cell. It also draws the boxes
 * its cell adds around boxed text.
 */
public class ULTextView extends TextView {

	private ULCellView cellView;
	private ArrayList<Rect> boxes = new ArrayList<Rect>();
	private boolean nextClickToSearchDisabled = false;
	private Paint boxPaint;

	public ULTextView(Context context) {
		super(context);
		initializeBoxPaint();
	}

	public ULTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeBoxPaint();
	}

	public ULTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeBoxPaint();
	}

	private void initializeBoxPaint() {
		boxPaint = new Paint();
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(2);
		boxPaint.setColor(ULTheme.LIGHT_TEXT_COLOR);
	}

	/**
	 * Long presses go to the activity's context menu, whose handler calls
	 * disableNextClickToSearch.
	 */
	public void setCellView(ULCellView cellView) {
		this.cellView = cellView;
		if (getContext() instanceof Activity)
			((Activity) getContext()).registerForContextMenu(this);
	}

	/**
	 * The release that ends a long press then does nothing.
	 */
	public void disableNextClickToSearch() {
		nextClickToSearchDisabled = true;
	}

	public void clearBoxes() {
		boxes.clear();
		invalidate();
	}

	public void addBox(Rect box) {
		boxes.add(box);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Rect box : boxes)
			canvas.drawRect(box, boxPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (cellView == null)
			return handled;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (nextClickToSearchDisabled) {
				nextClickToSearchDisabled = false;
			} else if (!cellView.isExpanded()) {
				cellView.setExpanded(true);
			} else {
				ULJRenderer.ULClickableSpan span = getClickableSpanAt(event);
				if (span != null)
					span.onClick(this);
				else
					cellView.setExpanded(false);
			}
		}
		return true;
	}

	private ULJRenderer.ULClickableSpan getClickableSpanAt(MotionEvent event) {
		Layout layout = getLayout();
		if (layout == null || !(getText() instanceof Spanned))
			return null;
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		if (x > layout.getLineRight(line))
			return null;
		ULJRenderer.ULClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ULJRenderer.ULClickableSpan.class);
		return spans.length > 0 ? spans[0] : null;
	}
}
