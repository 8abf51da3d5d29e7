package com.torritra.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torritra.imageloader.ImageFetcher;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.res.Res;
import com.torritra.s3helper.S3Downloader;

/**
 * The grid of the storefront's issues for one tab: all of them (issues_all), those not yet
 * downloaded (issues_available) or the downloaded ones (issues_downloaded). The grid follows the
 * issues table as it changes.
 */
public class IssuesGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAB_ID = "tab_id";
	/**
	 * Tag under which the storefront keeps its image fetcher across configuration changes.
	 */
	private static final String IMAGE_FETCHER_TAG = "ImageFetcher";

	private int mTabId;
	private ImageFetcher mImageFetcher;
	private IssueGridAdapter mAdapter;

	public static IssuesGridFragment newInstance(int tabId) {
		IssuesGridFragment f = new IssuesGridFragment();
		Bundle args = new Bundle();
		args.putInt(TAB_ID, tabId);
		f.setArguments(args);
		return f;
	}

	/**
	 * The fetcher that loads the covers.
	 */
	public IssuesGridFragment withImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mTabId = args != null ? args.getInt(TAB_ID, Res.id.issues_all) : Res.id.issues_all;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.layout.issues_grid_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fragment the framework made again after a configuration change takes the fetcher the
		// storefront kept.
		if (mImageFetcher == null) {
			Fragment retained = getFragmentManager().findFragmentByTag(IMAGE_FETCHER_TAG);
			if (retained instanceof PublicationGridActivity.ImageFetcherFragment) {
				mImageFetcher = ((PublicationGridActivity.ImageFetcherFragment) retained).getImageFetcher();
			}
		}

		mAdapter = new IssueGridAdapter(getActivity(), mImageFetcher);
		GridView gridView = (GridView) getView().findViewById(Res.id.gridView);
		gridView.setAdapter(mAdapter);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;
		if (mTabId == Res.id.issues_available) {
			selection = IssueData.DOWNLOAD_PROGRESS + " != ?";
			selectionArgs = new String[] { String.valueOf(S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) };
		} else if (mTabId == Res.id.issues_downloaded) {
			selection = IssueData.DOWNLOAD_PROGRESS + " = ?";
			selectionArgs = new String[] { String.valueOf(S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE) };
		}
		// The provider's default order: newest cover date first.
		return new CursorLoader(getActivity(), IssueData.CONTENT_URI, null, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
