/*
 * Shows one page image in the reader and ties it to the hosting MazReader activity. newInstance
 * stores the image URL, page number and current-page flag in the arguments Bundle, and onCreate
 * reads them back. onCreateView inflates the layout and binds the image view to the reader.
 * onActivityCreated then loads the image, hooks up touch handling and applies the first visibility
 * state. setUserVisibleHint only forwards hide events; showing comes from onActivityCreated or
 * from outside calls to onUserVisibility.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class OnePageFragment extends Fragment {
	private final static String ONE_IMAGE_URL 	= "one_image_url";
	private final static String ONE_PAGE 		= "one_page";
	private final static String IS_CURRENT_PAGE	= "is_current_page";
	
	private String mOneImageUrl = null;
	private int mOnePage = -1;
	private boolean mIsCurrentPage;
	private CustomImageView mOneImage;
	
	/**
	 * The values go into the arguments Bundle rather than fields, so they are restored when the
	 * framework re-creates the fragment through its no-argument constructor.
	 */
	public static OnePageFragment newInstance(String oneImageUrl, int onePage, boolean isCurrentPage) {
        OnePageFragment f = new OnePageFragment();
        Bundle args = new Bundle();
        args.putString(ONE_IMAGE_URL, oneImageUrl);
        args.putInt(ONE_PAGE, onePage);
        args.putBoolean(IS_CURRENT_PAGE, isCurrentPage);
        f.setArguments(args);
        return f;
	}
	
	public CustomImageView getImageView() {
		return mOneImage;
	}
	
	/**
	 * Does nothing until onCreateView has set the image view, or when no URL was given. Hiding
	 * passes false for both flags and resets the scale to FIT_CENTER; showing passes true for both
	 * and calls autoTriggerLink.
	 */
	public void onUserVisibility(boolean isVisible) {
		if (mOneImage != null && mOneImageUrl != null) {
			mOneImage.setVisibleToUser(isVisible, isVisible);
			if (!isVisible) {
				mOneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				mOneImage.autoTriggerLink();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mOneImageUrl = args.getString(ONE_IMAGE_URL);
			// A key missing from the Bundle reads as 0 here, so the -1 default survives only when
			// there are no arguments at all.
			mOnePage = args.getInt(ONE_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Res.layout.one_page_fragment, container, false);
        mOneImage = (CustomImageView)v.findViewById(Res.id.oneImage);
        mOneImage.setProgressBar((ProgressBar)v.findViewById(Res.id.oneProgressBar));
        
        // The host activity must be a MazReader, or this cast throws ClassCastException.
        MazReader reader = (MazReader)getActivity();
        mOneImage.setReaderData(reader, mOnePage, MazReader.PageType.ONE_PAGE);
        
        return v;
	}
	
    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// onUserVisibility checks for a null view, so a hide hint that arrives before the view
		// exists is ignored.
		if (!isVisibleToUser) {
			onUserVisibility(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // loadImage is called even with a null URL, but the touch listener is attached only when a
        // URL exists.
        mOneImage.loadImage(mOneImageUrl);
        
        if (mOneImageUrl != null && CustomImageView.OnTouchListener.class.isInstance(getActivity())) {
	        mOneImage.setOnTouchListener((CustomImageView.OnTouchListener)getActivity());        
        }
		
		onUserVisibility(mIsCurrentPage);
	}
	
	@Override
	public void onDestroy() {
		// Relies on onCreateView having run; otherwise mOneImage is null here.
		mOneImage.onDestroy();
		
		super.onDestroy();
	}
}
