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

import com.torritra.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from HTTP URLs into ImageViews off the main thread. A URL is downloaded once into
 * the app's cache folder, decoded at the fetcher's image size and kept in the memory cache.
 */
public class ImageFetcher {
	private static final String HTTP_CACHE_DIR = "http";
	private static final int FADE_IN_TIME = 200;

	private final Resources mResources;
	private final File mHttpCacheDir;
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
		mResources = context.getResources();
		mHttpCacheDir = new File(context.getCacheDir(), HTTP_CACHE_DIR);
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
		// Downloaded files are renamed into place only once complete, and the memory cache has
		// nothing to write out, so nothing is pending here.
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
			mImageCache = null;
		}
	}

	/**
	 * Shows the image of the URL in the view: at once when it is in the memory cache, otherwise
	 * the loading image first. A later call for the same view cancels this load.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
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
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (!bitmapWorkerTask.data.equals(data)) {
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
	 * Downloads the URL into the cache folder unless it is there already. Returns the file, or null
	 * when the download failed or was stopped.
	 */
	private File downloadToCache(String urlString) {
		File cacheFile = new File(mHttpCacheDir, Utils.makeHashKey(urlString));
		if (cacheFile.exists()) {
			return cacheFile;
		}
		mHttpCacheDir.mkdirs();

		File tempFile = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			// A file of its own, as two views may load the same URL at once.
			tempFile = File.createTempFile(cacheFile.getName(), ".tmp", mHttpCacheDir);
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = new BufferedInputStream(urlConnection.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(tempFile));

			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (mExitTasksEarly) {
					return null;
				}
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			complete = tempFile.renameTo(cacheFile);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (!complete && tempFile != null) {
				tempFile.delete();
			}
		}
		return complete ? cacheFile : null;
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
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			if (!isCancelled() && !mExitTasksEarly) {
				File file = downloadToCache(dataString);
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
