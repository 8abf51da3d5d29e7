/*
 * Runs an OAuth-style login followed by a share step for one service, all inside Android dialogs.
 * startSharing and doAuthentication check the stored token. Without one, showAuthDialog opens a
 * login dialog and starts a request-token fetch. On success the authorization URL loads in the web
 * view. The web view client then catches the callback URL, takes its verifier and starts the
 * access-token fetch, after which credential verification, the sharing dialog or the caller's
 * callback follows. Each background step is an AuthAsyncTask filed in mDialogTasksList under its
 * dialog, and visited URLs build up in mUrlsSet so logOut can later clear their cookies.
 * Subclasses supply the service-specific steps, and setUpWebView must run before any URL is loaded
 * or recorded.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Implements the CommonDialogWrapper callbacks (dismissDialog, onBackPress, onPost) that the
 * dialogs call back into.
 */
abstract class AuthorizationDialogManager implements CommonDialogWrapper{
    private static final String LOG_TAG = "AuthorizationDialogManager";

    protected static final int UNAUTHORIZED_HTTP_ERROR = 401;

    /**
     * Application context, so holding it does not keep an activity alive; the cookie sync manager
     * is built from it, and restoreState replaces it.
     */
    Context mAppContext = null;

    /**
     * Cleared at the start of each request-token fetch and set only when loadAuthorizationURL runs
     * after a successful fetch.
     */
    String mAuthURL = null;

    /**
     * The redirect url which the authorization site redirects to once access
     * has been granted to application.
     */
    String mOauthRedirectURL;

    /**
     * After successful authorization the authorization site redirects to
     * callback url which will contain the server-generated verifier token.
     */
    String mOauthCallbackURL;

    /**
     * False from the start of fetchRequestToken until the fetch succeeds. saveState stores it so
     * that a restored login dialog can skip fetching again.
     */
    boolean mRequestTokenFetched = false;

    /**
     * Passed to markSharingCompletion, and read by the web view client to decide whether the
     * "code" query parameter may stand in for the verifier.
     */
    StreamArcOptionType mStreamArcOptionType = StreamArcOptionType.UNKNOWN;

    AuthorizationDialog mAuthDialog;
    WebView mWebView;
    ProgressDialog mAuthProgressDialog = null;

    //type of the generic Async task that runs in background
    AuthAsyncTaskType mGenericTaskType;
    /**
     * Maps each dialog instance to the tasks started for it, so cleanupWebView can cancel them.
     * HashMap accepts a null key, so a verification started from startSharing with no login dialog
     * open is filed under null.
     */
    HashMap<Dialog, AuthAsyncTaskList> mDialogTasksList;

    //this variable will be true only when no other services are linked but just authentication is required i.e done for one validate method
    boolean mIsOnlyAuthenticating = false;

    /**
     * Stays null until setUpWebView or logOut loads it. It holds every URL the login web view
     * visited, and cleanupWebView saves it.
     */
    Set<String> mUrlsSet = null;

    protected SharingDialog mSharingDialog = null;

    /**
     * A weak reference to the Activity to avoid any references to the
     * activity from persisting beyond the lifetime of the activity.
     */
    protected WeakReference<Activity> mWeakActivity = null;

    /**
     * Callback passed to doAuthentication; startSharing sets it to null. onFetchingAccessToken
     * treats a null value as the sharing flow.
     */
    protected Callable<Void> mFunc = null;

    public AuthorizationDialogManager(final Context context, StreamArcOptionType streamArcOptionType, final String oauthRedirectUrl, final String oauthCallbackUrl){
        mStreamArcOptionType = streamArcOptionType;

        mOauthRedirectURL = oauthRedirectUrl;
        mOauthCallbackURL = oauthCallbackUrl;

        mDialogTasksList = new HashMap<Dialog, AuthAsyncTaskList>();

        mAppContext = context.getApplicationContext();
    }

