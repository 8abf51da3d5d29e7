package com.torritra.s3helper;

import android.content.Context;

import com.torritra.util.Utils;

import java.io.File;
import java.net.URI;

/**
 * One issue file on S3, named by its path-style URL (http://host/bucket/key), and where it is kept
 * on the device.
 *
 * The local file of http://host/bucket/prefix/full_pages.zip for product P is
 * &lt;folder&gt;/P/full_pages/full_pages.zip, where folder is the app's files folder "issues" unless
 * the caller names another. A zip is unzipped into &lt;folder&gt;/P, so it holds one top folder named
 * like the file without its extension ("full_pages/", "preview_pages/") with the page images and
 * a "thumbs/" subfolder; the pages then lie next to where the zip was.
 */
public class S3Url {
	private static final String ISSUES_FOLDER = "issues";

	private final String mUrl;
	private final String mProductId;
	private final String mMAZProductId;
	private final String mLocalFolder;
	private String mBucket = "";
	private String mKey = "";

	/**
	 * @param localFolder folder that holds the products' files, or null for the app's own
	 */
	public S3Url(String url, String productId, String mazProductId, String localFolder) {
		mUrl = url;
		mProductId = productId;
		mMAZProductId = mazProductId;
		mLocalFolder = localFolder;
		try {
			// Path style: the first path segment is the bucket, the rest the key.
			String path = new URI(url).getPath();
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			int slash = path.indexOf('/');
			if (slash >= 0) {
				mBucket = path.substring(0, slash);
				mKey = path.substring(slash + 1);
			} else {
				mBucket = path;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public String getBucket() {
		return mBucket;
	}

	public String getKey(Context context) {
		return mKey;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getMAZProductId() {
		return mMAZProductId;
	}

	public String getLocalFileName(Context context) {
		String fileName = new File(mKey).getName();
		int dot = fileName.lastIndexOf('.');
		String folderName = dot > 0 ? fileName.substring(0, dot) : fileName;
		File root = mLocalFolder != null ? new File(mLocalFolder) : new File(context.getFilesDir(), ISSUES_FOLDER);
		String product = (mProductId != null && !mProductId.isEmpty()) ? mProductId : Utils.makeHashKey(mBucket + "/" + mKey);
		return new File(new File(new File(root, product), folderName), fileName).getAbsolutePath();
	}

	/**
	 * A file in the cache folder, named from the URL, for a download that is moved into place when
	 * it is complete.
	 */
	public String getTempFileName(Context context) {
		return new File(new File(context.getCacheDir(), "s3downloads"), Utils.makeHashKey(mUrl) + ".part").getAbsolutePath();
	}
}
