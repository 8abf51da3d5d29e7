package com.torritra.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.imageloader.ImageResizer;
import com.torritra.provider.PublicationProvider;
import com.torritra.reader.MazReader;
import com.torritra.res.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the reader: the page image, loaded from its file off the main thread, with the
 * page's links from the links table drawn over it. A tap on a link opens it through the reader;
 * other taps go to the OnTouchListener.
 *
 * A link's rectangle (link_x1, link_y1)-(link_x2, link_y2) is in pixels of the page image file.
 */
public class CustomImageView extends ImageView {

	/**
	 * Told of the taps on the page that hit none of its links.
	 */
	public interface OnTouchListener {
		void onTapOutsideLinks(CustomImageView view, MotionEvent event);
	}

	/**
	 * One row of the links table.
	 */
	private static class Link {
		final RectF rect;
		final String url;
		final String type;
		final boolean autoTrigger;
		final boolean fullScreen;

		Link(RectF rect, String url, String type, boolean autoTrigger, boolean fullScreen) {
			this.rect = rect;
			this.url = url;
			this.type = type;
			this.autoTrigger = autoTrigger;
			this.fullScreen = fullScreen;
		}
	}

	private ProgressBar mProgressBar;
	private MazReader mReader;
	private int mPage = -1;
	private final List<Link> mLinks = new ArrayList<Link>();

	private LoadImageTask mLoadTask;
	/**
	 * Size of the page image file, which the link rectangles refer to; 0 until it is loaded.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;

	private boolean mVisibleToUser = false;
	private boolean mShowLinkIcons = false;
	private OnTouchListener mOnTouchListener;
	private GestureDetector mGestureDetector;
	private Drawable mGlow;

	public CustomImageView(Context context) {
		super(context);
		init(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Link link = getLinkAt(e.getX(), e.getY());
				if (link != null) {
					openLink(link);
				} else if (mOnTouchListener != null) {
					mOnTouchListener.onTapOutsideLinks(CustomImageView.this, e);
				}
				return true;
			}
		});
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public void setOnTouchListener(OnTouchListener listener) {
		mOnTouchListener = listener;
	}

	/**
	 * Names the reader, the page index this view shows (-1 for none) and its place, and reads the
	 * page's links. The halves of a spread are aligned on the fold between them.
	 */
	public void setReaderData(MazReader reader, int page, MazReader.PageType pageType) {
		mReader = reader;
		mPage = page;
		if (pageType == MazReader.PageType.LEFT_PAGE) {
			setScaleType(ScaleType.FIT_END);
		} else if (pageType == MazReader.PageType.RIGHT_PAGE) {
			setScaleType(ScaleType.FIT_START);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}
		loadLinks();
	}

