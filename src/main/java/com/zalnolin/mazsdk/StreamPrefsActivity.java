/*
 * Shows the library's preferences screen. A header list holds account, stream and legal rows, and
 * a content pane swaps in account, sharing or login fragments by option type. Single or two pane
 * mode depends only on whether the inflated layout has a view tagged as the options container. In
 * single pane the activity stacks the header and content fragments in that container and uses the
 * back stack. In two pane it never adds them and only looks them up by tag. Header clicks go from
 * StreamOptionHeaderFragment through onHeaderSelected, which starts login or web activities or
 * tells StreamOptionContentFragment which inner fragment to show. Selected options survive
 * recreation as the integer values of StreamOptionType in bundles, and login state is read from
 * StreamData each time rows or content are built.
 */
package com.zalnolin.mazsdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.concurrent.Callable;

public class StreamPrefsActivity extends Activity {

    // Constants
    private static final String SAVEDDATA_HEADER_POSITION = "stream_pref_header_position";
    /**
     * Used both as the saved-state key for the content option and as the argument key
     * onHeaderSelected gives a new content fragment, so StreamOptionContentFragment.onCreateView
     * reads both paths with the same key.
     */
    private static final String SAVEDDATA_CONTENT_POSITION = "stream_pref_content_position";
    /**
     * Fixed id given to the inner container that StreamOptionContentFragment builds in code; its
     * transaction.replace targets this id, so it must not equal any id in the layouts used on this
     * screen.
     */
    private static final int CONTENT_TOP_CNTR_ID = 0x121;//Will probably never be an id in the res file
    private static final String CONTENT_TOP_CNTR_TAG = "content_topContainerTag";
    private static final String CONTENT_TOP_FRAG_TAG = "content_topFragTag";
    private static final String STREAM_CONTENT_FRAG_TAG = "stream_option_contentTag";
    private static final String STREAM_HEADER_FRAG_TAG = "stream_option_headerTag";
    /**
     * Layout key resolved through StreamUtils.getLayoutFromKey in onCreate; whether that layout
     * holds the view tagged OPTIONS_FRAG_CONTAINER_TAG decides the pane mode.
     */
    private static final String ACTIVITY_RESOURCE_FILE_NAME = "mazsdk_prefs_headers";
    private static final String OPTIONS_FRAG_CONTAINER_TAG = "stream_options_fragment_container" + "Tag";


    /**
     * Class that defines the first tier of Stream Options available in the library
     */
    private enum StreamOptionType {
        /**
         * The integer values are what gets stored in bundles and fragment arguments, and
         * getStreamOptionFromValue must map each one back, so a new type needs a value here and a
         * case there.
         */
        HEADER_ACCOUNT(0),
        OPTIONS_ACCOUNT(1),
        HEADER_STREAM(2),
        OPTIONS_SHARING(3),
        OPTIONS_LOGIN(4),
        OPTIONS_VERSION(5),
        HEADER_LEGAL(6),
        OPTIONS_TERMS_OF_SERVICE(7),
        OPTIONS_PRIVACY_POLICY(8),
        UNKNOWN(9);

        private int mValue;

        private StreamOptionType(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Reverse of getValue. Any integer outside 0 to 8, for example 12 or -1, reaches the
         * default branch and yields UNKNOWN. A missing bundle entry reads as 0 and so gives
         * HEADER_ACCOUNT, not UNKNOWN.
         */
        public static StreamOptionType getStreamOptionFromValue(int val) {
            StreamOptionType type = UNKNOWN;
            switch (val) {
                case 0:
                    type = HEADER_ACCOUNT;
                    break;
                case 1:
                    type = OPTIONS_ACCOUNT;
                    break;
                case 2:
                    type = HEADER_STREAM;
                    break;
                case 3:
                    type = OPTIONS_SHARING;
                    break;
                case 4:
                    type = OPTIONS_LOGIN;
                    break;
                case 5:
                    type = OPTIONS_VERSION;
                    break;
                case 6:
                    type = HEADER_LEGAL;
                    break;
                case 7:
                    type = OPTIONS_TERMS_OF_SERVICE;
                    break;
                case 8:
                    type = OPTIONS_PRIVACY_POLICY;
                    break;
                // The default label falls through into case 9, so unknown values and 9 share one
                // result.
                default:
                case 9:
                    type = UNKNOWN;
                    break;
                }
            return type;
        }
    }

    // instance variables
    private boolean mIsTwoPanelLayout;
    /**
     * Non-null only in single pane mode; its id is the container into which the header fragment is
     * added and content fragments are swapped.
     */
    private View mStreamFragmentContainerView;
    //We need this boolean because when we come back from the login activity, it can take sometime for logging in to happen
    //We do NOT want to show a blank content frag because the user is not logged in yet, so we set this var to true if
    //the the account row has been selected, but the user has not been made aware that hes not logged in yet.
    private boolean mCheckForUserLogin = false;

    // default constructor

