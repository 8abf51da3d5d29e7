package com.torritra.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torritra.imageloader.ImageFetcher;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.reader.MazReader;
import com.torritra.res.Res;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.torritra.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cells of the issue grid, one per row of the issues table: cover, title, cover date,
 * description, the download progress and two buttons.
 *
 * The purchase button reads a downloaded issue, shows a download under way, downloads a free or
 * bought issue (a free one is marked bought first) or buys a paid one. The preview button, shown
 * for a paid issue not bought, downloads and then reads its preview pages.
 */
public class IssueGridAdapter extends CursorAdapter {
	private static final Pattern NUMBER = Pattern.compile("(\\d+)");

	private final LayoutInflater mInflater;
	private final ImageFetcher mImageFetcher;
	/**
	 * Phones show the full cover, larger screens the grid cover.
	 */
	private final String mCoverName;

	/**
	 * What the buttons of a cell act on, read from its row when the cell is bound.
	 */
	private static class Issue {
		String productId;
		String mazProductId;
		String name;
		String basePath;
		boolean isLandscape;
		int pageOffset;
		int tocPage;
		int lastReadPage;
		boolean isFree;
		boolean isPurchased;
		int downloadProgress;
		int previewProgress;
	}

	private static class ViewHolder {
		ImageView cover;
		ProgressBar progress;
		TextView title;
		TextView coverDate;
		TextView description;
		Button previewButton;
		Button purchaseButton;
	}

