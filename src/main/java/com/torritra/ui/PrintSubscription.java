package com.torritra.ui;

import android.os.AsyncTask;

import com.torritra.res.Res;

import org.json.JSONObject;

/**
 * Sends a print subscriber's login (the payload the print-subscription dialog builds) to the
 * publisher's subscriber server, which decides whether the subscriber is entitled, and reports the
 * result to its listener.
 *
 * The server answers with JSON: "status" ("success", "expired" or a refusal), and optionally
 * "enddate" (end of the print subscription), "url" (a page to show on OK), "inapp" (true when it
 * offers the print subscription as an in-app purchase) and "inappdata" (the offer's data). An
 * answer that is not "success", or no answer, is a refusal shown with the app's own messages.
 */
public class PrintSubscription extends AsyncTask<Void, Void, JSONObject> {

	public interface OnPrintSubscriptionListener {
		public void onTaskStart();

		public void onTaskCancel();

		public void onTaskComplete(boolean finished, boolean success, String title, String message);

		public void onMessageDialog(String title, String message, String urlToShowOnOkClick, boolean isInAppPurchaseMessage);
	}

	private final MagAppZineApp mApp;
	private OnPrintSubscriptionListener mListener = null;
	private JSONObject mInfo = new JSONObject();

	public PrintSubscription(MagAppZineApp app) {
		mApp = app;
	}

	public void setOnPrintSubscriptionListener(OnPrintSubscriptionListener listener) {
		mListener = listener;
	}

	public void setInfo(JSONObject info) {
		mInfo = info;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onTaskStart();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			return new JSONObject(MagAppZineApp.postJson(MagAppZineApp.PRINT_SUBSCRIPTION_URL, mInfo.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onTaskCancel();
		}
	}

	@Override
	protected void onPostExecute(JSONObject answer) {
		String status = answer == null ? "" : answer.optString("status");
		String url = answer == null ? null : answer.optString("url", null);
		boolean isInAppOffer = answer != null && answer.optBoolean("inapp", false);
		boolean success = "success".equalsIgnoreCase(status);
		String title;
		String message;
		if (success) {
			mApp.storePrintSubscription(answer.optString("enddate", ""));
			title = mApp.getString(Res.string.print_subscription_title);
			message = "Your print subscription was confirmed successfully.";
		} else if ("expired".equalsIgnoreCase(status)) {
			title = mApp.getString(Res.string.error_title_membership_expired);
			message = mApp.getString(Res.string.error_message_membership_expired);
		} else {
			title = mApp.getString(Res.string.error_title_login_failed);
			message = mApp.getString(Res.string.error_message_login_failed);
		}
		if (isInAppOffer && answer.optJSONObject("inappdata") != null) {
			mApp.putPrintSubscriptionInAppData(answer.optJSONObject("inappdata").toString());
		}
		if (mListener != null) {
			mListener.onTaskComplete(true, success, title, message);
			mListener.onMessageDialog(title, message, url, isInAppOffer);
		}
	}
}
