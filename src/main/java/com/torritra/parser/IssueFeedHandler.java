/*
 * Parses a publication feed with SAX and syncs it into the issue and subscription tables of
 * PublicationProvider and into app preferences. Construction marks every stored issue, and every
 * subscription whose id does not end in ".sub", as invalid. Each issue or subscription read from
 * the feed is then upserted with that flag cleared, and the closing publication element deletes
 * the rows still flagged. startElement picks a parse level and clears the text buffer, characters
 * fills the buffer, and endElement routes the text into a row, a banner map or the publication
 * preferences by that level. Parsing stops once the feed's pub-last-modified matches the stored
 * date, unless the app's version code differs from the one last saved.
 */
package com.torritra.parser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.torritra.provider.PublicationProvider;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps per-parse state across the callbacks. The constructor already invalidates rows, so an
 * instance should be built right before the feed it will parse.
 */
public class IssueFeedHandler extends DefaultHandler
{
	private MagAppZineApp mContext = null;
	/**
	 * The section being read. Each section returns to PUBLICATION on its own closing tag, and
	 * PUBLICATION fields are handled by the default branch of endElement.
	 */
	private enum ParseLevel
	{
		PUBLICATION, ISSUE, SUBSCRIPTION, BANNERS, ALLSUBSCRIPTIONS
	}
	
	/**
	 * Columns of the issue or subscription row being built. It is replaced after each store so
	 * values do not carry into the next row.
	 */
	private ContentValues mValues = new ContentValues();
	/**
	 * Publication-level element names mapped to their trimmed text, handed to the app when the
	 * publication closes.
	 */
	private HashMap<String, String> mPreferences = new HashMap<String, String>();
	/**
	 * Text gathered since the latest start tag, which for a leaf element is its whole content.
	 */
	private StringBuffer mChars = new StringBuffer();
	
	/**
	 * One map per banner element holding asset, modified and url. It stays null when the feed has
	 * no banners.
	 */
	private ArrayList<HashMap<String, String>> mBannerList = null;
	
	private ParseLevel mParseLevel = ParseLevel.PUBLICATION;
	
	/**
	 * Set when pub-last-modified matches the stored date. After that all three callbacks do
	 * nothing unless parseFeedForcefully is true.
	 */
	private boolean mSkipParsing = false;
	/**
	 * Product id to price, loaded from the app here, extended by updateProductIdToPriceMap and
	 * written back only when mShouldUpdateLocalizedPrices is set.
	 */
	private HashMap<String, String> mProductIdToPriceMap = null;
	private boolean mShouldUpdateLocalizedPrices = false;
	/**
	 * Ids from subscription elements read so far. Ids inside all-subscriptions are not added.
	 */
	private ArrayList<String> validSubscriptionIDList=null;
	
	private boolean parseFeedForcefully = false;
	