    /**
     * Chooses one of three paths: verify the credentials while no login dialog is open, show the
     * sharing dialog directly, or start the login dialog.
     */
    public void startSharing(final Activity activity, final ClipMetaData clipMetaData) {
        mWeakActivity = new WeakReference<Activity>(activity);
        mFunc = null;

        //step to do any initialization required before sharing begins
        aboutToStartSharing(clipMetaData);

        // isLoggedIn runs doAuthorizationInit first, so the subclass is initialised before any
        // token check.
        if (isLoggedIn()) {
            if(getShouldVerifyCredentials()) {
                validateCredentials(clipMetaData);
            } else {
                showSharingDialog(null,clipMetaData);
            }
        } else {
            showAuthDialog(null,clipMetaData);
        }
    }

    /**
     * When a token already exists, func runs right away on the calling thread and any exception it
     * throws is dropped. Otherwise login starts in authentication-only mode.
     */
    public void doAuthentication(Activity activity, Callable<Void> func) {
        mWeakActivity = new WeakReference<Activity>(activity);
        mFunc = func;
        if (isLoggedIn()) {
            try{
                func.call();
            } catch (Exception e) {
            }
        } else {
            // Makes onFetchingAccessToken skip verification and go straight to mFunc once the
            // access token arrives.
            mIsOnlyAuthenticating = true;
            showAuthDialog(null,null);
        }
    }

    public boolean isLoggedIn(){
        doAuthorizationInit();
        // Short-circuits, so restoreAccessToken runs only when hasValidAccessToken returns false.
        return hasValidAccessToken() || restoreAccessToken();
    }

    public void onResume() {
    }

    public void saveState(Bundle savedInstanceState) {
        // The login dialog takes precedence, so at most one of the two dialog keys is written as
        // true.
        if ((mAuthDialog != null) && (mAuthDialog.isShowing())) {
            savedInstanceState.putBoolean(getLoginDlgPrefKey(), true);
            savedInstanceState.putBoolean(getRequestTokenFetchedPrefKey(),
                    mRequestTokenFetched);
            mAuthDialog.saveState(savedInstanceState);

            savedInstanceState.putBoolean(getSharingDlgPrefKey(), false);
            if ((mAuthProgressDialog != null)
                    && (mAuthProgressDialog.isShowing())) {
                // Written only while the progress dialog shows. showAuthDialog reads the key with
                // a default of false, so its absence means the token step had finished.
                savedInstanceState.putBoolean(getProgressDlgPrefKey(), true);
            }
        } else if ((mSharingDialog != null) && (mSharingDialog.isShowing())) {
            savedInstanceState.putBoolean(getSharingDlgPrefKey(), true);
            mSharingDialog.saveState(savedInstanceState);

            // Writing false for the other dialog key keeps restoreState choosing just one dialog
            // to reopen.
            savedInstanceState.putBoolean(getLoginDlgPrefKey(), false);
            saveSharingDialogData(savedInstanceState);
        } else {
            savedInstanceState.putBoolean(getLoginDlgPrefKey(), false);
            savedInstanceState.putBoolean(getSharingDlgPrefKey(), false);
        }
    }

    //called when class is already there to restore the state
    public void restoreState(Activity activity, Bundle savedInstanceState) {
        // Tears down any dialogs still held from before the change, then rebinds the new activity
        // and reopens whichever dialog the bundle marks. If neither is marked, it only dismisses.
        dismissDialog();
        if (savedInstanceState.getBoolean(getLoginDlgPrefKey(), false)) {
            mWeakActivity = new WeakReference<Activity>(activity);
            mAppContext = activity.getApplicationContext();
            // The clip metadata is recovered from the bundle inside showAuthDialog, so null is
            // passed here.
            showAuthDialog(savedInstanceState,null);
        } else if (savedInstanceState.getBoolean(getSharingDlgPrefKey(), false)) {
            mWeakActivity = new WeakReference<Activity>(activity);
            mAppContext = activity.getApplicationContext();

            showSharingDialog(savedInstanceState,null);
        }
    }

    @Override
    public void dismissDialog() {
        // The progress dialog goes first because it sits above the login dialog.
        dismissProgressDialog();
        dismissAuthDialog();
        dismissSharingDialog();
    }