    /**
     * Creates a new instance of a Stream activity
     */
    public StreamPrefsActivity() {
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the resource for this activity
        setContentView(StreamUtils.getInstance().getLayoutFromKey(ACTIVITY_RESOURCE_FILE_NAME));
        // Check if the fragment container view is available (to see if we are layign out in single, or two pane mode)
        mStreamFragmentContainerView = getWindow().getDecorView().findViewWithTag(OPTIONS_FRAG_CONTAINER_TAG);

        // Home-as-up makes the action bar icon deliver android.R.id.home to onOptionsItemSelected,
        // which handles back navigation for both pane modes.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (savedInstanceState != null) {
            // Restored before the pane check so onResume sees the pending login check even after
            // the activity was recreated.
            mCheckForUserLogin = savedInstanceState.getBoolean("mazsdk_stream_userlogincheck");
        }
        // //Stop here if the rotating the screen will cause the previous fragments to be recreated
        // //(i.e.) Check if we are in two pane or single pane mode
        if (mStreamFragmentContainerView != null) {
            // The tagged container exists, so headers and content share one container and replace
            // each other.
            mIsTwoPanelLayout = false;
            // if we in single pane mode -- and we have restored this activity due to some action by the user
            // let the code below run its course
            // if we in single pane mode -- and we are rebuilding this activity but the fragments are being recreated
            // do nothing

            //If this is not the first time the activity is running, then return and let the fragments and activity
            //restore the current states of the views
            if (savedInstanceState == null) {
                // we are in single pane mode, so create an instance of the first header fragment and insert it into the fragment
                // container from the start
                StreamOptionHeaderFragment firstFragment = new StreamOptionHeaderFragment();
                // In case this activity was started with special instructions from an Intent,
                // pass the Intent's extras to the fragment as arguments
                firstFragment.setArguments(getIntent().getExtras());
                // Tagged so selectAccountHeader and onOptionsItemSelected can find fragments
                // later. This only happens on first creation because the framework re-adds
                // fragments from saved state, and adding again would stack a second header list.
                getFragmentManager().beginTransaction().add(mStreamFragmentContainerView.getId(), firstFragment, STREAM_HEADER_FRAG_TAG).commit();
            }
        } else {
            // No shared container means the layout itself provides both the header and the content
            // fragment, found later by their tags.
            mIsTwoPanelLayout = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Do we stop off at the login page before the user goes the Account Options page -- check here and do the default behaviour form onHeaderSelected
        if (mCheckForUserLogin) {
            // Runs on every resume while the flag is set, typically on return from the login
            // activity started in onHeaderSelected. If login has completed, the account selection
            // is replayed once and the flag cleared; if not, nothing changes and the flag stays set.
            if (StreamData.getInstance().isUserLoggedIn()) {
                mCheckForUserLogin = false;
                //The user is now logged in
                //onHeaderSelected will do the required behaviour
                selectAccountHeader(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves per-instance state of the activity
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the pending-login flag under the key onCreate reads back.
        savedInstanceState.putBoolean("mazsdk_stream_userlogincheck", mCheckForUserLogin);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item gets special handling; every item, handled or not, is reported as
        // consumed by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                if (isTwoPaneLayout()) {
                    // In two pane both lists are on screen, so home leaves the activity directly.
                    finish();    
                } else {
                    //If not in two pane mode -- then depending on which fragment is currently shown
                    //we can either show the previous fragment, or go back to the activity
                    StreamOptionContentFragment contentFrag = (StreamOptionContentFragment) getFragmentManager().findFragmentByTag(STREAM_CONTENT_FRAG_TAG);
                    // A content fragment exists only after onHeaderSelected replaced the header
                    // list with it and put it on the back stack. Popping therefore returns to the
                    // header list. Without one, the header list is the root and the activity
                    // finishes.
                    if (contentFrag != null) {
                        getFragmentManager().popBackStack();
                    } else {
                        finish();
                    }
					
                }
                break;
            }
		
        return true;
    }

    /**
     * Selects or deselects the account header.
     * In two pane mode the header fragment updates its account row. In single pane mode selecting shows the
     * account content, deselecting pops the back stack.
     * 
     * @param shouldSelect
     *            - whether the account header should be selected
     */
    void selectAccountHeader(boolean shouldSelect) {
        // Two pane keeps the header list visible, so only its row state changes. The header
        // fragment then calls back into onHeaderSelected through its updateContent, and the
        // content pane follows.
        if (isTwoPaneLayout()) {
            StreamOptionHeaderFragment streamOptionsFrag = (StreamOptionHeaderFragment) getFragmentManager().findFragmentByTag(STREAM_HEADER_FRAG_TAG);
            streamOptionsFrag.selectAccountRow(shouldSelect);
        } else {
            // In single pane, selecting goes through the same path as a tap on the account row;
            // deselecting pops the content fragment pushed earlier and returns to the header list.
            if (shouldSelect) {
                onHeaderSelected(StreamOptionType.OPTIONS_ACCOUNT);
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Method is invoked when one of the headers is selected. In case of two pane layout, then it just updates the content view header.
     * But in the case of single pane layout, it does a lot more.
     * if OPTIONS_ACCOUNT is selected and the user is not logged in, the login activity is presented
     * if OPTIONS_TERMS_OF_SERVICE is selected then a web activity is presented with the terms of service URL
     * if OPTIONS_PRIVACY_POLICY is selected then a web activity is presented with the privacy policy URL
     * if OPTIONS_SHARING, OPTIONS_LOGIN or a logged in OPTIONS_ACCOUNT is selected then a content fragment is inserted into the activity's UI
     * @param optionType - Option that is selected
     */
    public void onHeaderSelected(StreamOptionType optionType) {
        // Only the single pane path reads this flag, where true means no content fragment is
        // pushed. Two pane always forwards the option to the content fragment, which picks what to
        // show by itself.
        boolean skipSecondFragmentForSingleLayout = false;
        switch (optionType) {
            case OPTIONS_ACCOUNT:
                // A logged-in account pushes the account content. Otherwise the login activity is
                // started and mCheckForUserLogin makes onResume retry the selection once login
                // succeeds.
                if (StreamData.getInstance().isUserLoggedIn()) {
                    skipSecondFragmentForSingleLayout = false;
                } else {
                    // Start a different activity to login to stream
                    StreamLoginActivity.createAndShow(this);
                    mCheckForUserLogin = true;
                    // Do NOT create a new fragment for the content frag in single pane layout
                    skipSecondFragmentForSingleLayout = true;
                }
                break;
            // The version row only displays text, so nothing is pushed for it.
            case OPTIONS_VERSION:
                // no other behaviour required
                skipSecondFragmentForSingleLayout = true;
                break;
            // Login and sharing options keep the flag false and always get a content fragment in
            // single pane.
            case OPTIONS_LOGIN:
                break;
            case OPTIONS_SHARING:
                break;
            // Legal rows open a web activity on top, so no content fragment is pushed behind it.
            case OPTIONS_TERMS_OF_SERVICE:
                skipSecondFragmentForSingleLayout = true;
                // Start a Web Activity
                StreamUtils.getInstance().showWebActivity(this, "http://vendor.example/legal/app/terms", null, true);
                break;
            case OPTIONS_PRIVACY_POLICY:
                skipSecondFragmentForSingleLayout = true;
                StreamUtils.getInstance().showWebActivity(this, "http://vendor.example/legal/app/privacy", null, true);
                break;
            // Covers the header label rows and UNKNOWN, which have no content of their own in
            // single pane.
            default:
                skipSecondFragmentForSingleLayout = true;
                break;
        }
		
        if (isTwoPaneLayout()) {
            // The content fragment is found by tag and told the option. For example,
            // OPTIONS_TERMS_OF_SERVICE makes it swap in a blank fragment while the web activity
            // opens.
            StreamOptionContentFragment streamOptionsFrag = (StreamOptionContentFragment) getFragmentManager().findFragmentByTag(STREAM_CONTENT_FRAG_TAG);
            streamOptionsFrag.updateContentView(optionType);
        } else {
            if (skipSecondFragmentForSingleLayout) {
                return;
            }
            // Create fragment and give it an argument for the selected article
            StreamOptionContentFragment newFragment = new StreamOptionContentFragment();
            // The option travels as its integer value, e.g. OPTIONS_LOGIN as 4, and onCreateView
            // of the new fragment maps it back with getStreamOptionFromValue.
            Bundle args = new Bundle();
            args.putInt(SAVEDDATA_CONTENT_POSITION, optionType.getValue());
            newFragment.setArguments(args);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(mStreamFragmentContainerView.getId(), newFragment, STREAM_CONTENT_FRAG_TAG);
            // Putting the replace on the back stack is what lets popBackStack in
            // onOptionsItemSelected and selectAccountHeader bring the header list back.
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Checks to see which fragments has to be set as the content view ( One or two pane layout?)
     * 
     * @return a boolean signifying whether the activity is in two pane mode or not
     */
    public boolean isTwoPaneLayout() {
        // Set once in onCreate from whether the options container view was found; it does not
        // change for the life of the activity instance.
        return mIsTwoPanelLayout;
    }

    /**
     * Method to update the title of the activity
     * 
     * @param stringKey - either the title string itself, or the key for the resource string
     * @param isKey - whether the stringKey param is a key that needs to be resolved to a string
     */
    public void setTitleForActivity(String stringKey, boolean isKey) {
        // With isKey true the value is resolved as a string key, e.g. "mazsdk_stream_options" from
        // the header fragment. With false it is shown as given, e.g. a user name from
        // StreamOptionContentFragment.
        setTitle(isKey ? StreamUtils.getInstance().getStringFromKey(stringKey) : stringKey);
    }

    /**
     * The StreamOptionHeaderFragment contains the header options and reports selections to StreamPrefsActivity.
     * 
     */
    public static class StreamOptionHeaderFragment extends ListFragment {
		
        /**
         * Row order of the header list. Adapter positions index this array directly, so
         * onListItemClick, getView and findHeaderOptionPos all depend on this order. Position 3,
         * for example, is always OPTIONS_SHARING.
         */
        private final StreamOptionType kHeaderOptions[] = { StreamOptionType.HEADER_ACCOUNT, StreamOptionType.OPTIONS_ACCOUNT, StreamOptionType.HEADER_STREAM,
            StreamOptionType.OPTIONS_SHARING, StreamOptionType.OPTIONS_LOGIN, StreamOptionType.OPTIONS_VERSION, StreamOptionType.HEADER_LEGAL,
            StreamOptionType.OPTIONS_TERMS_OF_SERVICE, StreamOptionType.OPTIONS_PRIVACY_POLICY, };

        private HeaderListAdapter mAdapter = null;
        /**
         * The option last chosen, or UNKNOWN when none is. It is saved as its integer value so
         * recreation can restore the highlight.
         */
        StreamOptionType mSelectedHeader = StreamOptionType.UNKNOWN;
        /**
         * True when the view is rebuilt from saved state; onStart then re-applies the highlight
         * for mSelectedHeader.
         */
        boolean mRestoringFromSavedInstance = false;
        /**
         * Array position of the row highlighted last, -1 when none; selectHeader releases it after
         * pressing the new one.
         */
        int mPrevViewToDeselectPos = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // Restores the selection saved by onSaveInstanceState; a value outside the enum
                // comes back as UNKNOWN.
                mSelectedHeader = StreamOptionType.getStreamOptionFromValue(savedInstanceState.getInt(SAVEDDATA_HEADER_POSITION));
                mRestoringFromSavedInstance = true;
            } else {
                mRestoringFromSavedInstance = false;
            }
			
            ((StreamPrefsActivity)getActivity()).setTitleForActivity("mazsdk_stream_options", true);

            // The list layout is resolved by key at run time rather than through a generated
            // resource id.
            int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_category");
            return inflater.inflate(resourceId, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
			
            //Set the list adapter for the category list
            mAdapter = new HeaderListAdapter(this.getActivity());
            setListAdapter(mAdapter);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mRestoringFromSavedInstance) {
                // Posted to the list view's queue so it runs after the list has laid out its rows.
                // selectItem finds rows with getChildAt and skips the press when no child exists
                // yet.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        selectHeader(true);
                    }
                });
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
			
            // Stored as the enum's integer value, the form getStreamOptionFromValue reads back in
            // onCreateView.
            outState.putInt(SAVEDDATA_HEADER_POSITION, mSelectedHeader.getValue());
        }
		
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            StreamOptionType type = StreamOptionType.UNKNOWN;
            // Only option rows react; header labels and the version row ignore taps. A tap at
            // position 3 hits OPTIONS_SHARING, which is stored, highlighted and forwarded to the
            // activity.
            switch (kHeaderOptions[position]) {
                case HEADER_ACCOUNT:
                case HEADER_LEGAL:
                case HEADER_STREAM:
					
                    break;
                case OPTIONS_ACCOUNT:
                case OPTIONS_SHARING:
                case OPTIONS_LOGIN:
                case OPTIONS_TERMS_OF_SERVICE:
                case OPTIONS_PRIVACY_POLICY:
                    // The selection must be stored before selectHeader and updateContent, since
                    // both read mSelectedHeader and not the tapped position.
                    mSelectedHeader = kHeaderOptions[position];
                    selectHeader(true);
                    updateContent();
                    break;
                case OPTIONS_VERSION:
					
                    break;
                default:
                    break;
            }
        }
				
		
        //Finds the header option in the stream options
        //@param option -- the option to be found
        //@return the position of the option type in the array. Can return -1 if not found
        private int findHeaderOptionPos(StreamOptionType option) {
            // Linear search over the row order. When the loop runs off the end, i equals the
            // length and becomes -1; UNKNOWN, for example, is not in the array and yields -1.
            int i;
            for (i = 0; i < kHeaderOptions.length; i++) {
                if (option == kHeaderOptions[i])
                    break;
            }
            if (i == kHeaderOptions.length) {
                i = -1;
            }
            return i;
        }

        /**
         * Function that selects the row of the currently selected header and deselects the previously selected one (two pane layout only)
         * @param shouldSelect
         */
        final void selectHeader(boolean shouldSelect) {
            // Does nothing when the fragment is detached or the activity is in single pane mode,
            // so row highlighting applies only where the list stays beside the content.
            StreamPrefsActivity parentActivity = (StreamPrefsActivity)getActivity();
            if (parentActivity == null || !parentActivity.isTwoPaneLayout()) {
                return;
            }

            // The option is mapped back to its row position, e.g. OPTIONS_LOGIN to 4.
            int pos = findHeaderOptionPos(mSelectedHeader);
			
            if (shouldSelect && pos != -1) {
                // The new row is pressed first, then the previously recorded row is released
                // below unless it is the same row. With no selection (pos -1) only the release
                // happens.
                selectItem(pos, true);
            }

            //use this information to put the deselection on the exact cell that needs to be deselected
            if (mPrevViewToDeselectPos != pos) {
                selectItem(mPrevViewToDeselectPos, false);
            }
			
            // The new position is recorded even when it is -1, so after a deselection there is
            // nothing left to release on the next call.
            mPrevViewToDeselectPos = pos;
        }

        
        //Function that handles the setting of the state of the view, and nothing to do with the data
        //@param position - The position of the adapter for the view you want to select
        //@param shouldSelect -- will be true for selection and false for de-selection.
        //The selection and deselection of two views is different because of the log in logout to/from stream because the views
        //are not always visible.
        //The deselction logic however is not robust to row position changing (i.e) if two or more rows get deleted, the position of the previously deselected row
        //may have changed.
        private void selectItem(int position, boolean shouldSelect) {
            // Both -1 from findHeaderOptionPos and the initial mPrevViewToDeselectPos end here
            // without touching any view.
            if (position == -1) {
                //The requested position to find a view's cell has not been found
                return;
            }

            // The position is used as an index among the list view's child views.
            View listItemView = getListView().getChildAt(position);
            if (listItemView != null) {
                //The listItemView may be null if a row has been deleted since and the list view scrolled to another position
                //because we're changing the value of this flag many times, if we scroll down after an account row has been logged in
                //the change in selection/deselection will alter this view which did not have to be changed in the first place.
                //TODO: better custom highlighting to have just one view that gets animated
                View selectableRow = listItemView.findViewWithTag("mazsdk_prefs_category_selectablerow");
                // The highlight is the pressed state of the inner view tagged as the selectable
                // row, not of the row view itself.
                selectableRow.setPressed(shouldSelect);
            }
        }

        /**
         * Hands the stored option to the activity, which routes it to the login activity, a web
         * page or the content pane depending on option and pane mode.
         */
        private void updateContent() {
            StreamPrefsActivity parentActivity = (StreamPrefsActivity)getActivity();
            if (parentActivity != null) {
                parentActivity.onHeaderSelected(mSelectedHeader);
            }
        }
		
        /**
         * Method invoked if the account row is about to be selected (This is factored out because the Account row in the headers
         * view can change dynamically depending on if the user is logged in or not). 
         * If not selected, the selected header is reset.
         * 
         * @param shouldSelect
         *            - whether the account row should be selected
         */
        public void selectAccountRow(boolean shouldSelect) {
            // Deselecting clears the selection to UNKNOWN, so the updateContent call below reports
            // UNKNOWN and the content pane turns blank.
            if (!shouldSelect) {
                mSelectedHeader = StreamOptionType.UNKNOWN;
            } else {
                mSelectedHeader = StreamOptionType.OPTIONS_ACCOUNT;
            }
			
            // Press and release use the positions recorded before the list is rebuilt. The rebuild
            // then redraws the account row, which switches between a sign-up text row and a user
            // name row depending on login state.
            selectHeader(shouldSelect);
            //do this here after setting mSelectedHeader so our view updates correctly
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			
            // Forwards the new selection to onHeaderSelected, so the content pane follows the
            // header change.
            updateContent();
    }

        /**
		 * Implementation of the BaseAdapter to show the first screen options for the Stream Library
		 * 
		 * 
		 */
		class HeaderListAdapter extends BaseAdapter {
			
			/**
			 * Taken from the activity once in the constructor and reused by inflateResourceForType
			 * for every row.
			 */
			private LayoutInflater mLayoutInflater;//save the inflater so we don't have to create a new one everytime
			
			public HeaderListAdapter(Activity ac) {
				mLayoutInflater = (LayoutInflater) ac
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public int getCount() {
				// One row per entry in kHeaderOptions, including the non-clickable header labels.
				return kHeaderOptions.length;
			}
			
			@Override
			public Object getItem(int position) {
				// Items are identified only by their index; the option for a row is always looked
				// up in kHeaderOptions.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The version row shows this fixed text.
				final String kVersionText = "1.0.0.0";
				View listItemView = null;//stays null for options without a row layout
				// A new row is inflated on every call and convertView is ignored; which layout is
				// used depends on the option at that position.
				switch (kHeaderOptions[position]) {
					case HEADER_ACCOUNT:
						listItemView = inflateResourceForType("header", "mazsdk_stream_account", true);
						//set this item to be de-selectable for two pane layouts
						listItemView.setTag(Integer.valueOf(position));
						break;
					case OPTIONS_ACCOUNT:
						// Logged in, the row shows the user name from getUserName as literal text.
						// Logged out, it shows a keyed sign-up text with a full divider.
						if(StreamData.getInstance().isUserLoggedIn()) {
							//put the users name to be displayed here and make it like a big header
							String text = StreamOptionContentFragment.getUserName();
							//TODO: Fetch image for logged in user from FB, Twitter etc
							listItemView = inflateResourceForType("image", text, false);
						} else {
							//show the full divider below the 'create stream account' text
							listItemView = inflateResourceForType("text", "mazsdk_create_stream_account", true);
							// This row is followed by the stream header, so it ends with the full
							// divider.
							showFullDivider(listItemView, true);
						}
						break;
					case HEADER_STREAM:
						//though this is a label, it is a cell style where we have to deal with views instead of just the text, so call it as a header instead of a label
						listItemView = inflateResourceForType("header", "mazsdk_prefs_stream", true);
						break;
					case OPTIONS_SHARING:
						listItemView = inflateResourceForType("arrow", "mazsdk_sharing_options", true);
						break;
					case OPTIONS_LOGIN:
						listItemView = inflateResourceForType("arrow", "mazsdk_login_options", true);
						break;
					case OPTIONS_VERSION:
						//inflate logic for version text
						listItemView = inflateResourceForType("versiontxt", "mazsdk_version", true);
						// The version layout holds a second text view, found by its tag, which
						// receives the version text.
						TextView version = (TextView) listItemView.findViewWithTag("mazsdk_prefs_category_vtext_text2");
						//TODO: Determine the version from the resource package
						version.setText(kVersionText);
						break;
					case HEADER_LEGAL:
						listItemView = inflateResourceForType("header", "mazsdk_legal", true);
						break;
					case OPTIONS_TERMS_OF_SERVICE:
						// Terms of service is followed by another row, so it gets the full
						// divider.
						listItemView = inflateResourceForType("text", "mazsdk_terms_of_service", true);
						//should be whole divider unless terms of service is the last
						showFullDivider(listItemView, true);
						break;
					case OPTIONS_PRIVACY_POLICY:
						// Privacy policy is the last row and gets the short divider.
						listItemView = inflateResourceForType("text", "mazsdk_privacy_policy", true);
						//privacy policy is last and has short divider
						showFullDivider(listItemView, false);
						break;
				}
				
				return listItemView;
				}
			
		/**
		 * Maps a row type string to a layout key and to the tag of the text view that takes the
		 * text. Any other type keeps the header defaults. For example "arrow" picks the
		 * text-and-arrow layout and its text view.
		 */
		private View inflateResourceForType(String type, String textKey, boolean isTextKey) {
			String resourceKey = "mazsdk_prefs_category_header";
			String textTag = "mazsdk_prefs_category_header_text";
			// The comparisons use the constants at the bottom of this adapter, which must match
			// the literal strings getView passes.
			if (type.equals(HeaderListAdapter.TEXT_TYPE)) {
				resourceKey = "mazsdk_prefs_category_textonly";
				textTag = "mazsdk_prefs_category_selectablerow";
			} else if (type.equals(HeaderListAdapter.TEXT_WITH_ARROW_TYPE)) {
				resourceKey = "mazsdk_prefs_category_textandarrow";
				textTag = "mazsdk_prefs_category_textandarrow_text";
			} else if (type.equals(HeaderListAdapter.LOGGEDIN_USER)) {
				resourceKey = "mazsdk_prefs_category_loggedinuser";
				textTag = "mazsdk_prefs_category_email";
			} else if (type.equals(HeaderListAdapter.VERSION_TEXT)) {
				resourceKey = "mazsdk_prefs_category_versiontext";
				textTag = "mazsdk_prefs_category_vtext";
			} else if (type.equals(HeaderListAdapter.HEADER_TYPE)) {
				//It is the default
			}
			
			// Resolved at run time through StreamUtils, like every layout on this screen.
			int resId = StreamUtils.getInstance().getLayoutFromKey(resourceKey);
			
			// Inflated without a parent; the list view later attaches the returned row itself.
			View inflatedView = mLayoutInflater.inflate(resId, null);
			TextView txtView = (TextView) inflatedView.findViewWithTag(textTag);
			// With isTextKey true the text is resolved as a string key. With false it is shown as
			// given, which is how the logged-in user name is passed.
			txtView.setText(isTextKey ? StreamUtils.getInstance().getStringFromKey(textKey) : textKey);
			
			return inflatedView;
			}
			
		/**
		 * Both divider views must exist in the row layout; after the call exactly one of them is
		 * visible and the other takes no space.
		 */
		private void showFullDivider(View listItemView, boolean showFull) {
			View fullDivider = listItemView.findViewWithTag("mazsdk_prefs_category_full_divider");
			View shortDivider = listItemView.findViewWithTag("mazsdk_prefs_category_short_divider");
			if(showFull) {
				fullDivider.setVisibility(View.VISIBLE);
				shortDivider.setVisibility(View.GONE);
			} else {
				fullDivider.setVisibility(View.GONE);
				shortDivider.setVisibility(View.VISIBLE);
			}
			}
			
			/**
			 * Row type strings matched by inflateResourceForType; getView passes the same strings
			 * as literals.
			 */
			final static private String TEXT_TYPE = "text";
			final static private String HEADER_TYPE = "header";
			final static private String TEXT_WITH_ARROW_TYPE = "arrow";
			final static private String VERSION_TEXT = "versiontxt";
			final static private String LOGGEDIN_USER = "image";
		}
    }
	
	/**
	 * Shows how the account was logged in and offers a sign-out row. Confirming the sign-out alert
	 * logs out of the matching network and of StreamData, then tells the activity to drop the
	 * account selection.
	 */
	public static class AccountFragment extends Fragment implements onAlertDismissListener 
	{
		/**
		 * Whether the sign-out alert is open; saved and restored so onStart can show it again
		 * after recreation.
		 */
		private boolean mAlertIsShown = false;
		/**
		 * Kept so onDestroy can dismiss an alert that is still open.
		 */
		private AlertDialog mAlertDialog = null;
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
		 * android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The account layout is resolved by key; its views are found by tag, not by id.
			int resid = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_account_options");
			View view = inflater.inflate(resid, container,false);
			
			//Set the text for the logged in with text view
			TextView loggedInView = (TextView) view.findViewWithTag("mazsdk_prefs_account_loggedinwith");
			// An UNKNOWN network gives an empty name, so the text ends with the base string and a
			// space.
			String networkType = null;
			switch(StreamData.getInstance().getUserLoginNetworkType()) {
				case FACEBOOK:
					networkType = "Facebook";
					break;
				case TWITTER:
					networkType = "Twitter";
					break;
				case EMAIL:
					networkType = "Email";
					break;
				case UNKNOWN:
					networkType = "";
					break;
			}
			String baseString = StreamUtils.getInstance().getStringFromKey("mazsdk_logged_in_with");
			// The network name is appended to the resolved base text after a single space.
			loggedInView.setText(baseString + " " + networkType);
			
			//Set a click listener for the sign out button
			TextView logoutRow = (TextView)view.findViewWithTag("mazsdk_prefs_account_logout_row");
			// Tapping the sign-out row only asks for confirmation; the logout itself happens in
			// onAlertDismiss.
			logoutRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//View is automatically highlighted because its a Text row
					v.setPressed(false);
					// The pressed state is cleared before the alert opens so the row does not stay
					// highlighted under it.
					showAlert();
				}
			});
			