	public IssueFeedHandler(MagAppZineApp context)
	{
		super();
		mContext = context;
		// Marking happens before any element is read, so every row the feed confirms gets its flag
		// cleared again before the sweep.
		invalidateIssues();
		invalidateSubscriptions();
		mProductIdToPriceMap = mContext.getProductIdToPriceMap();
		parseFeedForcefully = shouldParseFeedForcefully();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		// This guard repeats in all three callbacks. A forced parse ignores the unchanged-date
		// shortcut.
		if (!mSkipParsing || parseFeedForcefully)
		{
			// A fresh buffer per start tag keeps a previous sibling's text out of this element's
			// value.
			mChars = new StringBuffer();
			// Parse issue configuration data
			if (localName.equalsIgnoreCase("issue"))
			{	
				mParseLevel = ParseLevel.ISSUE;
				
			// Parse subscription configuration data
			}
			else if (localName.equalsIgnoreCase("subscription"))
			{	
				mParseLevel = ParseLevel.SUBSCRIPTION;
				if(validSubscriptionIDList==null) {
					validSubscriptionIDList=new ArrayList<String>();
				}
			}
			else if (localName.equalsIgnoreCase("all-subscriptions"))
			{
				mParseLevel = ParseLevel.ALLSUBSCRIPTIONS;
				
			// Parse publication configuration data
			}else if (localName.equalsIgnoreCase("publication"))
			{	
				mParseLevel = ParseLevel.PUBLICATION;
				
			// Parse banner data
			}else if (localName.equalsIgnoreCase("banner")) 
			{	
				if (mBannerList == null)
				{
					mBannerList = new ArrayList<HashMap<String,String>>();
				}
				// The map is appended at the start tag so the child elements closing later write
				// into the last entry.
				mBannerList.add(new HashMap<String, String>());
				mParseLevel = ParseLevel.BANNERS;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (!mSkipParsing || parseFeedForcefully )
		{
			// The level decides the meaning of a tag. For example, product-id becomes _id in all
			// three row sections.
			switch (mParseLevel)
			{
				// Parse issue configuration data
				case ISSUE:
					if ("product-id".equalsIgnoreCase(localName))
					{
						mValues.put("_id", mChars.toString().trim());
					}
					else if ("amazon-product-id".equalsIgnoreCase(localName))
					{
						// Amazon product ids are not stored
					}
					else if ("issue-name".equalsIgnoreCase(localName))
					{
						mValues.put("issue_name", mChars.toString().trim());
					}
					else if ("issue-description".equalsIgnoreCase(localName))
					{
						mValues.put("issue_description", mChars.toString().trim());
					}
					else if ("issue-price".equalsIgnoreCase(localName))
					{
						mValues.put("issue_price", Utils.convertToPrice(mChars.toString().trim()));
					}
					else if ("issue-last-modified".equalsIgnoreCase(localName))
					{
						mValues.put("issue_last_modified", mChars.toString().trim());
					}
					else if ("cover-date".equalsIgnoreCase(localName))
					{
						mValues.put("cover_date", Utils.displayDateToCoverDate(mChars.toString().trim()));
					}
					else if ("base-path".equalsIgnoreCase(localName))
					{
						mValues.put("base_path", mChars.toString().trim());
					}
					else if ("issuelink-url".equalsIgnoreCase(localName))
					{
						mValues.put("issuelink_url", mChars.toString().trim());
					}
					else if ("links-last-modified".equalsIgnoreCase(localName))
					{
						mValues.put("links_last_modified", mChars.toString().trim());
					}
					else if ("table-of-contents".equalsIgnoreCase(localName))
					{
						mValues.put("table_of_contents", mChars.toString().trim());
					}
					else if ("page-offset".equalsIgnoreCase(localName))
					{
						mValues.put("page_offset", mChars.toString().trim());
					}
					else if ("is-issue-landscape".equalsIgnoreCase(localName))
					{
						// Boolean.valueOf gives true only for "true", ignoring case. Any other
						// text, including empty, gives false.
						mValues.put("is_issue_landscape", Boolean.valueOf(mChars.toString().trim()));
					}
					else if ("issue-deleted".equalsIgnoreCase(localName))
					{
						mValues.put("issue_deleted", mChars.toString().trim());
					}
					else if ("default-clipping-url".equalsIgnoreCase(localName))
					{
						mValues.put("default_clipping_url", mChars.toString().trim());
					}
					else if ("default-clipping-text".equalsIgnoreCase(localName))
					{
						mValues.put("default_clipping_text", mChars.toString().trim());
					}
					else if ("issue".equalsIgnoreCase(localName))
					{
						// Optional columns get empty-string defaults so a row has them even when
						// the feed leaves the element out.
						if (!mValues.containsKey("table_of_contents"))
						{
							mValues.put("table_of_contents", "");
						}
						if (!mValues.containsKey("default_clipping_text")) 
						{
							mValues.put("default_clipping_text", "");
						}
						if (!mValues.containsKey("default_clipping_url"))
						{
							mValues.put("default_clipping_url", "");
						}
						storeIssue(mValues);
						//reset content values
						mValues = new ContentValues();
						mParseLevel = ParseLevel.PUBLICATION;
					}
					break;
				
				// Parse subscription configuration data
				case SUBSCRIPTION:
					if ("product-id".equalsIgnoreCase(localName))
					{
						mValues.put("_id", mChars.toString().trim());
						// Each product-id clears and rewrites the whole preference file. After
						// three subscriptions it holds three ids, and a repeated id collapses into
						// one entry.
						validSubscriptionIDList.add(mChars.toString().trim());
						storeValidSubscriptionIDs();
					}
					else if ("amazon-product-id".equalsIgnoreCase(localName))
					{
						// Amazon product ids are not stored
					}
					else if ("subscription-price".equalsIgnoreCase(localName))
					{
						mValues.put("subscription_price", Utils.convertToPrice(mChars.toString().trim()));
					}
					else if ("free-trial".equalsIgnoreCase(localName))
					{
						mValues.put("free_trial", mChars.toString().trim());
					}
					else if ("preferred-free-trial".equalsIgnoreCase(localName))
					{
						mValues.put("preferred_free_trial", Boolean.valueOf(mChars.toString().trim()));
					}
					else if ("subscription".equalsIgnoreCase(localName))
					{
						storeSubscription(mValues);
						//reset content values
						mValues = new ContentValues();
						mParseLevel = ParseLevel.PUBLICATION;
					}
					break;
				
				// Parse all-subscriptions configuration data
				case ALLSUBSCRIPTIONS:
						// Same fields as a subscription, but the id is not recorded in
						// validSubscriptionIDList.
						if ("product-id".equalsIgnoreCase(localName))
						{
							mValues.put("_id", mChars.toString().trim());
						}
						else if ("amazon-product-id".equalsIgnoreCase(localName))
						{
							// Amazon product ids are not stored
						}
						else if ("subscription-price".equalsIgnoreCase(localName))
						{
							mValues.put("subscription_price", Utils.convertToPrice(mChars.toString().trim()));
						}
						else if ("free-trial".equalsIgnoreCase(localName))
						{
							mValues.put("free_trial", mChars.toString().trim());
						}
						else if ("preferred-free-trial".equalsIgnoreCase(localName))
						{
							mValues.put("preferred_free_trial", Boolean.valueOf(mChars.toString().trim()));
						}
						else if ("all-subscriptions".equalsIgnoreCase(localName))
						{
							storeSubscription(mValues);
							//reset content values
							mValues = new ContentValues();
							mParseLevel = ParseLevel.PUBLICATION;
						}
					break;
			
				case BANNERS:
					if ("asset".equalsIgnoreCase(localName))
					{
						// Always the newest banner, the one opened by the latest banner start tag.
						mBannerList.get(mBannerList.size() - 1).put("asset", mChars.toString().trim());
					}
					else if ("modified".equalsIgnoreCase(localName))
					{
						mBannerList.get(mBannerList.size() - 1).put("modified", mChars.toString().trim());
					}
					else if ("url".equalsIgnoreCase(localName))
					{
						mBannerList.get(mBannerList.size() - 1).put("url", mChars.toString().trim());
					}
					else if ("banner".equalsIgnoreCase(localName))
					{
						//set current content to publication level
						mParseLevel = ParseLevel.PUBLICATION;
					}
					break;
				
				default:
					// Parse publication configuration data
					if ("publication".equalsIgnoreCase(localName))
					{
						String json = null;
						// json stays null when there are no banners, so bannerlist is stored with
						// a null value.
						if (mBannerList != null && mBannerList.size() > 0)
						{
							Gson gson = new Gson();
							json = gson.toJson(mBannerList);
						}
						mPreferences.put("bannerlist", json);
						storePreferences(mPreferences);
						mPreferences =  new HashMap<String, String>();
						// Sweep step: issues and subscriptions not upserted during this parse
						// still have their flag set and are removed here.
						deleteInvalidIssues();
						deleteInvalidSubscriptions();
					}
					else
					{
						if ("pub-last-modified".equalsIgnoreCase(localName))
						{
							String pubLastModifiedDate = mContext.getPublicationLastModifiedDate();
							String currentPubLastModifiedDate = mChars.toString().trim();

							// Matching ignores case, so "x" matches "X". The break leaves the
							// switch without storing pub-last-modified. Because the later
							// publication end tag is then ignored, no preferences are stored and
							// rows flagged by the constructor stay in place.
							if (pubLastModifiedDate != null && pubLastModifiedDate.equalsIgnoreCase(currentPubLastModifiedDate))
							{
								mSkipParsing = true;
								break;
							}
						}
						else if("print-subscription".equalsIgnoreCase(localName) && parseFeedForcefully) {
							// The version code is saved only on a forced parse. The
							// print-subscription text still falls through to mPreferences.
							storeCurrentVersionNumber();
						}
						
						// Any other publication-level element is kept under its own tag name.
						mPreferences.put(localName, mChars.toString().trim());
					}
					break;
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (!mSkipParsing || parseFeedForcefully)
		{
			// SAX may split one text node across several calls, so the pieces are appended rather
			// than replacing the buffer.
			mChars.append(new String(ch, start, length));
		}
	}

	/**
	 * Clears the version file and writes the current version code under "vName".
	 * shouldParseFeedForcefully reads it on the next construction.
	 */
	private  void storeCurrentVersionNumber() {
		SharedPreferences versionPrefs =  mContext.getSharedPreferences(mContext.getPackageName()+"versionCode", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=versionPrefs.edit();
		editor.clear();
		Integer cVersioncode=null;
		try {
			cVersioncode =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		editor.putInt("vName", cVersioncode);
		editor.commit();
	}
	
	/**
	 * Example: stored 5 and current 6 gives true, stored 6 and current 6 gives false. A missing
	 * stored value, or a lookup that leaves the code at 0, also gives true.
	 */
	private boolean shouldParseFeedForcefully() {
			boolean parseForcefully=false;
			SharedPreferences versionPrefs =  mContext.getSharedPreferences(mContext.getPackageName()+"versionCode", Context.MODE_PRIVATE);
			HashMap<String, Integer> prevSavedValues = (HashMap<String, Integer>) versionPrefs
					.getAll();
			Integer prevVersionCode = prevSavedValues.get("vName");
			
			int cVersioncode=0;
			try {
				cVersioncode =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(cVersioncode==0 ||prevVersionCode==null) {
				parseForcefully=true;
			}else if(!Integer.valueOf(cVersioncode).equals(prevVersionCode)){
				parseForcefully=true;
			}
		return parseForcefully;
	}
	
	private void invalidateIssues() 
	{
		ContentValues values = new ContentValues();
		values.put("issue_invalid", 1);
		// Only rows currently valid are flagged, and deleteInvalidIssues later removes those still
		// at 1.
		String where = "issue_invalid= 0";
		mContext.getContentResolver().update(PublicationProvider.IssueData.CONTENT_URI, values, where, null);
	}
	
	private void deleteInvalidIssues() 
	{
		String where = "issue_invalid= 1";
		mContext.getContentResolver().delete(PublicationProvider.IssueData.CONTENT_URI, where, null);
	}
	
	private void deleteInvalidSubscriptions() 
	{
		String where = "subscription_invalid= 1";
		mContext.getContentResolver().delete(PublicationProvider.SubscriptionData.CONTENT_URI, where, null);
	}

	private void invalidateSubscriptions() 
	{
		ContentValues values = new ContentValues();
		values.put("subscription_invalid", 1);
		// ids ending in .sub are left valid
		String where = "subscription_invalid= 0 AND _id NOT LIKE '%.sub'";
		mContext.getContentResolver().update(PublicationProvider.SubscriptionData.CONTENT_URI, values, where, null);
	}

	private void storeIssue(ContentValues values) 
	{
		// A deleted issue returns before its flag is cleared, so its row stays invalid and the
		// publication-end sweep removes it.
		if (values.containsKey("issue_deleted") && values.getAsString("issue_deleted").equalsIgnoreCase("yes"))
		{
			return;
		}
		
		String currentIssueProductId = values.getAsString("_id");
		updateProductIdToPriceMap(values, currentIssueProductId, true);
		String where = "_id= ?";
		String[] whereArgs = new String[] { String.valueOf(currentIssueProductId) };
		// The app processes the row's links before the product id and flag columns are added.
		mContext.updateParsedLinks(values);
		values.put("maz_product_id", MagAppZineApp.constructMAZProductId(values.getAsString("base_path")));
		values.put("issue_invalid", 0);
		// Upsert: update by _id first, and insert only when no row matched.
		if(mContext.getContentResolver().update(PublicationProvider.IssueData.CONTENT_URI, values, where, whereArgs) <= 0)
		{
			mContext.getContentResolver().insert(PublicationProvider.IssueData.CONTENT_URI, values);
		}
	}
	private void storeValidSubscriptionIDs() {
		
		// Each id is stored as both key and value.
		SharedPreferences mSharedPrefs =  mContext.getSharedPreferences(mContext.getPackageName()+"subscriptionIdList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mSharedPrefs.edit();
		editor.clear();
		for( String s: validSubscriptionIDList) {
			editor.putString(s, s);
		}
		editor.commit();
		
	}
	private void storeSubscription(ContentValues values) 
	{
		values.put("subscription_invalid", 0);
		
		String currentSubscriptionProductId = values.getAsString("_id");
		updateProductIdToPriceMap(values, currentSubscriptionProductId, false);
		if(!values.containsKey("preferred_free_trial")) {
			values.put("preferred_free_trial", false);
		}
		if(!values.containsKey("free_trial")){
			values.put("free_trial","");
		}
		// A preferred free trial is kept only when Utils reports the subscription as available.
		// Otherwise the flag is forced to false before storing.
		if(values.getAsBoolean("preferred_free_trial") && !Utils.isSubscriptionAvailable(values.getAsString("_id"))) {
			values.put("preferred_free_trial", false);
		}
		String where = "_id= ?";
		String[] whereArgs = new String[] { String.valueOf(currentSubscriptionProductId) };
		if(mContext.getContentResolver().update(PublicationProvider.SubscriptionData.CONTENT_URI, values, where, whereArgs) <= 0)
		{
			mContext.getContentResolver().insert(PublicationProvider.SubscriptionData.CONTENT_URI, values);
		}
	}
	
	/**
	 * Example: map {a=1.99} and an issue a priced 2.99 sets the flag but leaves the map at 1.99. A
	 * new issue b priced 0.99 adds b=0.99 and sets issue_localized_price to 0.99.
	 */
	private void updateProductIdToPriceMap(ContentValues values, String currentProductId, boolean forIssue)
	{
		String currentPrice;
		String localizedPriceKey;
		
		if (forIssue)
		{
			currentPrice = values.getAsString("issue_price");
			localizedPriceKey = "issue_localized_price";
		}
		else 
		{
			currentPrice = values.getAsString("subscription_price");
			localizedPriceKey = "subscription_localized_price";
		}
		
		if (mProductIdToPriceMap.containsKey(currentProductId))
		{
			String price = mProductIdToPriceMap.get(currentProductId);
			if (!price.equalsIgnoreCase(currentPrice))
			{
				mShouldUpdateLocalizedPrices = true;
			}
		}
		else
		{
			mShouldUpdateLocalizedPrices = true;
			mProductIdToPriceMap.put(currentProductId, currentPrice);
			values.put(localizedPriceKey, currentPrice);
		}
	}

	private void storePreferences(HashMap<String, String> values) 
	{
		// Preferences are always saved. The price map and the update flag are pushed to the app
		// only when a new id or a changed price was seen.
		mContext.setSharedPreferences(values);
		
		if (mShouldUpdateLocalizedPrices)
		{
			// After reading xml file, set the map in preference.
			mContext.setProductIdToPriceMap(mProductIdToPriceMap);
			mContext.setShouldUpdateLocalizedPrices(true);
		}
	}
}
