package com.torritra.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads images of S3 files (S3Url) into ImageViews off the main thread. A file is fetched into its
 * local file (again when S3's copy changed), decoded at the fetcher's image size and kept in the
 * memory cache.
 */
public class ImageFetcher {
	private static final int FADE_IN_TIME = 200;

	private final Context mContext;
	private final Resources mResources;
	private final int mImageWidth;
	private final int mImageHeight;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;

	/**
	 * Images are decoded no smaller than needed for imageSize by imageSize.
	 */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mResources = context.getResources();
		mImageWidth = imageSize;
		mImageHeight = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	/**
	 * Shown in the view while its image loads.
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * When set, loads in progress stop at their next step and set nothing.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		// S3Downloader writes the files itself, and the memory cache has nothing to write out, so
		// nothing is pending here.
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
			mImageCache = null;
		}
	}

	/**
	 * Shows the image of the S3Url in the view: at once when it is in the memory cache, otherwise
	 * the loading image first. A later call for the same view cancels this load.
	 */
	public void loadImage(S3Url data, ImageView imageView) {
		if (data == null) {
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(data.getUrl());
		}

		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns false when the view already loads this same data; otherwise cancels its load, if
	 * any, and returns true.
	 */
	private static boolean cancelPotentialWork(S3Url data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (!bitmapWorkerTask.data.getUrl().equals(data.getUrl())) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Fetches an S3 file into its local file, where other screens read it too, as the app downloads
	 * its issue files: again only when S3's copy changed. One at a time, so that two loads of one file
	 * do not both append to it. Returns the file, or null when there is none.
	 */
	private synchronized File downloadFromS3(S3Url s3Url) {
		new S3Downloader(mContext, s3Url, true, false).run();
		File file = new File(s3Url.getLocalFileName(mContext));
		return file.exists() ? file : null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final S3Url data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(S3Url data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			final String dataString = data.getUrl();
			Bitmap bitmap = null;

			if (!isCancelled() && !mExitTasksEarly) {
				File file = downloadFromS3(data);
				if (file != null && !isCancelled() && !mExitTasksEarly) {
					bitmap = ImageResizer.decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
				}
			}

			final ImageCache imageCache = mImageCache;
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToCache(dataString, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || mExitTasksEarly) {
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * The view, if it still waits for this task rather than for a later one.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
	}

	/**
	 * The loading image of a view, which also names the task that loads the view's image.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
