package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's Roboto Medium font, loaded from the assets.
 */
public class CustomTextView extends TextView {
	static final String FONT_ASSET = "fonts/Roboto-Medium.ttf";

	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (!isInEditMode()) {
			// The style the layout asked for (bold, italic) is kept on the new font.
			setTypeface(getFont(context), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
		}
	}

	/**
	 * The font shared by the app's custom views.
	 */
	static Typeface getFont(Context context) {
		return Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
	}
}
