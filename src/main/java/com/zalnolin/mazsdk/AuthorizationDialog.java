package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * @hide
 *
 * The dialog holding the web view in which the user signs in to a network. Its manager loads the
 * authorization page into the web view and gets the dialog back when it is dismissed.
 */
class AuthorizationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String CLIP_DATA_KEY = "mazsdk_ad_clipdatakey";

    private AuthorizationDialogManager mDialogManager = null;
    private WebView mWebView = null;
    private ClipMetaData mClipMetaData = null;

    /**
     * @param activity - The activity showing the dialog
     * @param dialogManager - The manager of the authorization flow
     * @param webViewClient - The client that follows the pages of the flow
     * @param savedInstanceState - The state saved by saveState when restoring. Can be null
     * @param clipMetaData - The clip to be shared after authorization. Can be null
     */
    public AuthorizationDialog(Activity activity, AuthorizationDialogManager dialogManager, WebViewClient webViewClient,
                               Bundle savedInstanceState, ClipMetaData clipMetaData) {
        super(activity, StreamUtils.getInstance().getStyleFromKey("mazsdk_Web_Auth_DialogTheme"));

        mDialogManager = dialogManager;
        mClipMetaData = clipMetaData;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_web_auth_dialog_layout"));
        // The sign-in pages need the whole screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        TextView titleView = (TextView) findViewById(StreamUtils.getInstance().getResourceFromKey("mazsdk_web_auth_dialog_titleId", "id"));
        titleView.setText(StreamUtils.getInstance().getStringFromKey(mDialogManager.getAuthTitle()));

        View cancelView = findViewById(StreamUtils.getInstance().getResourceFromKey("mazsdk_web_auth_dialog_cancelId", "id"));
        cancelView.setOnClickListener(this);

        mWebView = (WebView) findViewById(StreamUtils.getInstance().getResourceFromKey("mazsdk_web_auth_dialog_webViewId", "id"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient);
        mDialogManager.setUpWebView(mWebView);

        // When restoring, the web view goes back to the page it showed, and the clip comes back
        // from the bundle if none was passed.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
            if (mClipMetaData == null) {
                String clipDataStr = savedInstanceState.getString(CLIP_DATA_KEY);
                if (clipDataStr != null) {
                    mClipMetaData = ClipMetaData.fromJson(clipDataStr);
                }
            }
        }

        // The manager is told through the dismiss listener, which runs after the dismiss has
        // finished, so callers that dismiss the dialog and then go on are not cut short.
        setOnDismissListener(this);
    }

    public void saveState(Bundle outState) {
        mWebView.saveState(outState);
        // A sign-in without sharing has no clip.
        if (mClipMetaData != null) {
            outState.putString(CLIP_DATA_KEY, mClipMetaData.toJson());
        }
    }

    public ClipMetaData getClipMetaData() {
        return mClipMetaData;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mDialogManager.cleanupWebView(this);
    }
}