	private void loadLinks() {
		mLinks.clear();
		if (mReader == null || mPage < 0 || mReader.getProductId() == null) {
			return;
		}

		Uri linksUri = Uri.withAppendedPath(PublicationProvider.LinkData.CONTENT_ID_URI_BASE,
				Uri.encode(mReader.getProductId()));
		Cursor cursor = getContext().getContentResolver().query(linksUri, null,
				PublicationProvider.LinkData.PAGE + " = ?",
				new String[] { String.valueOf(mReader.getPageNumber(mPage)) }, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				RectF rect = new RectF(
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_X1)),
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_Y1)),
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_X2)),
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_Y2)));
				mLinks.add(new Link(rect,
						cursor.getString(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_URL)),
						cursor.getString(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_TYPE)),
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_AUTO_TRIGGER)) != 0,
						cursor.getInt(cursor.getColumnIndex(PublicationProvider.LinkData.LINK_FULL_SCREEN)) != 0));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Loads the page file, decoded no larger than the screen needs; null clears the view.
	 */
	public void loadImage(String path) {
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
			mLoadTask = null;
		}

		if (path == null) {
			setImageDrawable(null);
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
			return;
		}

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mLoadTask = new LoadImageTask(path, metrics.widthPixels, metrics.heightPixels);
		mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Whether the page is on screen, and whether the link icons are drawn along with the link
	 * highlights (single pages only; a half of a spread is too small for them).
	 */
	public void setVisibleToUser(boolean isVisible, boolean showLinkIcons) {
		mVisibleToUser = isVisible;
		mShowLinkIcons = showLinkIcons;
		invalidate();
	}

	/**
	 * Opens the first link of the page marked to open by itself, when the page is on screen.
	 * Returns true when one was opened.
	 */
	public boolean autoTriggerLink() {
		if (!mVisibleToUser || mReader == null) {
			return false;
		}
		for (Link link : mLinks) {
			if (link.autoTrigger) {
				openLink(link);
				return true;
			}
		}
		return false;
	}

	private void openLink(Link link) {
		if (mReader != null) {
			mReader.openLink(link.type, link.url, link.fullScreen);
		}
	}

	/**
	 * Stops a load in progress and lets go of the page image.
	 */
	public void onDestroy() {
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
		setImageDrawable(null);
	}

	/**
	 * Where the link is drawn in this view, or null while the page image is not loaded.
	 */
	private RectF getLinkRectInView(Link link) {
		Drawable drawable = getDrawable();
		if (drawable == null || mImageWidth <= 0 || mImageHeight <= 0) {
			return null;
		}
		// From file pixels to the pixels of the (sub-sampled) bitmap, then through the image
		// matrix that the scale type sets.
		float scaleX = (float) drawable.getIntrinsicWidth() / mImageWidth;
		float scaleY = (float) drawable.getIntrinsicHeight() / mImageHeight;
		RectF rect = new RectF(link.rect.left * scaleX, link.rect.top * scaleY,
				link.rect.right * scaleX, link.rect.bottom * scaleY);
		getImageMatrix().mapRect(rect);
		rect.offset(getPaddingLeft(), getPaddingTop());
		return rect;
	}

	private Link getLinkAt(float x, float y) {
		for (Link link : mLinks) {
			RectF rect = getLinkRectInView(link);
			if (rect != null && rect.contains(x, y)) {
				return link;
			}
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mLinks.isEmpty()) {
			return;
		}
		if (mGlow == null) {
			mGlow = getResources().getDrawable(Res.drawable.glow);
		}
		for (Link link : mLinks) {
			RectF rectF = getLinkRectInView(link);
			if (rectF == null) {
				continue;
			}
			Rect rect = new Rect();
			rectF.round(rect);
			mGlow.setBounds(rect);
			mGlow.draw(canvas);

			if (mShowLinkIcons) {
				Drawable icon = getResources().getDrawable(getLinkIconId(link.type));
				int size = Math.min(Math.min(rect.width(), rect.height()),
						icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : rect.width());
				icon.setBounds(rect.left, rect.top, rect.left + size, rect.top + size);
				icon.draw(canvas);
			}
		}
	}

	/**
	 * The icon of a link type, dark_&lt;type&gt; (dark_web, dark_video, dark_page...), or dark_default.
	 */
	private int getLinkIconId(String type) {
		int id = 0;
		if (type != null && type.length() > 0) {
			id = getResources().getIdentifier("dark_" + type.toLowerCase(), "drawable", getContext().getPackageName());
		}
		return id != 0 ? id : Res.drawable.dark_default;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mPath;
		private final int mReqWidth;
		private final int mReqHeight;
		private int mFileWidth;
		private int mFileHeight;

		LoadImageTask(String path, int reqWidth, int reqHeight) {
			mPath = path;
			mReqWidth = reqWidth;
			mReqHeight = reqHeight;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPath, options);
			mFileWidth = options.outWidth;
			mFileHeight = options.outHeight;

			if (isCancelled()) {
				return null;
			}
			return ImageResizer.decodeSampledBitmapFromFile(mPath, mReqWidth, mReqHeight);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mLoadTask != this) {
				return;
			}
			mLoadTask = null;
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
			mImageWidth = mFileWidth;
			mImageHeight = mFileHeight;
			setImageBitmap(bitmap);
		}
	}
}