	public IssueGridAdapter(Context context, ImageFetcher imageFetcher) {
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
		mImageFetcher = imageFetcher;
		mCoverName = Utils.isMobileDevice(context) ? "full_cover" : "grid_cover";
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(Res.layout.issue_view, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) view.findViewById(Res.id.issue_icon_image);
		holder.progress = (ProgressBar) view.findViewById(Res.id.download_progress_bar);
		holder.title = (TextView) view.findViewById(Res.id.issue_title);
		holder.coverDate = (TextView) view.findViewById(Res.id.issue_cover_date);
		holder.description = (TextView) view.findViewById(Res.id.issue_description);
		holder.previewButton = (Button) view.findViewById(Res.id.preview_button);
		holder.purchaseButton = (Button) view.findViewById(Res.id.purchase_button);
		holder.previewButton.setOnClickListener(mOnPreviewClick);
		holder.purchaseButton.setOnClickListener(mOnPurchaseClick);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		Issue issue = new Issue();
		issue.productId = cursor.getString(cursor.getColumnIndex(IssueData.PRODUCT_ID));
		issue.mazProductId = cursor.getString(cursor.getColumnIndex(IssueData.MAZ_PRODUCT_ID));
		issue.name = cursor.getString(cursor.getColumnIndex(IssueData.ISSUE_NAME));
		issue.basePath = cursor.getString(cursor.getColumnIndex(IssueData.BASE_PATH));
		issue.isLandscape = cursor.getInt(cursor.getColumnIndex(IssueData.IS_ISSUE_LANDSCAPE)) != 0;
		issue.pageOffset = cursor.getInt(cursor.getColumnIndex(IssueData.PAGE_OFFSET));
		issue.tocPage = cursor.getInt(cursor.getColumnIndex(IssueData.TABLE_OF_CONTENTS));
		issue.lastReadPage = cursor.getInt(cursor.getColumnIndex(IssueData.LAST_READ_PAGE));
		// Free and bought are judged as the storefront's deep link judges them.
		issue.isFree = "0".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(IssueData.ISSUE_PRICE)));
		issue.isPurchased = cursor.getInt(cursor.getColumnIndex(IssueData.PURCHASE_STATUS)) == MagAppZineApp.PurchaseStatus.SUCCESSFUL.value;
		issue.downloadProgress = cursor.getInt(cursor.getColumnIndex(IssueData.DOWNLOAD_PROGRESS));
		issue.previewProgress = cursor.getInt(cursor.getColumnIndex(IssueData.PREVIEW_PROGRESS));

		holder.title.setText(issue.name);
		holder.coverDate.setText(cursor.getString(cursor.getColumnIndex(IssueData.COVER_DATE)));
		holder.description.setText(cursor.getString(cursor.getColumnIndex(IssueData.ISSUE_DESCRIPTION)));
		if (mImageFetcher != null) {
			// Kept at the cover's S3 local file, where the subscription dialogs read it too.
			mImageFetcher.loadImage(new S3Url(MagAppZineApp.getFileUrlWithoutExt(cursor, mCoverName) + ".jpg",
					issue.productId, issue.mazProductId, null), holder.cover);
		}

		// The purchase button
		holder.purchaseButton.setTag(issue);
		holder.purchaseButton.setEnabled(true);
		if (issue.downloadProgress == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) {
			holder.purchaseButton.setText(Res.string.read);
		} else if (issue.downloadProgress == S3Downloader.DOWNLOAD_COMPLETE) {
			holder.purchaseButton.setText(Res.string.processing);
			holder.purchaseButton.setEnabled(false);
		} else if (issue.downloadProgress > 0) {
			// A tap resumes a download that was cut off; one under way goes on.
			holder.purchaseButton.setText(Res.string.downloading);
		} else if (issue.isFree || issue.isPurchased) {
			holder.purchaseButton.setText(Res.string.download);
		} else {
			holder.purchaseButton.setText(context.getString(Res.string.purchase_for) + " "
					+ ((MagAppZineApp) context.getApplicationContext()).getIssueLocalizedPriceFromCursor(cursor));
		}

		// The preview button
		holder.previewButton.setTag(issue);
		holder.previewButton.setEnabled(true);
		if (issue.isFree || issue.isPurchased) {
			holder.previewButton.setVisibility(View.GONE);
		} else {
			holder.previewButton.setVisibility(View.VISIBLE);
			if (issue.previewProgress == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE || issue.previewProgress == 0) {
				holder.previewButton.setText(Res.string.preview);
			} else if (issue.previewProgress == S3Downloader.DOWNLOAD_COMPLETE) {
				holder.previewButton.setText(Res.string.processing);
				holder.previewButton.setEnabled(false);
			} else {
				holder.previewButton.setText(Res.string.downloading);
			}
		}

		// The progress of the download under way, the issue's before the preview's
		int progress = 0;
		if (issue.downloadProgress > 0 && issue.downloadProgress < S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) {
			progress = issue.downloadProgress;
		} else if (holder.previewButton.getVisibility() == View.VISIBLE && issue.previewProgress > 0
				&& issue.previewProgress < S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) {
			progress = issue.previewProgress;
		}
		holder.progress.setProgress(progress);
		holder.progress.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
	}

	private final View.OnClickListener mOnPurchaseClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			Context context = v.getContext();
			MagAppZineApp theApp = (MagAppZineApp) context.getApplicationContext();

			if (issue.downloadProgress == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) {
				openReader(context, issue, false);
			} else if (issue.downloadProgress > 0 || issue.isFree || issue.isPurchased) {
				if (issue.isFree && !issue.isPurchased) {
					theApp.setPurchaseStatus(issue.productId, MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), false);
				}
				// Null when this download is already under way.
				theApp.queueIssueDownload(issue.productId, false);
			} else {
				((BaseActivity) context).makePurchase(issue.productId, false);
			}
		}
	};

	private final View.OnClickListener mOnPreviewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			Context context = v.getContext();

			if (issue.previewProgress == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) {
				openReader(context, issue, true);
			} else {
				((MagAppZineApp) context.getApplicationContext()).queueIssueDownload(issue.productId, true);
			}
		}
	};

	/**
	 * Opens the issue's pages, or its preview pages, in the reader at the last page read.
	 */
	private static void openReader(Context context, Issue issue, boolean isPreview) {
		String zipUrl = MagAppZineApp.makeFileUrlWithoutExt(issue.basePath, isPreview ? "preview_pages" : "full_pages") + ".zip";
		String pagesPath = new File(new S3Url(zipUrl, issue.productId, issue.mazProductId, null).getLocalFileName(context)).getParent();

		Intent readerIntent = new Intent(context, MazReader.class);
		readerIntent.putStringArrayListExtra(MazReader.PAGES_EXTRA, getPages(new File(pagesPath)));
		readerIntent.putStringArrayListExtra(MazReader.THUMBS_EXTRA, getPages(new File(pagesPath, "thumbs")));
		readerIntent.putExtra(MazReader.TITLE_EXTRA, issue.name);
		readerIntent.putExtra(MazReader.PRODUCT_ID_EXTRA, issue.productId);
		readerIntent.putExtra(MazReader.IS_PREVIEW_EXTRA, isPreview);
		readerIntent.putExtra(MazReader.IS_ISSUE_LANDSCAPE_EXTRA, issue.isLandscape);
		readerIntent.putExtra(MazReader.LAST_READ_PAGE_EXTRA, issue.lastReadPage);
		readerIntent.putExtra(MazReader.PAGE_OFFSET_EXTRA, issue.pageOffset);
		readerIntent.putExtra(MazReader.TOC_PAGE_EXTRA, issue.tocPage);
		context.startActivity(readerIntent);
	}

	/**
	 * The paths of the page files in a folder (sub-folders left out), in page order: by the first
	 * number in the file name, then by name, so page2.jpg comes before page10.jpg. A missing
	 * folder gives an empty list.
	 */
	public static ArrayList<String> getPages(File dir) {
		ArrayList<String> pages = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files == null) {
			return pages;
		}

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long lhsNumber = firstNumber(lhs.getName());
				long rhsNumber = firstNumber(rhs.getName());
				if (lhsNumber != rhsNumber) {
					return lhsNumber < rhsNumber ? -1 : 1;
				}
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		for (File file : files) {
			if (file.isFile()) {
				pages.add(file.getAbsolutePath());
			}
		}
		return pages;
	}

	/**
	 * The first number in a file name, or -1 when it has none.
	 */
	private static long firstNumber(String name) {
		Matcher matcher = NUMBER.matcher(name);
		if (matcher.find()) {
			try {
				return Long.parseLong(matcher.group(1));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
}
