package com.zalnolin.mazsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A first-run help bubble: a rounded text body with an arrow on one side, added in code to a
 * RelativeLayout. The arrow drawable is mazsdk_bubble_arrow_&lt;type&gt;, the text uses the style
 * mazsdk_help_bubble_text_style on the white rounded help background.
 */
public class HelpBubbleView extends LinearLayout {

	/**
	 * Side and corner of the bubble that the arrow sits on. TOP types point up at something above
	 * the bubble, BOTTOM types point down, RIGHT points to the right.
	 */
	public static enum HelpBubbleType {
		TOP, TOP_LEFT, BOTTOM, BOTTOM_RIGHT, RIGHT;

		String getArrowDrawableKey() {
			return "mazsdk_bubble_arrow_" + name().toLowerCase(Locale.US);
		}
	}

	private final HelpBubbleType mType;
	private final TextView mTextView;
	private final ImageView mArrowView;

	public HelpBubbleView(Context context, String text, HelpBubbleType type) {
		super(context);
		mType = type;

		mTextView = new TextView(context);
		mTextView.setTextAppearance(context, StreamUtils.getInstance().getStyleFromKey("mazsdk_help_bubble_text_style"));
		mTextView.setBackgroundDrawable(StreamUtils.getInstance().getDrawableFromKey("mazsdk_streamhelp_whiteroundedbackground"));
		mTextView.setText(text);

		mArrowView = new ImageView(context);
		mArrowView.setImageDrawable(StreamUtils.getInstance().getDrawableFromKey(type.getArrowDrawableKey()));

		LinearLayout.LayoutParams textParams;
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (type == HelpBubbleType.RIGHT) {
			setOrientation(LinearLayout.HORIZONTAL);
			// The body takes the width the caller gives the bubble, less the arrow.
			textParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textParams.gravity = Gravity.CENTER_VERTICAL;
			arrowParams.gravity = Gravity.CENTER_VERTICAL;
		}
		else {
			setOrientation(LinearLayout.VERTICAL);
			// The body wraps its text and keeps to the arrow's side when the caller gives the
			// bubble a fixed width.
			textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			switch (type) {
			case TOP_LEFT:
				textParams.gravity = Gravity.LEFT;
				arrowParams.gravity = Gravity.LEFT;
				break;
			case BOTTOM_RIGHT:
				textParams.gravity = Gravity.RIGHT;
				arrowParams.gravity = Gravity.RIGHT;
				break;
			default:
				textParams.gravity = Gravity.CENTER_HORIZONTAL;
				arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
				break;
			}
		}

		switch (type) {
		case TOP:
		case TOP_LEFT:
			addView(mArrowView, arrowParams);
			addView(mTextView, textParams);
			break;
		default:
			addView(mTextView, textParams);
			addView(mArrowView, arrowParams);
			break;
		}
	}

	/**
	 * Places the bubble in its RelativeLayout parent so that the arrow points at an anchor, and
	 * keeps the bubble inside the parent.
	 * @param horizontal - x of the anchor: from the left edge of the parent, or from its right
	 * edge for BOTTOM_RIGHT and RIGHT.
	 * @param vertical - for TOP types the top margin of the bubble (the arrow tip), for BOTTOM types
	 * its bottom margin, for RIGHT the y of the anchor from the top.
	 * @param rootWidth - width of the parent.
	 * @param rootHeight - height of the parent.
	 */
	public void applyMargins(int horizontal, int vertical, int rootWidth, int rootHeight) {
		measure(MeasureSpec.makeMeasureSpec(rootWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(rootHeight, MeasureSpec.AT_MOST));
		int bubbleWidth = getMeasuredWidth();
		int bubbleHeight = getMeasuredHeight();
		int arrowWidth = mArrowView.getMeasuredWidth();

		int anchorFromLeft = horizontal;
		if (mType == HelpBubbleType.BOTTOM_RIGHT || mType == HelpBubbleType.RIGHT) {
			anchorFromLeft = rootWidth - horizontal;
		}

		// Where the arrow's tip lies across the arrow drawable, and where the arrow sits in the
		// bubble before it is moved: corner arrows have their tip at their outer edge.
		int tipInArrow;
		int arrowLeft;
		switch (mType) {
		case TOP_LEFT:
			tipInArrow = 0;
			arrowLeft = 0;
			break;
		case BOTTOM_RIGHT:
			tipInArrow = arrowWidth;
			arrowLeft = bubbleWidth - arrowWidth;
			break;
		default:
			tipInArrow = arrowWidth / 2;
			arrowLeft = (bubbleWidth - arrowWidth) / 2;
			break;
		}

		int left;
		if (mType == HelpBubbleType.RIGHT) {
			left = anchorFromLeft - bubbleWidth;
		}
		else {
			left = anchorFromLeft - arrowLeft - tipInArrow;
		}
		left = Math.max(0, Math.min(left, rootWidth - bubbleWidth));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.leftMargin = left;
		switch (mType) {
		case TOP:
		case TOP_LEFT:
			params.topMargin = vertical;
			break;
		case RIGHT:
			params.topMargin = vertical - bubbleHeight / 2;
			break;
		default:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = vertical;
			break;
		}
		setLayoutParams(params);

		if (mType != HelpBubbleType.RIGHT) {
			// The arrow moves along the edge to stay over the anchor when the bubble was pushed
			// back inside the parent.
			LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) mArrowView.getLayoutParams();
			arrowParams.gravity = Gravity.LEFT;
			arrowParams.leftMargin = Math.max(0, Math.min(anchorFromLeft - left - tipInArrow,
					bubbleWidth - arrowWidth));
			mArrowView.setLayoutParams(arrowParams);
		}
	}
}
