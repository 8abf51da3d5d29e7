package com.torritra.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.android.vending.billing.InAppBillingStandIn;
import com.torritra.interfaces.OnPurchaseListener;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.res.Res;
import com.torritra.util.Utils;
import com.zalnolin.mazsdk.ClipMetaDataProvider;
import com.zalnolin.mazsdk.StreamSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: it joins the screen to the SDK (client activity, touches for the
 * two-finger clip gestures, activity results, clip metadata) and runs purchases, restores and
 * price checks through the store's in-app billing.
 */
public class BaseActivity extends FragmentActivity implements ClipMetaDataProvider {

	public MagAppZineApp getTheApp() {
		return (MagAppZineApp) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StreamSDK.setClientActivity(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (StreamSDK.onDispatchTouchEvent(this, ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		StreamSDK.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		StreamSDK.onActivityDestroy(this);
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------
	// SDK

	/**
	 * Opens the SDK's clip screen over this screen, with the clip frame at the two points given
	 * (or its default frame for null).
	 */
	public boolean createClip(MotionEvent.PointerCoords[] coords) {
		StreamSDK.createClip(this, coords);
		return true;
	}

	public boolean showStreamView() {
		StreamSDK.showStreamView(this);
		return true;
	}

	@Override
	public StreamClipData getStreamMetaData(ClipDataForClip clipData) {
		return getStreamMetaDataFromActivity(clipData);
	}

	/**
	 * The metadata of a clip cut from this screen; a screen that has some overrides it.
	 */
	protected StreamClipData getStreamMetaDataFromActivity(ClipDataForClip clipData) {
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Billing

	/**
	 * Buys with this screen as the listener, when it is one.
	 */
	public void makePurchase(String productId, boolean isSubscription) {
		makePurchase(productId, isSubscription, this instanceof OnPurchaseListener ? (OnPurchaseListener) this : null);
	}

	/**
	 * Buys a product through the store. A bought issue is unlocked and its download queued, a
	 * bought subscription unlocks the issues it covers; when the store completes no purchase, the
	 * screen says so. The listener hears of the end either way.
	 */
	public void makePurchase(String productId, boolean isSubscription, OnPurchaseListener listener) {
		if (InAppBillingStandIn.purchase(productId, isSubscription)) {
			getTheApp().setPurchaseStatus(productId, MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), false);
		} else {
			getTheApp().showAlert(this, "Purchase Not Completed", "The store did not complete the purchase. Nothing was bought.");
		}
		if (listener != null) {
			listener.onPurchaseComplete(productId);
		}
	}

	/**
	 * Marks every product that the store says the user owns as bought. The listener hears of each
	 * one, or once with null when the store found none, which the screen also says.
	 */
	public void restorePurchases(OnPurchaseListener listener) {
		List<String> owned = InAppBillingStandIn.getOwnedProducts();
		for (String productId : owned) {
			getTheApp().setPurchaseStatus(productId, MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), true);
			if (listener != null) {
				listener.onRestoreComplete(productId);
			}
		}
		if (owned.isEmpty()) {
			getTheApp().showAlert(this, getString(Res.string.restore_purchases), "The store found no purchases to restore.");
			if (listener != null) {
				listener.onRestoreComplete(null);
			}
		}
	}

	/**
	 * Asks the store for its prices of the feed's issues and subscriptions and keeps them as their
	 * localized prices.
	 */
	public void checkForUpdatedPrice() {
		Map<String, String> issuePrices = readPrices(IssueData.CONTENT_URI, IssueData.ISSUE_PRICE);
		Map<String, String> subscriptionPrices = readPrices(SubscriptionData.CONTENT_URI, SubscriptionData.SUBSCRIPTION_PRICE);
		storeLocalizedPrices(InAppBillingStandIn.getLocalizedPrices(issuePrices), IssueData.CONTENT_ID_URI_BASE, IssueData.ISSUE_LOCALIZED_PRICE);
		storeLocalizedPrices(InAppBillingStandIn.getLocalizedPrices(subscriptionPrices), SubscriptionData.CONTENT_ID_URI_BASE, SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE);
	}

	private Map<String, String> readPrices(Uri tableUri, String priceColumn) {
		Map<String, String> prices = new HashMap<String, String>();
		Cursor cursor = getContentResolver().query(tableUri, new String[] { "_id", priceColumn }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					prices.put(cursor.getString(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return prices;
	}

	private void storeLocalizedPrices(Map<String, String> localized, Uri itemUriBase, String localizedColumn) {
		for (Map.Entry<String, String> entry : localized.entrySet()) {
			ContentValues values = new ContentValues();
			values.put(localizedColumn, entry.getValue());
			getContentResolver().update(Uri.withAppendedPath(itemUriBase, entry.getKey()), values, null, null);
		}
	}
}
