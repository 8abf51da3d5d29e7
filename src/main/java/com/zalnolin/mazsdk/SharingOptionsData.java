/*
 * Keeps the user's ranking of ten sharing options, each enabled or disabled, in a single shared
 * instance and turns it into the ordered button lists for the stream and clip menus. On first use
 * it loads the ranks from shared preferences and converts ranks stored in an older layout.
 * increasePriorityForOption moves one option to the top and saves the new ranks. The key, tag,
 * icon, message and label helpers all derive their strings from one four-letter code per option.
 */
package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

class SharingOptionsData {
	
	/**
	 * Number of ranked slots, one per option other than STREAM and the clip actions.
	 */
	private static final int SHARING_OPTIONS_EXCEPT_STREAM = 10;
	private static final Object mLockObject = new Object();
	private static SharingOptionsData mInstance = null;
	
	/**
	 * Index is the rank (0 is highest) and each slot holds one option; it is filled in the
	 * constructor and reordered only by increasePriorityForOption.
	 */
	private StreamArcOptionType[] mSharingOptionsPriorityList = null;
	
	private SharingOptionsData(){
		
		mSharingOptionsPriorityList = new StreamArcOptionType[SHARING_OPTIONS_EXCEPT_STREAM];
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
		// The marker is read into isUpdate before the editor removes it, because after the commit
		// the key is gone and the check would always fail.
		boolean isUpdate;
		
		//A stored mazsdk_enbld_priority_pref marks priorities saved in the older (4.4) layout
		if(sharedPref.getInt("mazsdk_enbld_priority_pref", -1) != -1){
			isUpdate = true;
		}
		else{
			isUpdate = false;
		}
		
		//clean-up - irrespective of isUpdate 
		//mazsdk_strm_priority_pref and mazsdk_enbld_priority_pref are no longer used
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("mazsdk_strm_priority_pref");
		editor.remove("mazsdk_enbld_priority_pref");
		editor.commit();
		
		if(isUpdate){
			updatePosFrom_4_4("mazsdk_fcbk_priority_pref",	0,	StreamArcOptionType.FACEBOOK);
			updatePosFrom_4_4("mazsdk_mail_priority_pref",	1,	StreamArcOptionType.EMAIL);
			updatePosFrom_4_4("mazsdk_twtr_priority_pref",	2,	StreamArcOptionType.TWITTER);
			updatePosFrom_4_4("mazsdk_mssg_priority_pref",	3,	StreamArcOptionType.MESSAGE);
			updatePosFrom_4_4("mazsdk_pint_priority_pref",	4,	StreamArcOptionType.PINTEREST);
			updatePosFrom_4_4("mazsdk_enot_priority_pref",	5,	StreamArcOptionType.EVERNOTE);
			updatePosFrom_4_4("mazsdk_lkdn_priority_pref",	6,	StreamArcOptionType.LINKEDIN);
			updatePosFrom_4_4("mazsdk_albm_priority_pref",	7,	StreamArcOptionType.CAMERA);
			updatePosFrom_4_4("mazsdk_tblr_priority_pref",	8,	StreamArcOptionType.TUMBLR);
			updatePosFrom_4_4("mazsdk_cbrd_priority_pref",	9,	StreamArcOptionType.CLIPBOARD);

			// Saving the converted ranks matters because the marker has been removed, so the next
			// load takes the else branch and would otherwise read the unconverted values.
			storeUpdatedPriorityListInPref();
		}
		else{
			// Each option lands at its stored rank, so every slot is filled only when the stored
			// ranks are ten distinct values from 0 to 9, as storeUpdatedPriorityListInPref writes
			// them; with no keys stored the defaults give EMAIL, FACEBOOK, MESSAGE, TWITTER,
			// EVERNOTE, PINTEREST, CAMERA, LINKEDIN, CLIPBOARD, TUMBLR.
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_mail_priority_pref", 0)]	= StreamArcOptionType.EMAIL;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_fcbk_priority_pref", 1)]	= StreamArcOptionType.FACEBOOK;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_mssg_priority_pref", 2)]	= StreamArcOptionType.MESSAGE;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_twtr_priority_pref", 3)]	= StreamArcOptionType.TWITTER;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_enot_priority_pref", 4)]	= StreamArcOptionType.EVERNOTE;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_pint_priority_pref", 5)]	= StreamArcOptionType.PINTEREST;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_albm_priority_pref", 6)]	= StreamArcOptionType.CAMERA;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_lkdn_priority_pref", 7)]	= StreamArcOptionType.LINKEDIN;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_cbrd_priority_pref", 8)]	= StreamArcOptionType.CLIPBOARD;
			mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_tblr_priority_pref", 9)]	= StreamArcOptionType.TUMBLR;
		}
	}

	/**
	 * Creation happens under mLockObject so concurrent first calls build only one instance, and
	 * with it only one preference clean-up and conversion.
	 */
	public static SharingOptionsData getInstance(){
		synchronized(mLockObject){
			if(null == mInstance){
				mInstance =  new SharingOptionsData();
			}
		}
		return mInstance;
 	}
	
	private void updatePosFrom_4_4(String prefKey, int defValue, StreamArcOptionType optionType){
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
		int valueFromPref = sharedPref.getInt(prefKey,defValue);
		
		//for 4.4, index 0,1 index were replaced by 1,0 resp, then for index 2,3, 
		//index were replaced by 3,2 resp and so on (3,2)->(5,4), (5,4)->(7,6), 
		//(7,6)->(9,8)
		if (valueFromPref % 2 == 0){
			valueFromPref += 1;
		}
		else{
			valueFromPref -= 1;
		}

		mSharingOptionsPriorityList[valueFromPref] = optionType;
	}
	
	/**
	 * Ignores the priority list: the order is fixed, and EMAIL, MESSAGE, CAMERA and CLIPBOARD are
	 * always included, so the result holds 4 to 10 options.
	 */
	private ArrayList<StreamArcOptionType> getEnabledSharingOptionsForStream(){
		
		ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();
		enabledOptions.add(StreamArcOptionType.EMAIL);
		if(getEnabledStateForOption(StreamArcOptionType.FACEBOOK) == true){
			enabledOptions.add(StreamArcOptionType.FACEBOOK);
		}
		
		enabledOptions.add(StreamArcOptionType.MESSAGE);
		if(getEnabledStateForOption(StreamArcOptionType.TWITTER) == true){
			enabledOptions.add(StreamArcOptionType.TWITTER);
		}
		
		if(getEnabledStateForOption(StreamArcOptionType.EVERNOTE) == true){
			enabledOptions.add(StreamArcOptionType.EVERNOTE);
		}
		
		if(getEnabledStateForOption(StreamArcOptionType.PINTEREST) == true){
			enabledOptions.add(StreamArcOptionType.PINTEREST);
		}
		
		enabledOptions.add(StreamArcOptionType.CAMERA);
		if(getEnabledStateForOption(StreamArcOptionType.LINKEDIN) == true){
			enabledOptions.add(StreamArcOptionType.LINKEDIN);
		}
		enabledOptions.add(StreamArcOptionType.CLIPBOARD);
		
		if(getEnabledStateForOption(StreamArcOptionType.TUMBLR) == true){
			enabledOptions.add(StreamArcOptionType.TUMBLR);
		}
		return enabledOptions;
	}
	
	
	/**
	 * Function returns only Priortized and Enabled Sharing Options except for Stream
	 */
	private ArrayList<StreamArcOptionType> getPriortizedEnabledSharingOptions(){
		ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();
		// Walks the ranks from highest to lowest and keeps only the enabled options, so the result
		// keeps the rank order.
		for(int i=0; i< mSharingOptionsPriorityList.length; i++){
			if(getEnabledStateForOption(mSharingOptionsPriorityList[i]) == true){
				enabledOptions.add(mSharingOptionsPriorityList[i]);
			}
		}
		
		return enabledOptions;
	}
	
	/**
	 * Copies the array in order; the list is created with the array length as its initial
	 * capacity.
	 */
	private ArrayList<StreamArcOptionType> getArrayList(StreamArcOptionType[] sharingOptions){
		
		ArrayList<StreamArcOptionType> sharingOptionsList = new ArrayList<StreamArcOptionType>(sharingOptions.length);
		for(int k=0; k<sharingOptions.length; k++){
			sharingOptionsList.add(sharingOptions[k]);
		}
		return sharingOptionsList;
	}
	
	/**
	 * Example with ranked enabled options a, b, c, d, e (size 5): slots 1 to 3 get a, c, e, then b
	 * goes to slot 5 and d to slot 4, giving STREAM, a, c, e, d, b. The two loops together place
	 * all n options into the n+1 slots.
	 */
	public ArrayList<StreamArcOptionType> getEnabledSharingOptionsForCreateClip(){
		//Stream always first, then the options at even priority ranks in order,
		//then the options at odd priority ranks filled backwards from the end
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getPriortizedEnabledSharingOptions();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();
		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+1];
		
		enabledOptions[0] = StreamArcOptionType.STREAM;
		//For size =9 -> 5, for size = 8 -> 4
		int midForEvenEnabledOptions = (enabledOptionsSize+1)/2;
		for(int i=1; i<=midForEvenEnabledOptions; i++){
			enabledOptions[i] = priortizedEnabledOptions.get((i*2)-2);
		}
		
		// The odd ranks start at the last slot and move back toward the middle.
		int ind = enabledOptionsSize;
		
		//For size = 9, size/2 = 4, size =10 -> 5 
		int midForOddEnabledOptions = (enabledOptionsSize/2);
		for(int j=0; j< midForOddEnabledOptions; j++){
			enabledOptions[ind] = priortizedEnabledOptions.get(j*2 + 1);
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}
	
	/**
	 * Takes its options from the fixed stream order, not from the ranks. Example with size 5 (a to
	 * e): GO_TO_SOURCE, a, c, e, FLAG, d, b, RESTREAM; the two fixed ends plus FLAG account for
	 * the extra three slots.
	 */
	public ArrayList<StreamArcOptionType> getBrandClipEnabledSharingOptions(){
		//Go-to-source first and restream last; options at even ranks follow in order,
		//then flag, then options at odd ranks filled backwards before restream
		
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getEnabledSharingOptionsForStream();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();
		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+3];
		
		enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;
		enabledOptions[enabledOptionsSize+2] = StreamArcOptionType.CLIP_RESTREAM;
		
		//For size =9 -> 5, for size = 8 -> 4, for size =10 -> 5
		int midForEvenEnabledOptions = (enabledOptionsSize+1)/2;
		int i;
		for( i=1; i<=midForEvenEnabledOptions; i++){
			enabledOptions[i] = priortizedEnabledOptions.get((i*2) - 2);
		}
		// After the loop i is one past the last even-rank slot, so FLAG sits directly after them.
		enabledOptions[i] = StreamArcOptionType.CLIP_FLAG;
		
		// Starts one before the last slot, because RESTREAM already occupies the last one.
		int ind = enabledOptionsSize+1;
		
		//For size = 9, size/2 = 4, size =10 -> 5 
		int midForOddEnabledOptions = (enabledOptionsSize/2);
		for(int j=0; j< midForOddEnabledOptions; j++){
			enabledOptions[ind] = priortizedEnabledOptions.get(j*2 + 1);
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}
	
	/**
	 * Same layout as the brand clip list, without RESTREAM and with DELETE in place of FLAG.
	 * Example with size 4 (a to d): GO_TO_SOURCE, a, c, DELETE, d, b.
	 */
	public ArrayList<StreamArcOptionType> getBrandUserClipEnabledSharingOptions(){
		//Go-to-source first; options at even ranks follow in order,
		//then delete, then options at odd ranks filled backwards from the end
		
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getEnabledSharingOptionsForStream();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();
		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+2];
		
		enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;
		//For size =9 -> 5, for size = 8 -> 4, for size =10 -> 5
		int midForEvenEnabledOptions = (enabledOptionsSize+1)/2;
		int i;
		for( i=1; i<=midForEvenEnabledOptions; i++){
			enabledOptions[i] = priortizedEnabledOptions.get((i*2) - 2);
		}
		enabledOptions[i] = StreamArcOptionType.CLIP_DELETE;
		
		// With n+2 slots, n+1 is the last index, so the odd ranks fill backward from the very end.
		int ind = enabledOptionsSize+1;
		
		//For size = 9, size/2 = 4, size =10 -> 5 
		int midForOddEnabledOptions = (enabledOptionsSize/2);
		for(int j=0; j< midForOddEnabledOptions; j++){
			enabledOptions[ind] = priortizedEnabledOptions.get(j*2 + 1);
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}
	public void enableStateChanged(StreamArcOptionType sharingType, boolean enabled){
	}
	
	/**
	 * Moves the option straight to rank 0, not one step up; options not in the list change nothing
	 * and save nothing.
	 */
	public void increasePriorityForOption(StreamArcOptionType optionType){
		
		int highestPriorityLoc = 0; 
		
		if(optionType == StreamArcOptionType.STREAM ||
				optionType == StreamArcOptionType.CLIP_DELETE ||
				optionType == StreamArcOptionType.CLIP_FLAG ||
				optionType == StreamArcOptionType.CLIP_GO_TO_SOURCE ||
				optionType == StreamArcOptionType.CLIP_RESTREAM)
		{
			//Stream and clip options are not part of mSharingOptionsPriorityList
			return;
		}
		
		for(int i=0; i< mSharingOptionsPriorityList.length; i++){

			if(mSharingOptionsPriorityList[i] == optionType){
				if(i == highestPriorityLoc){
					return;
				}
				// Shifts every higher-ranked entry down one slot to open rank 0. Example: [A, B,
				// C, D] with C at i=2 becomes [A, B, B, D], then [A, A, B, D], then [C, A, B, D].
				for(int j=i-1; j>= highestPriorityLoc; j--){
					mSharingOptionsPriorityList[j+1] = mSharingOptionsPriorityList[j];
				}

				mSharingOptionsPriorityList[highestPriorityLoc] = optionType;

				// Saves only when the order actually changed, which is why the early returns skip
				// it.
				storeUpdatedPriorityListInPref();
				return;
			}
		}
	}
	
	/**
	 * Writes each option's array index as its rank under that option's key, the same keys the
	 * constructor reads.
	 */
	private void storeUpdatedPriorityListInPref(){

		SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();
		for(int i=0; i< mSharingOptionsPriorityList.length; i++){
			String prefKey = null;
			// Only the ten ranked options have rank keys; every other value leaves prefKey null,
			// so nothing is written for it.
			switch(mSharingOptionsPriorityList[i]){
			case EMAIL:
				prefKey = "mazsdk_mail_priority_pref";
				break;
			case FACEBOOK:
				prefKey = "mazsdk_fcbk_priority_pref";
				break;
			case MESSAGE:
				prefKey = "mazsdk_mssg_priority_pref";
				break;
			case TWITTER:
				prefKey = "mazsdk_twtr_priority_pref";
				break;
			case CAMERA:
				prefKey = "mazsdk_albm_priority_pref";
				break;
			case PINTEREST:
				prefKey = "mazsdk_pint_priority_pref";
				break;
			case LINKEDIN:
				prefKey = "mazsdk_lkdn_priority_pref";
				break;
			case TUMBLR:
				prefKey = "mazsdk_tblr_priority_pref";
				break;
			case EVERNOTE:
				prefKey = "mazsdk_enot_priority_pref";
				break;
			case CLIPBOARD:
				prefKey = "mazsdk_cbrd_priority_pref";
				break;
			case CLIP_RESTREAM:
			case CLIP_DELETE:
			case CLIP_FLAG:
			case CLIP_GO_TO_SOURCE:
			case STREAM:
			case UNKNOWN:
			default:
				break;
			}
			if(prefKey != null){
				prefEditor.putInt(prefKey, i);
			}
		}

		// commit writes synchronously, so the saved ranks are on disk before this method returns.
		prefEditor.commit();
	}
	
	/**
	 * Returns the four-letter code shared by the tag, icon, posting message and button label keys,
	 * or null for UNKNOWN.
	 */
	private String getKeyForOptionType(StreamArcOptionType sharingType){
		String key = null;
		
		switch (sharingType) {
		case STREAM:
			key = "strm";
			break;
		case CAMERA:
			key = "albm";
			break;
		case CLIPBOARD:
			key = "cbrd";
			break;
		case EMAIL:
			key = "mail";
			break;
		case EVERNOTE:
			key = "enot";
			break;
		case FACEBOOK:
			key = "fcbk";
			break;
		case LINKEDIN:
			key = "lkdn";
			break;
		case MESSAGE:
			key = "mssg";
			break;
		case PINTEREST:
			key = "pint";
			break;
		case TUMBLR:
			key = "tblr";
			break;
		case TWITTER:
			key = "twtr";
			break;
		case CLIP_RESTREAM:
			key = "rstr";
			break;
		case CLIP_DELETE:
			key = "tras";
			break;
		case CLIP_FLAG:
			key = "flag";
			break;
		case CLIP_GO_TO_SOURCE:
			key = "sorc";
			break;
		default:
			key = null;
			break;
		}
		
		return key;
	}

	public String getTagForOptionType(StreamArcOptionType sharingType){
		// For a type with no code, string concatenation inserts the text "null", giving
		// "mazsdk_null_tag".
		return "mazsdk_" + getKeyForOptionType(sharingType) + "_tag";
	}

	public Drawable getImageForOptionType(StreamArcOptionType sharingType){
		
		// Builds the icon key from the code and asks StreamUtils for the drawable.
		String iconKey = "mazsdk_sharing_arc_icon_" + getKeyForOptionType(sharingType); 
		return StreamUtils.getInstance().getDrawableFromKey(iconKey);
	}
	
	public String getPostingMsgKeyForOptionType(StreamArcOptionType sharingType){
		// Returns only the key; the message text itself is not looked up here.
		return "mazsdk_post_success_" + getKeyForOptionType(sharingType);
	}
	
	public String getSharingSheetPostButtonLabel(StreamArcOptionType sharingType){
		// Builds the label key from the code and asks StreamUtils for its string.
		String postBtnKey = "mazsdk_sharing_sheet_post_button_" + getKeyForOptionType(sharingType);
		return StreamUtils.getInstance().getStringFromKey(postBtnKey);
	}
	
	/**
	 * The type must not be null, since a switch on a null enum throws NullPointerException.
	 */
	public boolean getEnabledStateForOption(StreamArcOptionType sharingType){
		
		boolean isEnabled = true;
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
		
		// The four core options, STREAM and the clip actions are always enabled; the five social
		// options read their own preference, and an absent preference counts as enabled; UNKNOWN
		// is never enabled.
		switch (sharingType) {
		case UNKNOWN:
			isEnabled = false;
			break;
		case STREAM:
		case CAMERA:
		case CLIPBOARD:
		case EMAIL:
		case MESSAGE:
		case CLIP_RESTREAM:
		case CLIP_DELETE:
		case CLIP_FLAG:
		case CLIP_GO_TO_SOURCE:
			isEnabled = true;
			break;
		case EVERNOTE:
			isEnabled = sharedPref.getBoolean("mazsdk_evernotepref", true);
			break;
		case FACEBOOK:
			isEnabled = sharedPref.getBoolean("mazsdk_facebookpref", true);
			break;
		case LINKEDIN:
			isEnabled = sharedPref.getBoolean("mazsdk_linkedinpref", true);
			break;
		case PINTEREST:
			isEnabled = sharedPref.getBoolean("mazsdk_pinterestpref", true);
			break;
		case TUMBLR:
			isEnabled = sharedPref.getBoolean("mazsdk_tmblrpref", true);
			break;
		case TWITTER:
			isEnabled = sharedPref.getBoolean("mazsdk_twitterpref", true);
			break;
		default:
			isEnabled = false;
			break;
		}

		return isEnabled;
	}
}
