/*
 * Downloads one S3 object to a local file on whatever thread runs it. When downloadIfModified is
 * set, it compares the remote last-modified time with SharedPreferences records and skips
 * unchanged objects. Partial files are resumed with a ranged request, and progress goes as an
 * integer percent to an optional content URI. Finished downloads are moved from the temp path if
 * one was used, unzipped when they end in .zip, recorded and logged. The finally block notifies
 * the notification URI and sets the done flag on every exit, so the setters must be called before
 * run.
 */
package com.torritra.s3helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.torritra.analytics.MAZAnalytics;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class S3Downloader implements Runnable {
	/**
	 * One private preferences file, named after this class, holds two records per URL.
	 */
	private static final String DOWNLOADER_PREFERENCES = S3Downloader.class.getSimpleName();
	private static final String DOWNLOAD_STARTED_PREFIX = "download_started:";
	
	/**
	 * The loop reaches 100 at the last byte, so a finished transfer reports DOWNLOAD_COMPLETE
	 * without a separate step; 101 is reported only after a successful unzip.
	 */
	public static final int DOWNLOAD_COMPLETE = 100;
	public static final int DOWNLOAD_AND_UNZIP_COMPLETE = 101;
	
	private Context mContext = null;
	private Uri mProgressUri = null;
	private String mProgressKey = null;
	private Uri mNotificationUri = null;
	private S3Url mS3Url = null;
	private boolean mDownloadIfModified = false;
	/**
	 * Written at the end of run on the worker thread and read through isDone by other threads.
	 */
	private volatile boolean mIsDone = false;
	private boolean mUseTemp = false;
	
	public S3Downloader(Context context, S3Url s3Url, boolean downloadIfModified, boolean useTemp) {
		mContext = context;
		mS3Url = s3Url;
		mDownloadIfModified = downloadIfModified;
		mUseTemp = useTemp;
	}
	
	public synchronized S3Url getS3Url() {
		return mS3Url;
	}
	
	public synchronized void setProgressUri(Uri progressUri, String progressKey) {
		mProgressUri = progressUri;
		mProgressKey = progressKey;
	}
	
	public synchronized void setNotificationUri(Uri notificationUri) {
		mNotificationUri = notificationUri;
	}
	
	public synchronized boolean isDone() {
		return mIsDone;
	}
	
	public void run() {
		MagAppZineApp theApp = (MagAppZineApp)mContext.getApplicationContext();
		String key = mS3Url.getKey(mContext);
		
		try {
			// Determine if the download should restart based on modification time
			long downloadModifiedDate = 0;
			S3Object s3Object = null;
			boolean restartDownload = false;
			if (mDownloadIfModified) {
				try {
					SharedPreferences prefs = mContext.getSharedPreferences(
							DOWNLOADER_PREFERENCES, Context.MODE_PRIVATE);
	
					// Modification date stored after the last completed download
					String downloadKey = Utils.makeHashKey(mS3Url.getUrl());
					// The hashed URL key holds the modified time of the last completed download,
					// and the hashed prefix+URL key holds the modified time of the download now in
					// progress.
					long prevModifiedDate = prefs.getLong(downloadKey, 0);
	
					// Compare to the remote object's modification date
					GetObjectRequest s3Request = new GetObjectRequest(mS3Url.getBucket(), key);
					s3Object = theApp.getS3Client().getObject(s3Request);
					downloadModifiedDate = s3Object.getObjectMetadata().getLastModified().getTime();
					// An equal or older remote time ends the run without touching the file or the
					// progress URI.
					if (downloadModifiedDate <= prevModifiedDate) {
						// Already up to date; listeners are notified in the finally block
						s3Object.getObjectContent().close();
						return;
					}
					
					// Determine if the download should be restarted based on the new modification date
					downloadKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
					long downloadStartedDate = prefs.getLong(downloadKey, 0);
					// A mismatch means any partial file belongs to another version; for example, a
					// stored 0 (never started) with a remote time of 5000 deletes the existing
					// file and starts again.
					if (downloadStartedDate != downloadModifiedDate) {
						restartDownload = true;
					}
					 
					// Write down if we've started this download
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(downloadKey, downloadModifiedDate);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Create the file
			int progress = 0;	
			S3ObjectInputStream s3InputStream = null;
			BufferedOutputStream writeStream = null;
			FileOutputStream fos = null;
			File file = null;
			long filesize = 0;
			long curSize = 0;
			try {
				file = new File(mUseTemp ? mS3Url.getTempFileName(mContext) : mS3Url.getLocalFileName(mContext));
				if (restartDownload && file.exists()) {
					file.delete();
				}
				
				if (!file.exists()) {
					try {
						File directory = file.getParentFile();
						if (!directory.exists()) {
							directory.mkdirs();
						}
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (file.exists()) {
					curSize = file.length();
				}
				
				// Opened in append mode, so resumed bytes follow what is already on disk.
				fos = new FileOutputStream(file, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			int oldProgress = -1;
			try {
				if (s3Object == null) {
					GetObjectRequest s3Request = new GetObjectRequest(mS3Url.getBucket(), key);
					s3Object = theApp.getS3Client().getObject(s3Request);
				}
				filesize = s3Object.getObjectMetadata().getContentLength();
				// With 40,000 of 100,000 bytes present, the first response is closed and bytes
				// 40000 through 99999 are requested; the range end is inclusive, hence filesize-1.
				if (curSize < filesize) {
					if (curSize > 0) {
						// Attempt to resume the download where it left off
						s3Object.getObjectContent().close();
						GetObjectRequest s3Request = new GetObjectRequest(mS3Url.getBucket(), key)
								.withRange(curSize, filesize-1);
						s3Object = theApp.getS3Client().getObject(s3Request);
					}
					
					s3InputStream = s3Object.getObjectContent();
					writeStream = new BufferedOutputStream(fos, 8192);
					byte[] fileBuffer = new byte[1024];
					int readByte = 0;
					while ((readByte = s3InputStream.read(fileBuffer)) > 0) {
						writeStream.write(fileBuffer, 0, readByte);
						curSize += readByte;
						// For example, 50,000 of 100,000 gives 50. A URI update is sent only when
						// the integer changes, so at most one per percent.
						progress = (int)(1.0*curSize/filesize*100);
						if (progress != oldProgress) {
							if (mProgressUri != null) {
								ContentValues update = new ContentValues();
								update.put(mProgressKey, progress);
								mContext.getContentResolver().update(mProgressUri, update, null, null);
							}
							oldProgress = progress;
						}
					}
				} else {
					// A file at least as long as the object counts as complete without reading any
					// bytes.
					progress = DOWNLOAD_COMPLETE;
					s3Object.getObjectContent().close();
				}
			} catch (IOException e) {
				// Errors are printed and swallowed; progress stays below 100, so the completion
				// steps are skipped and the partial file is kept for the next resume.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (writeStream != null) {
						writeStream.close();
					}
					if (s3InputStream != null) {
						s3InputStream.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException ioe) {
				}
			}
			
			// If the file is still 0 bytes, the download never started
			if (file != null && file.exists() && file.length() == 0) {
				// Removing an empty file makes the next run start at zero bytes.
				file.delete();
			}
			
			if (progress == DOWNLOAD_COMPLETE) {
				// Rename the temporary file back and unzip and delete any zip files
				if (mUseTemp) {
					// The rename is not checked; the unzip and delete below use the moved file.
					File localFile = new File(mS3Url.getLocalFileName(mContext));
					localFile.getParentFile().mkdirs();
					file.renameTo(localFile);
					file = localFile;
				}
				String downloadFilename = file.getAbsolutePath();
				if (downloadFilename.endsWith(".zip")) {
					// The archive unzips into the grandparent of its folder and is deleted either
					// way; a failed unzip reports 0, so a later run downloads it again.
					if (Utils.unZipFile(downloadFilename, file.getParentFile().getParent())) {
						progress = DOWNLOAD_AND_UNZIP_COMPLETE;
					} else {
						progress = 0;
					}
					file.delete();
				}
				
				// A value already sent from the loop is not sent again; 101, 0, or the 100 of a
				// file that was already complete still needs sending.
				if (progress != oldProgress) {
					if (mProgressUri != null) {
						ContentValues update = new ContentValues();
						update.put(mProgressKey, progress);
						mContext.getContentResolver().update(mProgressUri, update, null, null);
					}
				}
				
				// If download succeeded and we're tracking the date, save it
				if (mDownloadIfModified && progress >= DOWNLOAD_COMPLETE) {
					try {
						SharedPreferences prefs = mContext.getSharedPreferences(
								DOWNLOADER_PREFERENCES, Context.MODE_PRIVATE);
						String downloadKey = Utils.makeHashKey(mS3Url.getUrl());
						String startedKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove(startedKey);
						editor.putLong(downloadKey, downloadModifiedDate);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Log completed preview and full issue downloads
				if ((mS3Url.getProductId() != null) && !mS3Url.getProductId().isEmpty()) {
					boolean isPreview = key.endsWith("preview_pages.zip");
					if (isPreview || key.endsWith("full_pages.zip")) {
						theApp.logGAEvent(isPreview ? "preview" : "download", mS3Url.getMAZProductId());
						
						Map<String, Object> eventParams = new HashMap<String, Object>();
						eventParams.put("Issue Id", mS3Url.getProductId());
						if(isPreview) {
							MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kPreviewDownloadCompletedEvent, eventParams);
						} else {
							MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kIssueDownloadCompletedEvent, eventParams);
						}
					}
				}
			}
		}
		finally {
			// Runs on every exit path, including the early return for an unchanged object and any
			// exception.
			if (mNotificationUri != null) {
				// We're done, notify anyone listening
				mContext.getContentResolver().notifyChange(mNotificationUri, null);
			}
			mIsDone = true;
		}
	}
}