			// Restored here so onStart, which runs after this method, can reopen the alert.
			if (savedInstanceState != null) {
				mAlertIsShown = savedInstanceState.getBoolean("mazsdk_prefs_account_alert_shown");
			}
			return view;
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Stores the alert flag under the key onCreateView reads back.
			outState.putBoolean("mazsdk_prefs_account_alert_shown", mAlertIsShown);
		}
		
		/**
		 * Sets the flag before showing, so a recreation while the alert is up shows it again. The
		 * returned dialog is kept for onDestroy. StreamUtils.showAlert receives this fragment as
		 * listener, so onAlertDismiss gets the user's choice.
		 */
		final void showAlert()
		{

			mAlertIsShown = true;
			String alertTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_logout_alert_title");
			String alertMsg = StreamUtils.getInstance().getStringFromKey("mazsdk_stream_account_logout_message");
			mAlertDialog = StreamUtils.getInstance().showAlert(getActivity(), alertTitle, alertMsg, true, this);
		}

		
		/*
		 * (non-Javadoc)
		 * @see com.zalnolin.mazsdk.onAlertDismissListener#onAlertDismiss(boolean)
		 */
		@Override
		public void onAlertDismiss(boolean confirmed)
		{
			// Only the two networks that can serve as the account login are logged out here,
			// before the StreamData session is cleared and the activity is told to deselect the
			// account header.
			if (confirmed) {
				StreamData.LoginNetworkType loginNw = StreamData.getInstance().getUserLoginNetworkType();
				if (loginNw == StreamData.LoginNetworkType.FACEBOOK) {
					FacebookHelper.getInstance(getActivity()).logOut();
				} else if (loginNw == StreamData.LoginNetworkType.TWITTER) {
					TwitterHelper.getInstance(getActivity()).logOut();
				}
				StreamData.getInstance().logOut();

			((StreamPrefsActivity)getActivity()).selectAccountHeader(false);
			}

			//Regardless of whether the user has confirmed or not, or tapped outside of the
			//alerts to dismiss it, the alert is no more shown.
			mAlertIsShown = false;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onStart()
		 */
		@Override
		public void onStart()
		{
			super.onStart();

			// Reopens an alert that was open when the fragment was last saved. An alert still on
			// screen, as after the activity only stopped, is left as it is.
			if (mAlertIsShown && mAlertDialog == null) {
				showAlert();
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onDestroy()
		 */
		@Override
		public void onDestroy()
		{
			// A dialog still on screen is dismissed with the fragment, so it does not outlive the
			// window it was shown in.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
			super.onDestroy();
		}
		
		/* (non-Javadoc)
		 * @see android.app.Fragment#onResume()
		 */
		@Override
		public void onResume()
		{
			super.onResume();
		}
	}
	
	/**
	 * Fragment that lists the social networks the user can log in to or log out from
	 * 
	 *
	 */
	public static class OptionsLoginFragment extends ListFragment implements onAlertDismissListener {
		/**
		 * Row order of the login list; adapter positions index this array in onListItemClick and
		 * getView.
		 */
		private final StreamArcOptionType kLoginOptions[] = { StreamArcOptionType.EVERNOTE, StreamArcOptionType.FACEBOOK,
				StreamArcOptionType.LINKEDIN, StreamArcOptionType.TUMBLR, StreamArcOptionType.TWITTER };
		
		private boolean mAlertIsShown = false;
		private AlertDialog mAlertDialog = null;
		/**
		 * The network chosen for logout while the alert is open; cleared in onAlertDismiss.
		 */
		private AuthorizationDialogManager mAuthMgr = null;
		/**
		 * Row of the network chosen for logout; saved so the tap can be replayed after recreation.
		 */
		private int mAuthMgrPos = -1;
		private OptionsLoginListAdapter mAdapter = null;
		//We can log out from any of the options, but if its stream, then fall back to the login options page
		private boolean mShouldLogOutFromStream = false;
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
		 * android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// Restored here so onStart can reopen the alert after recreation.
				mAlertIsShown = savedInstanceState.getBoolean("mazsdk_prefs_login_alert_shown");
				mAuthMgrPos = savedInstanceState.getInt("mazsdk_prefs_login_alert_pos");
			}
			int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_login_options");
			// Shares its layout with OptionsSharingFragment.
			return inflater.inflate(resourceId, container, false);// container used to provide LayoutParams, but false used to specify not to "attach" to the parent
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Rows read each helper's login state on every redraw, so notifying the adapter is
			// enough to refresh them.
			mAdapter = new OptionsLoginListAdapter(getActivity());
			setListAdapter(mAdapter);

			// Any focus change on the list redraws the rows through updateUI, which catches login
			// state that changed elsewhere.
			getListView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					updateUI();
				
				}
			});
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			AuthorizationDialogManager authMgr = null;
			// Reset on every tap, then set only when the tapped network is also the account's
			// login network. In that case logging out also ends the StreamData session.
			mShouldLogOutFromStream = false;
			switch(kLoginOptions[position])
			{
				case FACEBOOK:
					authMgr = FacebookHelper.getInstance(getActivity());
					if (StreamData.getInstance().getUserLoginNetworkType() == StreamData.LoginNetworkType.FACEBOOK) {
						mShouldLogOutFromStream = true;
					}
					break;    				
				case TWITTER:
					authMgr = TwitterHelper.getInstance(getActivity());
					if (StreamData.getInstance().getUserLoginNetworkType() == StreamData.LoginNetworkType.TWITTER) {
						mShouldLogOutFromStream = true;
					}
					break;
				case LINKEDIN:
					authMgr = LinkedInHelper.getInstance(getActivity());
					break;
				case TUMBLR:
					authMgr = TumblrHelper.getInstance(getActivity());
					break;
				case EVERNOTE:
					authMgr = EvernoteHelper.getInstance(getActivity());
					break;
			}

			// A logged-in network asks for confirmation before logout. A logged-out one starts
			// authentication, and its callback redraws the list so the row switches from login to
			// logout text.
			if (authMgr != null) {
				if (authMgr.isLoggedIn()) {
					//need to confirm with user that they want to log out
					mAuthMgr = authMgr;
					mAuthMgrPos = position;
					showAlert();
				} else {
					//TODO: There can be logging in errors, we will ignore these for now
					authMgr.doAuthentication(getActivity(), new Callable<Void>() {
						@Override
						public Void call() {
							// Only refreshes the rows; the helper keeps the actual login state.
							updateUI();
							
							return null;
						}
					});
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
		 */
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			// Stores the alert flag and the row under the keys onCreateView reads back.
			outState.putBoolean("mazsdk_prefs_login_alert_shown", mAlertIsShown);
			outState.putInt("mazsdk_prefs_login_alert_pos", mAuthMgrPos);
		}
		
		/* (non-Javadoc)
		 * @see android.app.Fragment#onStart()
		 */
		@Override
		public void onStart()
		{
			super.onStart();
			
			// Reopens an alert that was open when the fragment was last saved, by replaying the tap
			// on its row, which finds the network and the stream flag again. An alert still on
			// screen, as after the activity only stopped, is left as it is.
			if (mAlertIsShown && mAlertDialog == null) {
				onListItemClick(getListView(), null, mAuthMgrPos, mAuthMgrPos);
			}
		}
		
		/* (non-Javadoc)
		 * @see android.app.Fragment#onDestroy()
		 */
		@Override
		public void onDestroy()
		{
			// A dialog still on screen is dismissed with the fragment, so it does not outlive the
			// window it was shown in.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
			super.onDestroy();
		}
		
		//Refreshes the login state shown in the list
        final void updateUI() {
			// The adapter is created in onActivityCreated, so this relies on that having run
			// first.
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * The message depends on mShouldLogOutFromStream, so onListItemClick must set that flag
		 * before calling here. A network that also backs the account gets the account logout
		 * message.
		 */
		private void showAlert() 
		{
			mAlertIsShown = true;
			String msgKey = "mazsdk_network_logout_message";
			if (mShouldLogOutFromStream) {
				msgKey = "mazsdk_stream_account_logout_message";
			}
			String alertTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_logout_alert_title");
			String alertMsg = StreamUtils.getInstance().getStringFromKey(msgKey);
			mAlertDialog = StreamUtils.getInstance().showAlert(getActivity(), alertTitle, alertMsg, true, this);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.zalnolin.mazsdk.onAlertDismissListener#onAlertDismiss(boolean)
		 */
		@Override
		public void onAlertDismiss(boolean confirmed)
		{
			//TODO: Revoke permissions?
			if (confirmed) {
				// Logs out of the network chosen in onListItemClick before the account session is
				// touched.
				mAuthMgr.logOut();
				if (mShouldLogOutFromStream) {
					StreamData.getInstance().logOut();

					//Also reset the view in the master fragment because we successfully managed to log out of Stream
					StreamPrefsActivity prefsAc = ((StreamPrefsActivity)getActivity());
					// In two pane, deselecting the account row reports UNKNOWN and blanks the
					// content, and the next call puts the login list back. In single pane, the
					// first call pops the content fragment and the second pushes a fresh login
					// list.
					prefsAc.selectAccountHeader(false);
					prefsAc.onHeaderSelected(StreamOptionType.OPTIONS_LOGIN);
				}
				
				//The mAdapter is up till date, since the flag variables are alrady in the correct state
				updateUI();
			}
			//Regardless of whether the user has confirmed or not, or tapped outside of the
			//alerts to dismiss it, the alert is no more shown.
			mAlertIsShown = false;
			// All alert state is cleared on every dismissal, confirmed or not, so the next tap
			// starts from a clean state.
			mShouldLogOutFromStream = false;
			mAuthMgr = null;
			mAlertDialog = null;
		}

		/**
		 * Inner class 
		 * Implementation of the BaseAdapter to show the Options for logging in to the social networks
		 */
		class OptionsLoginListAdapter extends BaseAdapter {
			
			/**
			 * Taken from the activity once in the constructor and reused for every row it
			 * inflates.
			 */
			private LayoutInflater mLayoutInflater;//save the inflater so we don't have to create a new one everytime
			
			public OptionsLoginListAdapter(Activity ac) {
				mLayoutInflater = (LayoutInflater) ac
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public int getCount() {
				// One row per network in kLoginOptions.
				return kLoginOptions.length;
			}
			
			@Override
			public Object getItem(int position) {
				// Items are identified only by their index; the network for a row is looked up in
				// kLoginOptions.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {	
				View listItemView = null;//to suppress null reference warning
				ImageView imgView = null;
				TextView logoutView = null;
				TextView shareTypeView = null;
				// A new row looks its views up once and keeps them in a ViewHolder stored as the
				// row's tag. A recycled row reads them back from that tag.
				if (convertView == null) {
					int resId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_login_option_listitem");
					//set the resource file for the cell
					listItemView = mLayoutInflater.inflate(resId, null);
					//get the references to the views in the ListItem -- a little expensive, so we store
					//the references in listItemView
					ViewHolder holder = new ViewHolder();
					
					imgView = (ImageView) listItemView.findViewWithTag("mazsdk_prefs_login_option_img");
					holder.mImgView = imgView;
					logoutView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_login_option_logout");
					holder.mLogoutTextView = logoutView;
					shareTypeView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_login_option_sharetype");
					holder.mSharingOptionTextView = shareTypeView;
					listItemView.setTag(holder);
				} else {
					listItemView = convertView;
					ViewHolder holder = (ViewHolder) listItemView.getTag();
					imgView = holder.mImgView;
					logoutView = holder.mLogoutTextView;
					shareTypeView = holder.mSharingOptionTextView;
				}
				
				String shareTypeText = null;
				boolean isLoggedIn = false;
				// The icon comes from SharingOptionsData for the option at this position.
				imgView.setImageDrawable(SharingOptionsData.getInstance().getImageForOptionType(kLoginOptions[position]));
					// Each network sets its label and asks its own helper whether it is logged in.
					switch (kLoginOptions[position]) {
					case FACEBOOK:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_facebook");
						isLoggedIn = FacebookHelper.getInstance(listItemView.
								getContext()).isLoggedIn();
						break;
					case TWITTER:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_twitter");
						isLoggedIn = TwitterHelper.getInstance(listItemView.getContext()).isLoggedIn();
						break;
					case LINKEDIN:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_linkedin");
						isLoggedIn = LinkedInHelper.getInstance(listItemView.
								getContext()).isLoggedIn();
						break;
					case TUMBLR:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_tumblr");
						isLoggedIn = TumblrHelper.getInstance(listItemView.getContext()).isLoggedIn();
						break;
					case EVERNOTE:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_evernote");
						isLoggedIn = EvernoteHelper.getInstance(listItemView.
								getContext()).isLoggedIn();
						break;
					}
					
				shareTypeView.setText(shareTypeText);

				// The right-hand text shows the action the tap will take: logout when logged in,
				// login otherwise.
				if (isLoggedIn) {
					logoutView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_logout"));
				} else {
					logoutView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_login"));
				}

				return listItemView;
			}
			
			//Holds the row's views so they are looked up only once
			class ViewHolder {
				public TextView mSharingOptionTextView;
				public ImageView mImgView;
				public TextView mLogoutTextView;
			}
		}
	}
	
	/**
	 * Fragment that defines the Options available for sharing (but NOT to be called Authorization status
	 * since some of these options do not require the user to be logged in
	 * 
	 *
	 */
	public static class OptionsSharingFragment extends ListFragment {
		
		/**
		 * Row order of the sharing list; adapter positions index this array in getView and in the
		 * tag handed to onCheckedChanged.
		 */
		private final StreamArcOptionType kSharingOptions[] = { StreamArcOptionType.STREAM,
				StreamArcOptionType.CAMERA, StreamArcOptionType.EMAIL, StreamArcOptionType.FACEBOOK,
				StreamArcOptionType.MESSAGE, StreamArcOptionType.TWITTER, StreamArcOptionType.EVERNOTE,
				StreamArcOptionType.PINTEREST, StreamArcOptionType.LINKEDIN, StreamArcOptionType.CLIPBOARD,
				StreamArcOptionType.TUMBLR };
        
		/**
		 * Created in onActivityCreated.
		 */
		private OptionsSharingListAdapter mAdapter = null;
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
		 * android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Shares its layout with OptionsLoginFragment.
			int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_login_options");
			return inflater.inflate(resourceId, container, false);// container used to provide LayoutParams, but false used to specify not to "attach" to the parent
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Each row reads its checkbox state from the preferences when drawn.
			mAdapter = new OptionsSharingListAdapter(getActivity());
			setListAdapter(mAdapter);
		}
				
		/**
		 * Inner class 
		 * Implementation of the BaseAdapter to show the sharing options and whether each one is enabled
		 */
		class OptionsSharingListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
			
			private LayoutInflater mLayoutInflater;//save the inflater so we don't have to create a new one everytime
			
			/**
			 * Taken from the activity once in the constructor and reused for every row it
			 * inflates.
			 */
			public OptionsSharingListAdapter(Activity ac) {
				mLayoutInflater = (LayoutInflater) ac
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public int getCount() {
				// One row per option in kSharingOptions.
				return kSharingOptions.length;
			}
			
			@Override
			public Object getItem(int position) {
				// Items are identified only by their index; the option for a row is looked up in
				// kSharingOptions.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {	
				View listItemView = null;//to suppress null reference warning
				ImageView imgView = null;
				CheckBox checkBox = null;
				TextView shareTypeView = null;
				if (convertView == null) {
					// A new row looks its views up once and keeps them in a ViewHolder stored as
					// the row's tag. A recycled row reads them back.
					int resId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_option_listitem");
					//set the resource file for the cell
					listItemView = mLayoutInflater.inflate(resId, null);
					//get the references to the views in the ListItem -- a little expensive, so we store
					//the references in listItemView
					ViewHolder holder = new ViewHolder();
					
					imgView = (ImageView) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_img");
					holder.mImgView = imgView;
					checkBox = (CheckBox) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_cb");
					holder.mCheckBox = checkBox;
					shareTypeView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_sharetype");
					holder.mSharingOptionTextView = shareTypeView;
					listItemView.setTag(holder);
				} else {
					listItemView = convertView;
					ViewHolder holder = (ViewHolder) listItemView.getTag();
					imgView = holder.mImgView;
					checkBox = holder.mCheckBox;
					shareTypeView = holder.mSharingOptionTextView;
				}
				
				String shareTypeText = null;
				//only options with a preference key can be enabled or disabled
				String prefKey = null;
				// The icon comes from SharingOptionsData for the option at this position.
				imgView.setImageDrawable(SharingOptionsData.getInstance().getImageForOptionType(kSharingOptions[position]));
					// Options without a prefKey, such as STREAM or CLIPBOARD, get a label only and
					// no checkbox.
					switch (kSharingOptions[position]) {
					case STREAM:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_stream");
						break;
					case CLIPBOARD:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_clipboard");
						break;
					case EMAIL:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_email");
						break;
					case FACEBOOK:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_facebook");
						prefKey = "mazsdk_facebookpref";
						break;
					case MESSAGE:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_msg");
						break;
					case TWITTER:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_twitter");
						prefKey = "mazsdk_twitterpref";
						break;
					case CAMERA:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_camera");
						break;
					case PINTEREST:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_pinterest");
						prefKey = "mazsdk_pinterestpref";
						break;
					case LINKEDIN:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_linkedin");
						prefKey = "mazsdk_linkedinpref";
						break;
					case TUMBLR:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_tumblr");
						prefKey = "mazsdk_tmblrpref";
						break;
					case EVERNOTE:
						shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_evernote");
						prefKey = "mazsdk_evernotepref";
						break;
					}
					
				shareTypeView.setText(shareTypeText);
				
				if (prefKey != null) {
					// A missing preference reads as true, so an option never toggled shows as
					// enabled.
					boolean checkSelected = StreamUtils.getInstance().getPreferences().getBoolean(prefKey, true);
					checkBox.setVisibility(View.VISIBLE);
					// A recycled row still has the listener with the previous option's tag, so it is
					// removed before the state is set and added again below.
					checkBox.setOnCheckedChangeListener(null);
					checkBox.setChecked(checkSelected);//options are enabled unless the preference says otherwise
					// The option and key for the listener are kept in a tag on the checkbox's
					// parent. The tag is reused on recycled rows and overwritten with this
					// position's values.
					View checkBoxParent = (View) checkBox.getParent();
					CheckBoxParentTag cbParentTag = (CheckBoxParentTag) checkBoxParent.getTag();
					if (cbParentTag == null) {
						cbParentTag = new CheckBoxParentTag();
					}
					cbParentTag.mSharingType = kSharingOptions[position];
					cbParentTag.mPrefKey = prefKey;
					checkBoxParent.setTag(cbParentTag);
					checkBox.setOnCheckedChangeListener(this);
				} else {
					// Rows without a preference key leave the checkbox in the layout but hidden.
					checkBox.setVisibility(View.INVISIBLE);//do not make them disappear because we want them to be aligened in a column
				}

				return listItemView;
			}
			
			/* (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reads the option and preference key from the parent tag that getView set for
				// this row.
				View parentView = (View) buttonView.getParent();
				//This tag can not be null
				CheckBoxParentTag parentTag = (CheckBoxParentTag) parentView.getTag();
				// The new state is written with commit before SharingOptionsData is notified, so
				// the stored value is in place when the change is reported.
				SharedPreferences.Editor editor =  StreamUtils.getInstance().getPrefsEditor();
				editor.putBoolean(parentTag.mPrefKey, isChecked);
				editor.commit();
				SharingOptionsData.getInstance().enableStateChanged(parentTag.mSharingType, isChecked);
			}

			//Holds the row's views so they are looked up only once
			class ViewHolder {
				public TextView mSharingOptionTextView;
				public ImageView mImgView;
				public CheckBox mCheckBox;
			}
			
			/**
			 * Carries the sharing option and its preference key from getView to onCheckedChanged.
			 */
			class CheckBoxParentTag
			{
				public StreamArcOptionType mSharingType;
				public String mPrefKey;
			}
		}
	}
	
	/**
	 * Placeholder fragment that shows an empty view with a fully transparent background
	 * 
	 *
	 */
	public static class StreamBlankFragment extends Fragment {
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
		 * android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
				//We only show a RelativeLayout without any child subviews
				RelativeLayout contentTopLevelView = new RelativeLayout(this.getActivity());
				// Fills its container; StreamOptionContentFragment swaps this in for options
				// without content and for the logged-out account.
				RelativeLayout.LayoutParams contentTopLevelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				contentTopLevelView.setLayoutParams(contentTopLevelLayoutParams);
				//gray color value with zero alpha
				contentTopLevelView.setBackgroundColor(0x8E8E93);
				
				return contentTopLevelView;
		}
	}
	
	/**
	 * Holds a single inner fragment chosen by option type, placed in a container it builds in code
	 * with the fixed id CONTENT_TOP_CNTR_ID. It is created by onHeaderSelected in single pane and
	 * reused for every option in two pane.
	 */
	public static class StreamOptionContentFragment extends Fragment {

		/**
		 * The option whose fragment is shown, UNKNOWN when nothing is; saved as its integer value.
		 */
		StreamOptionType mCurrentHeader = StreamOptionType.UNKNOWN;
		/**
		 * True when created from saved state. onStart then skips building the inner fragment,
		 * since the fragment manager restores it.
		 */
		boolean mIsRestoring = false;
        
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
		 * android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			//We show at the most 1 marked off portion in the container. This will be added to by the 'updateContentView'
			//method -- so only create one
			if (savedInstanceState != null) {
				// Saved state wins over arguments, so after recreation the last option shown is
				// used, not the one first passed in.
				mCurrentHeader = StreamOptionType.getStreamOptionFromValue(savedInstanceState.getInt(SAVEDDATA_CONTENT_POSITION));
				mIsRestoring = true;
			} else {
				Bundle args = getArguments();
				if (args != null) {
					// Arguments come from onHeaderSelected in single pane; with neither arguments
					// nor saved state the option is UNKNOWN.
					mCurrentHeader = StreamOptionType.getStreamOptionFromValue(args.getInt(SAVEDDATA_CONTENT_POSITION));
				} else {
					mCurrentHeader = StreamOptionType.UNKNOWN;
				}
			}

			// Outer layout tagged CONTENT_TOP_FRAG_TAG; the inner view added below is the
			// container the inner fragment goes into.
			RelativeLayout contentTopLevelView = new RelativeLayout(this.getActivity());
			RelativeLayout.LayoutParams contentTopLevelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			contentTopLevelView.setLayoutParams(contentTopLevelLayoutParams);
			contentTopLevelView.setTag(CONTENT_TOP_FRAG_TAG);
				
			RelativeLayout contentContainerView = new RelativeLayout(this.getActivity());
			RelativeLayout.LayoutParams contentContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
			contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
			contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
			contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
			contentContainerView.setLayoutParams(contentContainerLayoutParams);
			contentContainerView.setTag(CONTENT_TOP_CNTR_TAG);
			// The inner fragment's replace targets this id, so the container must be in the
			// hierarchy before updateContentView commits.
			contentContainerView.setId(CONTENT_TOP_CNTR_ID);
				
			contentTopLevelView.addView(contentContainerView);

			return contentTopLevelView;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Fragment#onStart()
		 */
		@Override
		public void onStart() {
			super.onStart();
			
			//We will use mCurrentHeader, so we need it to initialized, which will happen in the callback
			//onCreateView
			if (!mIsRestoring) {
				// isInit forces the first build even though mCurrentHeader already equals the
				// argument. After a restore the inner fragment is already there.
				updateContentView(mCurrentHeader, true);
			}
			
		}
		
		/**
		 * Used from onHeaderSelected in two pane; it acts only when the option differs from the
		 * one shown.
		 */
		public void updateContentView(StreamOptionType optionType) {
			updateContentView(optionType, false);
		}
		
		/**
		 * Updates the content view with a new fragment if the received optionType differs from the current option type.
		 * It may also update the title of the activity in single pane layout.
		 * 
		 * @param optionType The type of option that is to be displayed
		 * @param isInit Whether the call is called from the onStart method of this fragment
		 */
		public void updateContentView(StreamOptionType optionType, boolean isInit)
		{
			// If two pane forwards OPTIONS_SHARING twice, the second call does nothing; the check
			// is skipped only for the first build from onStart.
			if (mCurrentHeader != optionType || isInit) {
				mCurrentHeader = optionType;
				String fragmentName = null;
				String titleKey = null;
				boolean isTitleKey = true;
				switch(mCurrentHeader) {
					case OPTIONS_ACCOUNT:
						// A logged-in account shows AccountFragment with the user name as a
						// literal title.
						if (StreamData.getInstance().isUserLoggedIn()) {
							fragmentName = AccountFragment.class.getName();
							//TODO: Get the image for the logged in user from the login provider also?
							titleKey = getUserName();
							isTitleKey = false;
						} else {
							// Logged out, the pane is blanked, the account header is deselected
							// and the shown option becomes UNKNOWN, so a later OPTIONS_ACCOUNT
							// call passes the change check again.
							fragmentName = StreamBlankFragment.class.getName();
							//Things changed, need to fix up state
							((StreamPrefsActivity)getActivity()).selectAccountHeader(false);
							//And we consider the current option type to be unknown
							mCurrentHeader = StreamOptionType.UNKNOWN;
						}
						
						break;
					// Sharing and login options each have their own list fragment and a keyed
					// title.
					case OPTIONS_SHARING:
						fragmentName = OptionsSharingFragment.class.getName();
						titleKey = "mazsdk_sharing_options";
						break;
					case OPTIONS_LOGIN:
						fragmentName = OptionsLoginFragment.class.getName();
						titleKey = "mazsdk_login_options";
						break;
					// Legal options open a web activity from onHeaderSelected, so the pane here is
					// only blanked.
					case OPTIONS_TERMS_OF_SERVICE:
						fragmentName = StreamBlankFragment.class.getName();
						break;
					case OPTIONS_PRIVACY_POLICY:
						fragmentName = StreamBlankFragment.class.getName();
						break;
					// UNKNOWN, for example after the account row is deselected, blanks the pane.
					case UNKNOWN:
						fragmentName = StreamBlankFragment.class.getName();
						break;
				}
				
				// Options without a case, such as header rows or OPTIONS_VERSION, leave
				// fragmentName null; then only mCurrentHeader changes and the pane keeps its
				// fragment.
				if (fragmentName != null) {
					// Created by class name with no arguments, so the inner fragments build their
					// state in their own lifecycle methods.
					Fragment contentFragment = Fragment.instantiate(this.getActivity(), fragmentName, null);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		        	//Replace whatever is shown in the content container with the new fragment
		        	transaction.replace(CONTENT_TOP_CNTR_ID, contentFragment);

		        	// Replacing in CONTENT_TOP_CNTR_ID with no back stack entry keeps only one
		        	// inner fragment in the pane.
		        	transaction.commit();

		        	//Must notify the activity if the title has changed
					StreamPrefsActivity ac = (StreamPrefsActivity)getActivity();
					// Only single pane sets the title here; two pane keeps the title the header
					// fragment set. Blank options have no titleKey and leave the title alone.
					if (!ac.isTwoPaneLayout() && titleKey != null) {
						ac.setTitleForActivity(titleKey, isTitleKey);
		    }
			}
				}
			}
		
		/**
		 * Saves per-instance state of the fragment
		 */
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stored as the enum's integer value under the same key onCreateView reads first.
			outState.putInt(SAVEDDATA_CONTENT_POSITION, mCurrentHeader.getValue());
		}
		
		/**
		 * Falls back to the stored email when no user name is set; the result may still be null if
		 * neither is stored.
		 */
		static private String getUserName() {
			String username = StreamData.getInstance().getUserName();
			if (username == null) {
				//Use the users email as username?
				username = StreamData.getInstance().getUserEmail();
			}
			return username;
		}
	}
	
}