    /**
     * The subclass drops its tokens first, then the cookies of every recorded URL are cleared.
     */
    public void logOut(){
        doLogout();

        // When setUpWebView has not run yet, the saved set is read from preferences. It is only
        // iterated here, so it is not copied.
        if(mUrlsSet == null){
            String cookieUrlsPrefKey = getCookieUrlsPrefKey();
            SharedPreferences preferences =  StreamUtils.getInstance().getPreferences();
            mUrlsSet = preferences.getStringSet(cookieUrlsPrefKey, null);
        }

        // If no set was ever saved, there are no recorded URLs and no cookies are cleared.
        if(mUrlsSet != null){
            for (String url : mUrlsSet) {
                if (url != null)
                {
                    clearCookiesForDomain(url);
                }
            }
        }
    }

    public void setUpWebView(WebView webView){
        mWebView = webView;

        String cookieUrlsPrefKey = getCookieUrlsPrefKey();
        SharedPreferences preferences =  StreamUtils.getInstance().getPreferences();
        mUrlsSet = preferences.getStringSet(cookieUrlsPrefKey, null);
        // An empty set keeps addUrl from failing when nothing was stored yet. A stored set is
        // copied: the set that preferences hand out must not be changed, or the editor sees no
        // change to save.
        if(mUrlsSet == null){
            mUrlsSet = new HashSet<String>();
        } else {
            mUrlsSet = new HashSet<String>(mUrlsSet);
        }
    }

    /**
     * Called with the dialog being closed; it undoes that dialog's work and writes the recorded
     * URLs to preferences.
     */
    public void cleanupWebView(Dialog dlg){
        //null out the callable function
        if(mFunc != null){
            mFunc = null;
        }

        //cancel all the running asynctasks
        if(mDialogTasksList.containsKey(dlg)){
            AuthAsyncTaskList asyncTasks = mDialogTasksList.get(dlg);
            for (AuthAsyncTask asyncTask : asyncTasks) {
                // cancel(false) does not interrupt a doInBackground that is already running; it
                // only marks the task as cancelled, and onPostExecute checks that mark.
                asyncTask.cancel(false);
            }
            mDialogTasksList.remove(dlg);
        }
        
        //if only authenticating then switch it to false
        if(mIsOnlyAuthenticating){
            mIsOnlyAuthenticating = false;
        }

        // Saves the set so that logOut can still clear these cookies in a later session; commit
        // writes synchronously.
        if(mUrlsSet != null){
            String cookieUrlsPrefKey = getCookieUrlsPrefKey();
            SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
            editor.putStringSet(cookieUrlsPrefKey, mUrlsSet);
            editor.commit();
        }
    }

    @Override
    public void onBackPress() {
        mSharingDialog.showHomeScreen();
        customizeSharingDialog(null);
    }

