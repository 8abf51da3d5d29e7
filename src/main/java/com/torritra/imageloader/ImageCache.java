package com.torritra.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, keyed by the string form of what was loaded. One instance is
 * kept across configuration changes in a retained fragment of the activity.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Settings of a new cache.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams() {
		}

		/**
		 * Sizes the memory cache to a share of the memory the runtime gives the app, for example
		 * 0.25f of 64MB gives 16MB.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in kilobytes, like memCacheSize.
				final int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	/**
	 * Returns the cache kept in the retained fragment of this manager, creating the fragment and the
	 * cache the first time.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}

		ImageCache imageCache = (ImageCache) retainFragment.getObject();
		if (imageCache == null) {
			imageCache = new ImageCache(cacheParams);
			retainFragment.setObject(imageCache);
		}
		return imageCache;
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		synchronized (mMemoryCache) {
			if (mMemoryCache.get(data) == null) {
				mMemoryCache.put(data, bitmap);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		synchronized (mMemoryCache) {
			return mMemoryCache.get(data);
		}
	}

	public void clearCache() {
		synchronized (mMemoryCache) {
			mMemoryCache.evictAll();
		}
	}

	/**
	 * A fragment without a view that survives configuration changes and holds one object for its
	 * activity.
	 */
	public static class RetainFragment extends Fragment {
		private Object mObject;

		public RetainFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setObject(Object object) {
			mObject = object;
		}

		public Object getObject() {
			return mObject;
		}
	}
}
