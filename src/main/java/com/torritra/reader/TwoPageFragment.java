/*
 * Shows a pair of facing pages as two image views in the reader, each bound to the MazReader host
 * with its own page number and side. newInstance packs both URLs, both page numbers and the
 * current-page flag into the arguments Bundle, and onCreate unpacks them. onCreateView inflates
 * the layout and binds each image view, and onActivityCreated loads both images, attaches touch
 * handling and applies the first visibility state. Visibility changes go through onUserVisibility,
 * which setUserVisibleHint calls only when the fragment is being hidden.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class TwoPageFragment extends Fragment {
	private final static String LEFT_IMAGE_URL  = "left_image_url";
	private final static String RIGHT_IMAGE_URL = "right_image_url";
	private final static String LEFT_PAGE 		= "left_page";
	private final static String RIGHT_PAGE 		= "right_page";
	private final static String IS_CURRENT_PAGE	= "is_current_page";
	
	private String mLeftImageUrl = null;
	private String mRightImageUrl = null;
	private int mLeftPage = -1;
	private int mRightPage = -1;
	private boolean mIsCurrentPage;
	private CustomImageView mLeftImage;
	private CustomImageView mRightImage;
	
	public static TwoPageFragment newInstance(String leftImageUrl, String rightImageUrl, 
			int leftPage, int rightPage, boolean isCurrentPage) {
        TwoPageFragment f = new TwoPageFragment();
        Bundle args = new Bundle();
        args.putString(LEFT_IMAGE_URL, leftImageUrl);
        args.putString(RIGHT_IMAGE_URL, rightImageUrl);
        args.putInt(LEFT_PAGE, leftPage);
        args.putInt(RIGHT_PAGE, rightPage);
        args.putBoolean(IS_CURRENT_PAGE, isCurrentPage);
        f.setArguments(args);
        return f;
	}
	
	/**
	 * true selects the left image view and false the right one; both are null before onCreateView.
	 */
	public CustomImageView getImageView(boolean isLeftImage) {
		return isLeftImage ? mLeftImage : mRightImage;
	}
	
	/**
	 * Each side is skipped until its view exists or when it has no URL. Unlike the single-page
	 * fragment, the second flag passed to setVisibleToUser is always false.
	 */
	public void onUserVisibility(boolean isVisible) {
		if (mLeftImage != null && mLeftImageUrl != null) {
			mLeftImage.setVisibleToUser(isVisible, false);
		}
		if (mRightImage != null && mRightImageUrl != null) {
			mRightImage.setVisibleToUser(isVisible, false);
		}
		
		if (isVisible) {
			boolean triggered = false;
			
			// On show, the right page's autoTriggerLink is tried first. The left page is tried
			// only when the right one returns false or was skipped, so at most one side triggers
			// per call.
			if (mRightImage != null && mRightImageUrl != null) {
				triggered = mRightImage.autoTriggerLink();
			}
			
			if (triggered == false) {
				if (mLeftImage != null && mLeftImageUrl != null) {
					mLeftImage.autoTriggerLink();
				}
			}
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mLeftImageUrl  = args.getString(LEFT_IMAGE_URL);
			mRightImageUrl = args.getString(RIGHT_IMAGE_URL);
			// Missing keys read as 0, so -1 survives only when there are no arguments.
			mLeftPage 	   = args.getInt(LEFT_PAGE);
			mRightPage 	   = args.getInt(RIGHT_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Res.layout.two_page_fragment, container, false);
        
        mLeftImage = (CustomImageView)v.findViewById(Res.id.leftImage);
        mRightImage = (CustomImageView)v.findViewById(Res.id.rightImage);
        mLeftImage.setProgressBar((ProgressBar)v.findViewById(Res.id.leftProgressBar));
        mRightImage.setProgressBar((ProgressBar)v.findViewById(Res.id.rightProgressBar));
        
        // Both image views share the same MazReader host, which must be the activity or this cast
        // fails; the PageType tells each view which side it shows.
        MazReader reader = (MazReader)getActivity();
        mLeftImage.setReaderData(reader, mLeftPage, MazReader.PageType.LEFT_PAGE);
        mRightImage.setReaderData(reader, mRightPage, MazReader.PageType.RIGHT_PAGE);
        
        return v;
	}

    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only hiding is forwarded; showing is left to onActivityCreated and outside callers.
		if (!isVisibleToUser) {
			onUserVisibility(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Each side loads even with a null URL, but gets the touch listener only when it has one
        // and the activity implements CustomImageView.OnTouchListener.
        mLeftImage.loadImage(mLeftImageUrl);
        if (mLeftImageUrl != null && CustomImageView.OnTouchListener.class.isInstance(getActivity())) {
	        mLeftImage.setOnTouchListener((CustomImageView.OnTouchListener)getActivity());        
        }
        
        mRightImage.loadImage(mRightImageUrl);
        if (mRightImageUrl != null && CustomImageView.OnTouchListener.class.isInstance(getActivity())) {
	        mRightImage.setOnTouchListener((CustomImageView.OnTouchListener)getActivity());        
        }
		
		// Applies the flag given to newInstance once both images have started loading.
		onUserVisibility(mIsCurrentPage);
	}
	
	@Override
	public void onDestroy() {
		// Both views come from onCreateView and are assumed non-null here.
		mLeftImage.onDestroy();
		mRightImage.onDestroy();
		
		super.onDestroy();
	}
}