    @Override
    public void onPost(ClipMetaData clipMetaData){
        AuthAsyncTask asyncTask = new AuthAsyncTask();

        if(!mDialogTasksList.containsKey(mSharingDialog)){
            mDialogTasksList.put(mSharingDialog, new AuthAsyncTaskList());
        }

        mDialogTasksList.get(mSharingDialog).add(asyncTask);
        asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.POST_SHARE, this, clipMetaData));

        dismissSharingDialog();
    }

    /**
     * Called on every isLoggedIn before the token checks.
     */
    protected abstract void doAuthorizationInit();

    protected abstract String getCookieUrlsPrefKey();

    protected abstract String getLoginDlgPrefKey();

    protected abstract String getSharingDlgPrefKey();

    protected abstract String getRequestTokenFetchedPrefKey();

    protected abstract String getProgressDlgPrefKey();

    protected abstract void doLogout();

    protected abstract boolean hasValidAccessToken();

    protected abstract boolean restoreAccessToken();

    public abstract String getAuthTitle();

    /**
     * As in the other do* steps, the return value is an error flag: true means the step failed.
     * The step runs on the AsyncTask background thread.
     */
    protected abstract boolean doFetchRequestToken();

    protected abstract boolean doFetchAccessToken(String oauthVerifier);

    /**
     * Runs on the main thread after a successful access-token fetch, before verification or the
     * next step.
     */
    protected abstract void saveAccessToken();

    protected abstract boolean getShouldVerifyCredentials();

    /**
     * Returns true on failure. It can set errorParams.mAuthorizationFailure to make
     * onVerifyCredentials log out and reopen the login dialog.
     */
    protected abstract boolean doVerifyCredentials(VerificationErrorParams errorParams);

    protected abstract void aboutToStartSharing(ClipMetaData clipMetaData);

    protected abstract void customizeSharingDialog(Bundle savedInstanceState);

    /**
     * Returns true on failure. It can set mRetryPosting, which re-runs onPost, or
     * mAuthorizationFailure, which logs out.
     */
    protected abstract boolean doPostShare(VerificationErrorParams errorParams,ClipMetaData clipMetaData);

    /**
     * Called only after the request token is fetched, so the URL can include that token.
     */
    protected abstract String getAuthorizationURL();

    protected abstract void saveSharingDialogData(Bundle savedInstanceState);

    private void addUrl(String url){
        // Needs setUpWebView to have run, since mUrlsSet is null until then. Repeated URLs
        // collapse in the set.
        mUrlsSet.add(url);
    }

    //this method clears cookies
    protected void clearCookiesForType(String type){
        clearCookiesForDomain(type + ".com");
        clearCookiesForDomain("." + type + ".com");
        clearCookiesForDomain("https://" + type + ".com");
        clearCookiesForDomain("https://." + type + ".com");
    }

    //this method clears cookie for a particular domain
    private void clearCookiesForDomain(String domain) {
        // Syncing first makes getCookie see the cookies stored by the web view.
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mAppContext);
        cookieSyncMngr.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(domain);
        if (cookie != null) {
            // For "a=1; b=2" the pieces are "a=1" and " b=2". Each name is trimmed and overwritten
            // with an empty value and an expiry in the past.
            String[] split = cookie.split(";");
            for (String cook : split) {
                String[] cookieParts = cook.split("=");
                if (cookieParts.length > 0) {
                    // Only the part before the first "=" is kept, so values that contain "=" do
                    // not matter.
                    String clearCookieString = cookieParts[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(domain, clearCookieString);
                }
            }
            // Purges the cookies just marked as expired, since they are removed by expiry rather
            // than by name.
            cookieManager.removeExpiredCookie();
        }
    }

    /**
     * Shows the authentication view used for requesting access.
     * 
     * @param savedInstanceState
     *            a Bundle containing the state of the dialog
     */
    private void showAuthDialog(Bundle savedInstanceState,ClipMetaData clipMetaData) {
        // With the activity gone, the error is logged and no dialog is created.
        Activity ac = mWeakActivity.get();
        if (ac == null) {
            CommonLogger.logError(LOG_TAG,
                    "while showing authentication view, activity is null");
        } else {
            boolean requestTokenFetched = false;
            // A fresh start shows the progress dialog and fetches a new request token.
            boolean progressDlg = true;

            //Bundle savedInstanceState while not null means we are trying to restore already shown dialog for example in case of orientation change, keep clip meta data backed up in saved instance state
            if (savedInstanceState != null) {
                progressDlg = savedInstanceState.getBoolean(getProgressDlgPrefKey());
                // A progress dialog that was showing means the fetch had not finished, so the
                // saved token state is ignored and the token is fetched again.
                if (!progressDlg) {
                    requestTokenFetched = savedInstanceState
                            .getBoolean(getRequestTokenFetchedPrefKey());
                }

                //on basis of json string from bundle state reconstruct the clip meta data
                if(clipMetaData == null) {
                    String jsonMetaData = savedInstanceState.getString("mazsdk_ad_clipdatakey");
                    if (jsonMetaData != null) {
                        clipMetaData = ClipMetaData.fromJson(jsonMetaData);
                    }
                }
            }

            //WebViewClient is responsible for managing the authentication view.
            WebViewClient webViewClient = new AuthorizationWebViewClient(this, mOauthCallbackURL, mOauthRedirectURL, clipMetaData);
            // The bundle is passed only when the token was fetched, so only then does the dialog
            // restore its saved state.
            mAuthDialog = new AuthorizationDialog(mWeakActivity.get(), this,
                    webViewClient,
                    requestTokenFetched ? savedInstanceState : null,clipMetaData);

            //when restoring from saved state, get clip meta data back out of the auth dialog
            if(savedInstanceState != null){
                // On restore, the dialog's own copy of the clip metadata replaces the local one.
                clipMetaData = mAuthDialog.getClipMetaData();
            }

            if (!requestTokenFetched) {
                // Runs after mAuthDialog is assigned, so the fetch task is filed under the new
                // dialog.
                fetchRequestToken(clipMetaData);
            }

            mAuthDialog.show();
            // Shown after the login dialog so that it appears on top; onPageFinished dismisses it.
            if (progressDlg) {
                showProgressDialog();
            }
        }
    }

    private void dismissAuthDialog() {
        if (mAuthDialog != null) {
            if (mAuthDialog.isShowing()) {
                mAuthDialog.dismiss();
            }
        }
        // Cleared even when the dialog was not showing, so a second call does nothing.
        mAuthDialog = null;
    }

    /**
     * Shows a progress Dialog to notify the user that an action is pending.   
     */
    private void showProgressDialog() {
        Activity ac = mWeakActivity.get();
        if (ac == null) {
            CommonLogger.logError(LOG_TAG,
            "while showing progress, activity is null");
        } else {
            // setCancelable(false) blocks the default cancel. The back-key override instead closes
            // both the progress dialog and the login dialog.
            mAuthProgressDialog = new ProgressDialog(mWeakActivity.get(), ProgressDialog.THEME_HOLO_LIGHT) {
                @Override
                public void onBackPressed() {
                    dismissProgressDialog();
                    dismissAuthDialog();
                }
            };

            String progressMsg = StreamUtils.getInstance().getStringFromKey("mazsdk_loading");
            mAuthProgressDialog.setMessage(progressMsg);
            mAuthProgressDialog.setCancelable(false);
            mAuthProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mAuthProgressDialog != null) {
            if (mAuthProgressDialog.isShowing()) {
                mAuthProgressDialog.dismiss();
            }
        }
        mAuthProgressDialog = null;
    }

    /**
     * Drops the task lists of every dialog and the web view reference without cancelling any task.
     */
    private void clearAllAsyncTasks(){
        mWebView = null;
        mDialogTasksList.clear();
    }

    private void fetchRequestToken(ClipMetaData clipMetaData) {
        // Resetting both fields marks the token as not yet available until onFetchingRequestToken
        // succeeds.
        mRequestTokenFetched = false;
        mAuthURL = null;

        AuthAsyncTask asyncTask = new AuthAsyncTask();

        if(!mDialogTasksList.containsKey(mAuthDialog)){
            mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());
        }
        mDialogTasksList.get(mAuthDialog).add(asyncTask);

        asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.FETCH_REQUEST_TOKEN_TASK, this,clipMetaData));
    }

    private void loadAuthorizationURL() {
        mAuthURL = getAuthorizationURL();
        CommonLogger.stagingLog(LOG_TAG, "loadAuthorizationURL authUrl " + mAuthURL);
        // Uses the web view set by setUpWebView.
        mWebView.loadUrl(mAuthURL);
    }

    private void onFetchingRequestToken(boolean errorRaised, ClipMetaData clipMetaData){
        // A failure needs no handling here; the error block in onPostExecute closes the dialogs.
        if(!errorRaised) {
            mRequestTokenFetched = true;
            loadAuthorizationURL();
        }
    }
    /**
     * Fetches an access token from the service using the verifier returned
     * by the authorization site.
     * 
     * @param oauthVerifier
     *            The verifier used to fetch the access token.
     */
    private void fetchAccessToken(String oauthVerifier, ClipMetaData clipMetaData) {
        AuthAsyncTask asyncTask = new AuthAsyncTask();
        if(!mDialogTasksList.containsKey(mAuthDialog)){
            mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());
        }

        mDialogTasksList.get(mAuthDialog).add(asyncTask);
        asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.FETCH_ACCESS_TOKEN_TASK, this, oauthVerifier, clipMetaData));
    }

    /**
     * Handles the access-token result. On failure, mFunc still runs so that a doAuthentication
     * caller is called back. On success, the token is saved and then one path is taken.
     */
    private void onFetchingAccessToken(boolean errorRaised, ClipMetaData clipMetaData){
        if(errorRaised){
            if (mFunc != null) {
                try{
                    mFunc.call();
                    mFunc = null;
                } catch (Exception e) {
                }
            }
        } else {
            saveAccessToken();
            // Verification is skipped when only authenticating, so the doAuthentication callback
            // runs without a sharing dialog.
            if ((getShouldVerifyCredentials()==true) && (mIsOnlyAuthenticating == false)) {
                validateCredentials(clipMetaData);
            }else if (mFunc == null) {
                dismissAuthDialog();
                //we assume if mFunc is null, we are actually calling from sharing flow
                showSharingDialog(null,clipMetaData);
            } else {
                //StreamArc is doing the async process for getting confidential resources, the show progress dialog now and start blocking call
                try{
                    Activity ac = mWeakActivity.get();
                    if (ac != null) {
                        // Shows the login activity's own progress dialog while mFunc runs on the
                        // main thread.
                        if (ac instanceof StreamLoginActivity) {
                            ((StreamLoginActivity)ac).showProgressDialog();
                        }
                    }
                    dismissAuthDialog();

                    mFunc.call();
                    mFunc = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Filed under mAuthDialog, which is null when startSharing calls this with no login dialog
     * open.
     */
    private void validateCredentials(ClipMetaData clipMetaData) {
        AuthAsyncTask asyncTask = new AuthAsyncTask();
        if(!mDialogTasksList.containsKey(mAuthDialog)){
            mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());
        }

        mDialogTasksList.get(mAuthDialog).add(asyncTask);
        asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.VERIFY_CREDENTIALS, this,clipMetaData));
    }

    private void onVerifyCredentials(boolean errorRaised, VerificationErrorParams errorParams, ClipMetaData clipMetaData){
        if (errorRaised) {
            // A rejected authorization clears the tokens and cookies, then reopens the login
            // dialog; onPostExecute leaves that new dialog open.
            if(errorParams.mAuthorizationFailure){
                logOut();
                showAuthDialog(null,clipMetaData);
            }else {
                Activity ac = mWeakActivity.get();
                if (ac == null) {
                    CommonLogger.logError(LOG_TAG,"on credential verification, activity is null");
                } else {
                    // Other verification failures only raise a testing alert; onPostExecute then
                    // closes the dialogs.
                    StreamUtils.getInstance().alertforTesting(mWeakActivity.get(), "Credentials failed, log a bug");
                }
            }

        } else {
            dismissAuthDialog();
            // On success, the pending callback runs first and the sharing dialog opens afterwards.
            if(mFunc != null) {
                try{
                    mFunc.call();
                    mFunc = null;
                } catch (Exception e) {
                }
            }
            showSharingDialog(null,clipMetaData);
        }
    }

    /**
     * Displays dialog which lets the user share the stream to supported SNS.
     */
    private void showSharingDialog(Bundle savedInstanceState,ClipMetaData clipMetaData) {
        Activity ac = mWeakActivity.get();
        if (ac == null) {
            CommonLogger.logError(LOG_TAG,"while showing sharing view, activity is null");
        } else {
            // A finishing activity gets no dialog, which also leaves mSharingDialog unchanged.
            if(!mWeakActivity.get().isFinishing()){
                mSharingDialog = new SharingDialog(mWeakActivity.get(), this,savedInstanceState, clipMetaData);
                // Customization is applied after construction and before show so that the subclass
                // sees the finished dialog.
                customizeSharingDialog(savedInstanceState);
                mSharingDialog.show();
            }
        }
    }

    private void dismissSharingDialog() {
        if (mSharingDialog != null) {
            if (mSharingDialog.isShowing()) {
                mSharingDialog.dismiss();
            }
        }
        mSharingDialog = null;
    }

    /**
     * The retry flag is checked before the authorization flag, so a retry does not log out.
     * clearAllAsyncTasks runs at the end on every path, even when the activity is gone.
     */
    private void onPostShare(boolean errorRaised, VerificationErrorParams errorParams, ClipMetaData clipMetaData) {
        Activity ac = mWeakActivity.get();
        if (ac == null) {
            CommonLogger.logError(LOG_TAG, "on posting, activity is null");
        } else {
            if (errorParams.mRetryPosting) {
                onPost(clipMetaData);
            } else {
                if (errorParams.mAuthorizationFailure) {
                    logOut();
                    String errTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_incorrectemail_title");
                    StreamUtils.getInstance().showToast(errTitle);
                } else {
                    // Reports the finished share with errorRaised as its failure flag.
                    StreamUtils.getInstance().markSharingCompletion(mStreamArcOptionType, true, errorRaised);
                }
            }
        }
        clearAllAsyncTasks();
    }

    /**
     * Intercepts each navigation in the login web view and returns true, so the web view never
     * handles a URL by itself.
     */
    class AuthorizationWebViewClient extends WebViewClient {
        AuthorizationDialogManager mAuthDlgMgr;

        String mOauthCallbackURL;
        String mOauthRedirectURL;

        ClipMetaData mClipMetaData;

        AuthorizationWebViewClient(AuthorizationDialogManager dlgMgr, String authCallbackURL, String authRedirectURL, ClipMetaData clipMetaData) {
            mAuthDlgMgr = dlgMgr;
            mOauthCallbackURL = authCallbackURL;
            mOauthRedirectURL = authRedirectURL;
            mClipMetaData = clipMetaData;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is recorded, along with each finished page, so that logOut can clear its
            // cookies.
            mAuthDlgMgr.addUrl(url);

            // Figure out if this was our redirect back from the service.
            if (mOauthRedirectURL != null && url.contains(mOauthRedirectURL)) {
                mAuthDlgMgr.dismissAuthDialog();
            } else if (url.contains(mOauthCallbackURL)) {
                Uri uri = Uri.parse(url);

                // For example, a callback ending in "?oauth_verifier=abc" passes "abc" to
                // fetchAccessToken.
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                if (oauthVerifier == null) {
                    if (mStreamArcOptionType == StreamArcOptionType.FACEBOOK) {
                        oauthVerifier = uri.getQueryParameter("code");
                    }
                }
                
                // A callback without a verifier closes the login dialog and starts no token fetch.
                if (oauthVerifier == null) {
                    mAuthDlgMgr.dismissAuthDialog();
                } else {
                    mAuthDlgMgr.fetchAccessToken(oauthVerifier,mClipMetaData);
                }
            } else {
                    CommonLogger.stagingLog("AuthorizationWebViewClient", "url: " + url);
                    // Any other URL loads in the same view.
                    view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mAuthDlgMgr.addUrl(url);

            // The progress dialog closes when the first page finishes loading.
            dismissProgressDialog();
        }
    }

    //enum to define type of async task running in background
    enum AuthAsyncTaskType{
        FETCH_REQUEST_TOKEN_TASK,
        FETCH_ACCESS_TOKEN_TASK,
        VERIFY_CREDENTIALS,
        POST_SHARE
    };

    /**
     * Filled in by the subclass on the background thread and read by the result handlers on the
     * main thread.
     */
    class VerificationErrorParams{
        public boolean mAuthorizationFailure = false; //first check is for authorization error
        public boolean mRetryPosting = false; //second check is for retrying a post operation
    }

    //class to define parameters required for Async task for Authentication case
    class AuthAsyncTaskParams{
        public AuthorizationDialogManager mDlgMgr;
        public AuthAsyncTaskType mAsyncTaskType;
        public String mOauthVerifier;
        public ClipMetaData mClipMetaData;

        public AuthAsyncTaskParams(AuthAsyncTaskType asyncTaskType, AuthorizationDialogManager dlgMgr,ClipMetaData clipMetaData){
            mAsyncTaskType = asyncTaskType;
            mDlgMgr = dlgMgr;
            mClipMetaData = clipMetaData;
        }

        public AuthAsyncTaskParams(AuthAsyncTaskType asyncTaskType, AuthorizationDialogManager dlgMgr, String oauthVerifier,ClipMetaData clipMetaData){
            mAsyncTaskType = asyncTaskType;
            mDlgMgr = dlgMgr;
            mOauthVerifier = oauthVerifier;
            mClipMetaData = clipMetaData;
        }
    }

    /**
     * Vector keeps its add and iterate calls synchronized.
     */
    class AuthAsyncTaskList extends Vector<AuthAsyncTask>{
        private static final long serialVersionUID = 1L;
    }

    //common Async task mechanism to do any work in background, pass relevant parameters to instantiate specific work
    class AuthAsyncTask extends AsyncTask<AuthAsyncTaskParams, Void, Void>{
        AuthorizationDialogManager mAuthDlgMgr;
        ClipMetaData mClipMetaData;
        boolean mErrorRaised;
        AuthAsyncTaskType mTaskType;
        VerificationErrorParams mErrorParams;

        @Override
        protected Void doInBackground(AuthAsyncTaskParams... params) {
            try{
                // Only params[0] is read. Keeping the manager and metadata in fields makes them
                // available to onPostExecute.
                mTaskType = params[0].mAsyncTaskType;
                mAuthDlgMgr = params[0].mDlgMgr;
                mClipMetaData = params[0].mClipMetaData;

                mErrorRaised = false;

                // A task cancelled before it starts does no work and keeps mErrorRaised false.
                if(!isCancelled()){
                    switch(mTaskType){
                        case FETCH_REQUEST_TOKEN_TASK:
                            mErrorRaised = mAuthDlgMgr.doFetchRequestToken();
                            break;
                        case FETCH_ACCESS_TOKEN_TASK:
                            String oauthVerifier = params[0].mOauthVerifier;
                            mErrorRaised = mAuthDlgMgr.doFetchAccessToken(oauthVerifier);
                            break;
                        case VERIFY_CREDENTIALS:
                            mErrorParams = new VerificationErrorParams();
                            mErrorParams.mAuthorizationFailure = false;

                            mErrorRaised = mAuthDlgMgr.doVerifyCredentials(mErrorParams);
                            break;
                        case POST_SHARE:
                            mErrorParams = new VerificationErrorParams();
                            mErrorParams.mAuthorizationFailure = false;

                            mErrorRaised = mAuthDlgMgr.doPostShare(mErrorParams,mClipMetaData);
                            break;
                    }
                }
            }catch(Exception e){
                // Any exception from a step counts as a failure.
                mErrorRaised = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // A cancelled task skips its handler.
            if(!this.isCancelled()){
                switch(mTaskType){
                    case FETCH_REQUEST_TOKEN_TASK:
                        mAuthDlgMgr.onFetchingRequestToken(mErrorRaised,mClipMetaData);
                        break;
                    case FETCH_ACCESS_TOKEN_TASK:
                        mAuthDlgMgr.onFetchingAccessToken(mErrorRaised,mClipMetaData);
                        break;
                    case VERIFY_CREDENTIALS:
                        mAuthDlgMgr.onVerifyCredentials(mErrorRaised,mErrorParams,mClipMetaData);
                        break;
                    case POST_SHARE:
                        mAuthDlgMgr.onPostShare(mErrorRaised,mErrorParams,mClipMetaData);
                        break;
                }
            }
            
            // Runs even when the task was cancelled, because mErrorRaised keeps whatever
            // doInBackground set. A failure in any task type closes every dialog (progress, auth
            // and sharing), not just the one the task belongs to, except the login dialog that a
            // verification's authorization failure has just opened again.
            if(mErrorRaised && !(mTaskType == AuthAsyncTaskType.VERIFY_CREDENTIALS && mErrorParams.mAuthorizationFailure)){
                dismissDialog();
                String errTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_oauth_failed");
                StreamUtils.getInstance().showDebugToast(errTitle);
            }
            
        }
    }
}
