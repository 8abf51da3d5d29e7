package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's Roboto Medium font, the same as CustomTextView's.
 */
public class CustomButton extends Button {

	public CustomButton(Context context) {
		super(context);
		init(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (!isInEditMode()) {
			// The style the layout asked for (bold, italic) is kept on the new font.
			setTypeface(CustomTextView.getFont(context), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
		}
	}
}
