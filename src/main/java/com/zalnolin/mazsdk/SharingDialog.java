/*
 * Shows a modal sheet where the user edits the share text for a clip, chooses between the public
 * stream and a private one, and posts it through a share handler. The constructor builds the
 * stream choices and calls attachDefaultView, which inflates the first screen, wires the buttons,
 * the length filter and the character counter, and then lets customizeDefaultView fill in the
 * preview, stream label and message line. Text edits and the stream popup write into
 * mCommentString and mStreamString, and onClick copies both into the ClipMetaData when the user
 * posts. The wrapper dismisses the dialog and receives posts and back presses, and it may swap in
 * a second screen that showHomeScreen swaps back out. show() must run before showHomeScreen,
 * because show() captures the first screen view and sets the already-uploaded mode.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class SharingDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnDismissListener {

	/**
	 * Root layout height, with -1 meaning not yet measured; onWindowFocusChanged records it once
	 * and reapplies it on every later focus gain.
	 */
	private int mHeight = -1;
	private CommonDialogWrapper mWrapper = null;
	/**
	 * First screen view, captured in show() and reinserted by showHomeScreen; it stays null until
	 * show() has run.
	 */
	private View mFirstView = null;
	private static final String EMAIL_MESSAGE_TAG = "mazsdk_sharingdialog_messagetext";

	public static final String ROOT_VIEW_TAG = "mazsdk_sharingdialog_rootview";
	public static final String SHARING_TEXT_TAG = "mazsdk_sharingdialog_sharingtext";
	public static final String SECOND_TOP_LAYOUT_TAG = "mazsdk_sharingdialog_second_toplayout";
	public static final String SECOND_HEADER_TOP_TAG = "mazsdk_sharingdialog_second_header";
	public static final String FIRST_TAG = "mazsdk_sharingdialog_first";
	public static final String SHARING_POST_TAG = "mazsdk_sharingdialog_post";
	public static final String SHARING_NAME_TAG = "mazsdk_sharingdialog_sharingname";
	public static final String AUDIENCE_TAG = "mazsdk_sharingdialog_audienceTag";
	public static final String AUDIENCE_VALUE_TAG = "mazsdk_sharingdialog_audienceValueTag";
	public static final String STREAM_LABEL_TAG = "mazsdk_sharingdialog_streamTag";
	public static final String STREAM_VALUE_TAG = "mazsdk_sharingdialog_streamValueTag";
	public static final String LEFT_ARROW_VIEW_TAG = "mazsdk_left_arrowview";
	public static final String AUDIENCE_ROW_TAG = "mazsdk_row_audience";
	public static final String STREAM_ROW_TAG = "mazsdk_row_stream";

	private LayoutInflater mLayoutInflator = null;
	private String mCommentString = "";

	/**
	 * Last posted keyboard-show task, kept so that hiding the keyboard can cancel a show that has
	 * not run yet.
	 */
	private Runnable mShowImeRunnable = null;
	private ClipMetaData mClipMetaData = null;
	/**
	 * True when the clip already has an s3_url at show time; posting then skips reading the upload
	 * result and leaves the caller activity open.
	 */
	private boolean mIsSelectedClipMode = false;

	private CustomListviewAdapter mStreamAdapter = null;

	private ArrayList<String> mStreamListItems = new ArrayList<String>();

	/**
	 * Currently chosen stream entry, which always matches one of mStreamListItems as built in the
	 * constructor.
	 */
	private String mStreamString = "Stream";
	/**
	 * Public entry; on post, any chosen value other than this one, compared ignoring case, marks
	 * the clip private.
	 */
	private String mPublicStreamString = "Stream";
	
	private WeakReference<Activity> mWeakReferenceActivity = null;

	public SharingDialog(Activity context, CommonDialogWrapper wrapper, Bundle savedInstanceState, ClipMetaData clipData) {
		// The theme is looked up by resource key at run time rather than by a compiled R id.
		super(context,StreamUtils.getInstance().getStyleFromKey("mazsdk_SharingDialogTheme"));
		
		// Held weakly so the dialog does not keep the caller activity alive; post finishes it only
		// if it still exists.
		mWeakReferenceActivity = new WeakReference<Activity>(context);
		
		mClipMetaData = clipData;
		mWrapper = wrapper;
		mLayoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		Drawable background = StreamUtils.getInstance().getDrawableFromKey("mazsdk_sharingdialogbackground");


		getWindow().setBackgroundDrawable(background);
		// Stops the window from resizing or panning when the keyboard opens, so the fixed root
		// height set later stays in effect.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		int layoutId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog_root");
		setContentView(layoutId);

		setCanceledOnTouchOutside(true);
		// Set the animation style for the dialog
		int styleId = StreamUtils.getInstance().getStyleFromKey("mazsdk_dialogenterexitanimation");
		getWindow().getAttributes().windowAnimations = styleId;


		mStreamListItems.clear();
		mStreamString = getSharingOptionName();
		// The option name prefixes each stream entry. The TWITTER type gives entries "Twitter +
		// Stream" and "Twitter + My Stream Only", while the STREAM type's name, "Stream + ", is
		// blanked so its entries read just "Stream" and "My Stream Only".
		String optionName = mStreamString + " + ";
		if (optionName.equalsIgnoreCase("Stream + "))
			optionName = "";
		
		mStreamListItems.add(optionName + "Stream");
		mStreamListItems.add(optionName + "My Stream Only");
		// For the EVERNOTE and CAMERA types the default is private when the user is logged in;
		// every other case defaults to the public entry.
		if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.EVERNOTE || mWrapper.getStreamArcOptionType() == StreamArcOptionType.CAMERA) {
			if (StreamData.getInstance().isUserLoggedIn())
				mStreamString = optionName + "My Stream Only";
			else
				mStreamString = optionName + "Stream";
		}
		else
			mStreamString = optionName + "Stream";

		mPublicStreamString = optionName + "Stream";
		attachDefaultView(context, savedInstanceState);

		// Requesting focus fires the focus listener set in attachDefaultView, which posts the
		// keyboard show for the text field.
		getWindow().getDecorView().findViewWithTag(SharingDialog.SHARING_TEXT_TAG).requestFocus();
	}

	@Override
	public void show() {

		super.show();

		mFirstView = getWindow().getDecorView().findViewWithTag(SharingDialog.FIRST_TAG);
		// A clip that already has an s3_url was uploaded before, so this dialog only shares it
		// onward.
		if (mClipMetaData.s3_url != null) { // We already uploaded the clip, so we are just wanting to share on social network.
			mIsSelectedClipMode = true;
		}

	}

	private void attachDefaultView(Context context, Bundle savedInstanceState) {

		//We might have been destroyed. Re-create mClipMetaData from saved state.
		if (savedInstanceState != null) {
			String clipDataStr = savedInstanceState.getString("mazsdk_sd_clipdatakey");
			mClipMetaData = ClipMetaData.fromJson(clipDataStr);
		}

		View root = getWindow().getDecorView();
		ViewGroup rootViewGroup = (ViewGroup) root.findViewWithTag(ROOT_VIEW_TAG);
		int firstScreenLayoutId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog");
		mLayoutInflator.inflate(firstScreenLayoutId, rootViewGroup);

		ImageView socialView = (ImageView) root.findViewWithTag("mazsdk_sharingdialog_socialicon");

		StreamArcOptionType optionType = mWrapper.getStreamArcOptionType();
		// For UNKNOWN the icon and the post label stay as the layout defines them.
		if (optionType != StreamArcOptionType.UNKNOWN) {
			socialView.setImageDrawable(SharingOptionsData.getInstance().getImageForOptionType(optionType));

			Button post = (Button) root.findViewWithTag(SHARING_POST_TAG);
			post.setText(SharingOptionsData.getInstance().getSharingSheetPostButtonLabel(optionType));
		}


		Button cancelButton = (Button) root.findViewWithTag("mazsdk_sharingdialog_cancel");
		cancelButton.setOnClickListener(this);

		Button postButton = (Button)root.findViewWithTag(SHARING_POST_TAG);
		postButton.setOnClickListener(this);

		int checkBoxLayoutId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog_checkedtext");
		mStreamAdapter = new CustomListviewAdapter(context,checkBoxLayoutId, mStreamListItems);

		// Setup the stream row of the layout
		View streamRowView = root.findViewWithTag(STREAM_ROW_TAG);
		TextView streamLabel = (TextView) root.findViewWithTag(STREAM_LABEL_TAG);
		// Logged-out users see a greyed, disabled stream row with no click listener, so they
		// cannot leave the default stream choice.
		if (StreamData.getInstance().isUserLoggedIn()) {
			streamRowView.setEnabled(true);
			streamRowView.setOnClickListener(this);
		}
		else {
			streamLabel.setTextColor(0xFFAAAAAA);
			streamRowView.setEnabled(false);
		}

		// Set the max characters to show.
		Integer charlimit = 160;
		// The TWITTER type limits the text to what fits beside the tag, the link and the ellipsis:
		// with a source_url it is 118 - 7 - 23 - 1 - 3 = 84, and without one it is 118 - 7 - 0 - 1
		// - 3 = 107.
		if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.TWITTER) {
			int actualsrcurllen = mClipMetaData.source_url == null? 0: 23;
			int actualtaglen = "#stream".length();
			int additionalbufferspaces = 1; // Extra space needed next to the source url.
			charlimit = (118 - actualtaglen - actualsrcurllen - additionalbufferspaces - 3 /*for ...*/);
		}
		final Integer maxcharlimit = charlimit;
		final EditText textView = (EditText)root.findViewWithTag(SHARING_TEXT_TAG);
		InputFilter[] filterArray = new InputFilter[1];
		// The filter is set before any text is appended, so prefilled text longer than the limit
		// is cut to it and the counter below does not go negative.
		filterArray[0] = new InputFilter.LengthFilter(maxcharlimit);
		textView.setFilters(filterArray);

		//If savedInstanceState is available, we will use that value rather than from ClipMetaData.
		//Otherwise keyboard will have the default value of original text, not the updated value.
		if (savedInstanceState != null) {
			String savedComment = savedInstanceState.getString("mazsdk_sd_commentstr");
			if (savedComment != null) {
				textView.append(savedComment);
			}
		}
		else {
			textView.append(mClipMetaData.mSharingText);
		}
		// Seeds mCommentString from the filtered field, so it holds the text after any truncation.
		mCommentString = textView.getText().toString();

		final TextView countTextView = (TextView) root.findViewWithTag("mazsdk_sharingdialog_textcount");
		countTextView.setText(String.valueOf(maxcharlimit - textView.getText().length()));
		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Keeps the remaining count and mCommentString in step with every edit; onClick
				// and saveState read mCommentString, not the field.
				countTextView.setText(String.valueOf(maxcharlimit-s.length()));
				mCommentString = s.toString();

			}
		});

		textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {	

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Gaining focus posts a keyboard show and losing it hides the keyboard, so the
				// keyboard follows the text field's focus.
				if (hasFocus == true)
					setImeVisibility(v, true);
				else
					setImeVisibility(v, false);
			}
		});

		customizeDefaultView();

	}

	// Set the visibility of the keyboard for SharingDialog
	private void setImeVisibility(final View v, final boolean visible)
	{
		// A null view does nothing, which covers a dismiss after the text field is gone.
		if (v != null) {
			if (visible) {
				mShowImeRunnable = new Runnable() {

					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(v, 0);
						}
					}
				};

				// Posting to the view runs the show after the current event, when the view can
				// take input.
				v.post(mShowImeRunnable);
			} else {
				// Cancels a pending show first; without this a posted show could reopen the
				// keyboard right after it was hidden.
				if (mShowImeRunnable != null)
					v.removeCallbacks(mShowImeRunnable);
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Refills the first screen from the fields. Both the constructor path and showHomeScreen call
	 * it, so the stream label and text match the current state after the screens are swapped.
	 */
	private void customizeDefaultView() {
		View root = getWindow().getDecorView();
		Bitmap bm = StreamUtils.getInstance().getBitmapFromFile(mClipMetaData.mFile);
		Bitmap roundedBitmap = null;
		// When the clip file gives no bitmap, the clip image keeps whatever the layout supplies.
		if (bm != null) {
			int roundingRadius = StreamUtils.getInstance().getClipRoundingRadius();
			roundedBitmap = StreamUtils.getInstance().getRoundedCornerBitmap(bm, roundingRadius, roundingRadius);
		}

		ImageView clipImageView = (ImageView) root.findViewWithTag("mazsdk_sharingdialog_clip");
		clipImageView.setAdjustViewBounds(true); // Maintain aspect ratio of the image.
		if (roundedBitmap != null)
			clipImageView.setImageBitmap(roundedBitmap);

		// The lookup starts at the root view so the label is found even when the current screen is
		// not the first one.
		TextView streamValueTextView = (TextView) root.getRootView().findViewWithTag(STREAM_VALUE_TAG);
		streamValueTextView.setText(mStreamString);

		TextView textView = (TextView)root.findViewWithTag(SHARING_TEXT_TAG);
		textView.setText(mCommentString);

		TextView emailMessageTextView = (TextView) root.findViewWithTag(EMAIL_MESSAGE_TAG);
		// Only the EMAIL and MESSAGE types show an explanatory line; all other types remove it
		// from the layout.
		if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.EMAIL) {
			emailMessageTextView.setVisibility(View.VISIBLE);
			emailMessageTextView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_emailmessage"));
		}
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.MESSAGE) {
			emailMessageTextView.setVisibility(View.VISIBLE);
			emailMessageTextView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_message"));
		}
		else {
			emailMessageTextView.setVisibility(View.GONE);
		}
	}

	public void onClick(final View v) {

		// While interaction is disabled, every click on the buttons, the stream row or the header
		// is ignored.
		if (StreamUtils.getInstance().isUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.SHARING_DIALOG) == false) {
			return;
		}
		// Interaction is disabled after any click, and turned back on in onDismiss or by itself
		// after 1.5 s, so a branch that keeps the dialog open takes clicks again.
		StreamUtils.getInstance().setUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.SHARING_DIALOG, false);

		final View root = getWindow().getDecorView();
		if (v == root.findViewWithTag("mazsdk_sharingdialog_cancel")) {

			dismiss();
		}
		else if (v == root.findViewWithTag(SHARING_POST_TAG)) {

			// The text and privacy are copied into the clip before the dialog is dismissed and the
			// upload starts, because the upload reads them from the clip.
			mClipMetaData.mSharingText = mCommentString; // Make sure the final text is saved
			mClipMetaData.mStreamPrivate = mStreamString.equalsIgnoreCase(mPublicStreamString)?false:true;

			mWrapper.dismissDialog();

			// The PINTEREST type gets no callback; its post is reported to the wrapper right after
			// the upload starts instead of waiting for a result.
			Callback<Map<String, Object>> cb = null;
			if (mWrapper.getStreamArcOptionType() != StreamArcOptionType.PINTEREST) {
				cb = new Callback<Map<String, Object>>() {

					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(Map<String, Object> dataInfo, Response arg1) {
						// An already-uploaded clip is handed to the wrapper as it is, without
						// reading the response map.
						if (mIsSelectedClipMode) {
							mWrapper.onPost(mClipMetaData);
						}
						else {
							// An answer without a body, or one that does not say success, is a
							// failed share.
							if ((dataInfo != null) && Boolean.TRUE.equals(dataInfo.get("success"))) {
								// A fresh upload takes its landing page and stored URL from the
								// response before the wrapper receives the clip.
								mClipMetaData.landing_page = (String)dataInfo.get("landing_page");
								mClipMetaData.s3_url = (String)dataInfo.get("s3_url");
								mWrapper.onPost(mClipMetaData);
							}
							else {
								StreamUtils.getInstance().markSharingCompletion(mWrapper.getStreamArcOptionType(), true, true);
							}
						}
					}
				};
			}

			new StreamShareHandler().UploadtoS3andSharetoStream(getContext().getApplicationContext(), mClipMetaData, mWrapper.getStreamArcOptionType(), mWrapper.getNetworkSpecificOptions(), cb);

			if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.PINTEREST) {
				mWrapper.onPost(mClipMetaData);
			}

			// For a new upload the caller activity is finished as soon as the upload has started;
			// the callback then works with the clip it already holds.
			if (mIsSelectedClipMode == false) {

				Activity callerActivity = mWeakReferenceActivity.get();
				if(callerActivity != null) {
					callerActivity.finish();
				}
			}			

		}
		else if (v==root.findViewWithTag(STREAM_ROW_TAG)) {
			ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());
			listPopupWindow.setAdapter(mStreamAdapter);
			listPopupWindow.setAnchorView(v);
			listPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);

			// The popup checks the current choice, falling back to the first entry if
			// mStreamString matches no entry.
			int pos = mStreamListItems.indexOf(mStreamString);
			if (pos == -1) pos = 0;
			mStreamAdapter.setSelected(null, pos);
			
			listPopupWindow.setModal(true);

			listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The choice is stored in mStreamString and shown on the row label at once; it
					// only reaches the clip when the user posts.
					mStreamString = mStreamListItems.get(position);

					mStreamAdapter.setSelected(view, position);
					mStreamAdapter.notifyDataSetChanged();
					TextView streamValueTextView = (TextView) root.getRootView().findViewWithTag(STREAM_VALUE_TAG);
					streamValueTextView.setText(mStreamString);
					listPopupWindow.dismiss();

				}
			});

			listPopupWindow.show();
			// The choice mode can only be set after show(), because the popup creates its list
			// view at that point.
			listPopupWindow.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Re-apply the current selection once the popup list is laid out.
			v.post(new Runnable() {
				@Override
				public void run() {
					int pos = mStreamListItems.indexOf(mStreamString);
					if (pos == -1) pos = 0;
					mStreamAdapter.setSelected(null, pos);
				}
			});
		}
	}

	/*
	 * Show home screen - replaces the current screen with the first view.
	 */
	public void showHomeScreen() {

		View root = getWindow().getDecorView();
		ViewGroup rootViewGroup = (ViewGroup) root.findViewWithTag(SharingDialog.ROOT_VIEW_TAG);

		// Takes child 0 of the root group as the screen now shown and swaps the first screen back
		// in its place; mFirstView must have been captured by show().
		View secondView = rootViewGroup.getChildAt(0);
		StreamUtils.getInstance().replaceViewsWithAnimation(rootViewGroup, secondView, mFirstView, false);
		customizeDefaultView();
	}


	/**
	 * Maps the option type to a display name that prefixes the stream entries; any type not
	 * listed, such as UNKNOWN, gives null.
	 */
	private String getSharingOptionName() {
		String nameString = null;
		if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.TWITTER)
			nameString = "Twitter";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.EMAIL)
			nameString = "Email";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.EVERNOTE)
			nameString = "Evernote";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.FACEBOOK)
			nameString = "Facebook";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.LINKEDIN)
			nameString = "LinkedIn";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.MESSAGE)
			nameString = "Message";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.PINTEREST)
			nameString = "Pinterest";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.STREAM)
			nameString = "Stream";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.TUMBLR)
			nameString = "Tumblr";
		else if (mWrapper.getStreamArcOptionType() == StreamArcOptionType.CAMERA)
			nameString = "Camera Roll";

		return nameString;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		//Fix the root layout height once the window has focus, since the dialog size is only known after layout.
		super.onWindowFocusChanged(hasFocus);
		// On losing focus the keyboard is asked to stay hidden, so it does not pop back up over
		// the dialog.
		if (hasFocus == false) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		else {
			RelativeLayout view = (RelativeLayout)getWindow().getDecorView().findViewWithTag(ROOT_VIEW_TAG);
			// Only the first measurement is kept, so later focus gains, for example with the
			// keyboard open, reapply the same height instead of a changed one.
			if (mHeight == -1) {
				mHeight = view.getHeight();
			}
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = mHeight;
			view.setLayoutParams(params);
			// The dismiss listener is set here, so onDismiss only runs for a dialog whose window
			// has gained focus at least once.
			setOnDismissListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		final View root = getWindow().getDecorView();
		View firstview = root.findViewWithTag(SharingDialog.FIRST_TAG);
		// The first screen's tag is missing when the wrapper has swapped in another screen; the
		// wrapper then decides how to go back, and otherwise the default back closes the dialog.
		if (firstview == null) {	
			//We are not in the first view, let the wrapper handle it.
			mWrapper.onBackPress();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void dismiss() {

		// The keyboard is hidden before super.dismiss() while the field still has a window token;
		// later the hide would have nothing to act on.
		final EditText textView = (EditText) getWindow().getDecorView().findViewWithTag(SharingDialog.SHARING_TEXT_TAG);
		setImeVisibility(textView, false);
		super.dismiss();
	}


	@Override
	public void onDismiss(DialogInterface arg0) {

		// Re-enables all interaction types, which undoes the lock that onClick set for this
		// dialog.
		StreamUtils.getInstance().setUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.ALL, true);
	}

	public void saveState(Bundle savedInstanceState) {

		// Saves the same two keys that attachDefaultView reads back; the keys on both sides must
		// stay the same.
		savedInstanceState.putString("mazsdk_sd_commentstr", mCommentString);
		savedInstanceState.putString("mazsdk_sd_clipdatakey", mClipMetaData.toJson());
	}

	public void hideAudienceRow() {
		final View root = this.getWindow().getDecorView();

		// Hides the row and its separator together, so no stray divider is left in the layout.
		View viewRowAudience = root.findViewWithTag(AUDIENCE_ROW_TAG);
		viewRowAudience.setVisibility(View.GONE);

		View viewRowAudienceSeparator = root.findViewWithTag("mazsdk_row_audience_separator");
		viewRowAudienceSeparator.setVisibility(View.GONE);


	}


	/*
	 * Setup the top header of the settings screen with name of service and arrow.
	 */
	public void setSecondHeaderData(View rootView, String str) {
		// Header clicks go to this dialog's onClick, and its touches go to onTouch for the pressed
		// look.
		View topHeader = rootView.findViewWithTag(SharingDialog.SECOND_HEADER_TOP_TAG);
		topHeader.setOnClickListener(this);
		topHeader.setOnTouchListener(this);

		TextView textView = (TextView) rootView.findViewWithTag(SHARING_NAME_TAG);
		textView.setText(str);

	}

	public boolean onTouch(View v, MotionEvent event) {

		// Only down and up are handled: down presses the label and the arrow together and up
		// releases them, so the header looks like one button.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			TextView textView = (TextView) v.findViewWithTag(SHARING_NAME_TAG);
			ImageView arrowView = (ImageView)v.findViewWithTag(LEFT_ARROW_VIEW_TAG);
			textView.setPressed(true);
			arrowView.setPressed(true);
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			TextView textView = (TextView) v.findViewWithTag(SHARING_NAME_TAG);
			View arrowView = v.findViewWithTag(LEFT_ARROW_VIEW_TAG);
			textView.setPressed(false);
			arrowView.setPressed(false);

		}
		// Returning false leaves the event unconsumed, so the click listener still gets the tap.
		return false;		
	}

}
