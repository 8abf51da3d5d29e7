/*
 * Shares a clip image to Evernote as a note, on top of the OAuth and sharing-dialog hooks it
 * overrides from AuthorizationDialogManager. The token hooks fetch request and access tokens
 * through a scribe OAuthService and keep the access token in shared preferences; doPostShare then
 * builds a note holding the image and ENML text and uploads it through a lazily built
 * NoteStoreClient. When a fresh sharing dialog opens, an EvernoteAsyncTask lists the user's
 * notebooks and, if the app's own notebook id is unknown, finds that notebook by name or creates
 * it and stores its GUID. Notebook names and ids live in two parallel lists behind a popup picker,
 * and the selected name/id pair goes into and out of the dialog's saved instance state.
 * getInstance hands out a single shared instance.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.EvernoteUtil;
import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.EvernoteApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Doubles as the click listener for the notebook row in the sharing dialog, which opens the
 * notebook picker.
 */
class EvernoteHelper extends AuthorizationDialogManager implements View.OnClickListener {
    private static final String LOG_TAG = "EvernoteHelper";
    /**
     * Set only by getInstance, so every caller after the first shares this object and its
     * selection state.
     */
    static EvernoteHelper mInstance = null;
    /**
     * Put in the id list when the app notebook's real GUID is unknown; doPostShare recognises it
     * and leaves the note's notebook GUID unset.
     */
    final String DUMMY_NOTEBOOK_GUID = "MAZSDK_DUMMY_GUID";
    Context mAppContext = null;
    /**
     * App name plus a localized suffix; used both to find the app notebook by name and to name it
     * when it is created.
     */
    String mAppStreamNotebookName = null;
    /**
     * GUID of the app notebook, persisted under "mazsdk_en_def_nb_id"; null until found or
     * created, and reset to null after a not-found error on it.
     */
    String mAppStreamNotebookId = null;
    CustomListviewAdapter mNotebookAdapter = null;
    String mSelectedNotebookName = null;
    String mSelectedNotebookId = null;
    /**
     * Index i here pairs with index i in mNotebookListIdItems; every add and clear in this class
     * touches both lists together.
     */
    ArrayList<String> mNotebookListItems = new ArrayList<String>();
    ArrayList<String> mNotebookListIdItems = new ArrayList<String>();

    // Common State
    OAuthService mEnOAuthService = null;
    /**
     * Only meaningful between doFetchRequestToken and doFetchAccessToken, which needs it for the
     * exchange.
     */
    Token mEnRequestToken = null;
    Token mEnAccessToken = null;
    EvernoteService mEnService = null;
    /**
     * Cached per access token; doLogout clears it so the next call rebuilds it from the new token.
     */
    NoteStoreClient mEnNoteStoreClient = null;

    // Async task
    EvernoteAsyncTask mFindNotebooksTask = null;
    EvernoteAsyncTask mCreateNotebookTask = null;

    /**
     * Locks on the application context object, so callers passing different contexts of one app
     * still share a lock; the first caller's context builds the instance.
     */
    public static EvernoteHelper getInstance(Context _c) {
        synchronized (_c.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new EvernoteHelper(_c);
            }
            return mInstance;
        }
    }

    enum EvernoteTaskType {
        LIST_NOTE_BOOKS,
        CREATE_NOTEBOOK,
    }

    private EvernoteHelper(Context _c) {
        // Both callback URIs share the scheme and host that createService registers as the OAuth
        // callback.
        super(_c, StreamArcOptionType.EVERNOTE, "x-oauthflow-mazsdk-stream://callback?denied", "x-oauthflow-mazsdk-stream://callback");
        mAppContext = _c.getApplicationContext();
        mAppStreamNotebookName = StreamUtils.getInstance().getAppName() + " " + StreamUtils.getInstance().getStringFromKey("mazsdk_stream");
        mEnService = EvernoteService.PRODUCTION;
        // Reading the persisted id lets a notebook found or created earlier be reused without
        // another lookup.
        mAppStreamNotebookId = StreamUtils.getInstance().getPreferences().getString("mazsdk_en_def_nb_id", null);
    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.EVERNOTE;
    }

    @Override
    public String getAuthTitle() {
        return "mazsdk_evernoteauthtext";
    }

    @Override
    protected String getLoginDlgPrefKey() {
        return "mazsdk_en_lo_show";
    }

    @Override
    protected String getSharingDlgPrefKey() {
        return "mazsdk_en_sh_show";
    }

    @Override
    protected String getRequestTokenFetchedPrefKey() {
        return "mazsdk_en_rtf";
    }

    @Override
    protected String getProgressDlgPrefKey() {
        return "mazsdk_en_pr_show";
    }

    @Override
    protected void doAuthorizationInit() {
        if(mEnOAuthService == null) {
            mEnOAuthService = createService();
        }
        mEnAccessToken = null;
        mEnRequestToken = null;
    }

    @Override
    protected String getAuthorizationURL() {
        return mEnOAuthService.getAuthorizationUrl(mEnRequestToken);
    }

    @Override
    protected boolean doFetchRequestToken() {
        // Returns true when no token came back, so true means failure, the same convention
        // doPostShare uses.
        mEnRequestToken = mEnOAuthService.getRequestToken();
        return mEnRequestToken == null;
    }

    @Override
    protected boolean doFetchAccessToken(String verifierString) {
        // Uses the request token from doFetchRequestToken, so it must run after that call; returns
        // true on failure.
        mEnAccessToken = mEnOAuthService.getAccessToken(mEnRequestToken, new Verifier(verifierString));
        return mEnAccessToken == null;
    }

    @Override
    protected boolean getShouldVerifyCredentials() {
        // Credential verification is switched off for this network; doVerifyCredentials only logs
        // and returns false.
        return false;
    }

    //unimplemented
    @Override
    protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
        CommonLogger.stagingLog(LOG_TAG, "unimplmented credentials verification should not be called");
        return false;
    }

    @Override
    protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData) {
        boolean errorRaised = true;
        final File imageFile = clipMetaData.mRoundedFile;
        // Without the rounded image file there is nothing to attach, so the share fails at once.
        if(imageFile == null) {
            errorRaised = true;
        }
        else {

            String sharingText = clipMetaData.getClipSharingTextWithDefaultTags();
            List<String> tagNames = StreamUtils.getInstance().getTagsFromTextWithoutHash(sharingText,true);
            String title = clipMetaData.mTitle;
            // A null or empty clip title falls back to a fixed title.
            if(title == null || title.isEmpty()) {
                title = "Stream";
            }
            final String clipMimeType = "image/jpeg";
            String landingPage = clipMetaData.landing_page;

            // Reference comparison: it holds when the selection still is the very string taken
            // from mAppStreamNotebookName, and then the id is refreshed from that field, which the
            // CREATE_NOTEBOOK task may have set after the dummy id went into the list.
            if(mSelectedNotebookName == mAppStreamNotebookName) {
                mSelectedNotebookId = mAppStreamNotebookId;
            }
            // Copied before the try; the not-found handler reads the field mSelectedNotebookId
            // instead.
            final String selectedNotebookId = mSelectedNotebookId;

            try {
                final Note note = new Note();
                FileInputStream fin = new FileInputStream(imageFile);
                BufferedInputStream bin = new BufferedInputStream(fin);
                // The stream is read to compute the hash, while FileData gets the File itself for
                // the body; the hash also ties the resource to the en-media tag below.
                FileData data = new FileData(EvernoteUtil.hash(bin),imageFile);
                bin.close();

                Resource resource = new Resource();
                resource.setData(data);
                resource.setMime(clipMimeType);

                ResourceAttributes resourceAttributes = new ResourceAttributes();
                resourceAttributes.setFileName(imageFile.getName());
                resource.setAttributes(resourceAttributes);

                note.addToResources(resource);

                NoteAttributes noteAttrs = new NoteAttributes();
                boolean useNoteAttrs = false;
                // Attributes are attached only when there is a landing page to store as the source
                // URL.
                if(landingPage != null) {
                    useNoteAttrs = true;
                    noteAttrs.setSourceURL(landingPage);
                }
                if(useNoteAttrs) {
                    note.setAttributes(noteAttrs);
                }

                if(tagNames != null && tagNames.size() > 0) {
                    note.setTagNames(tagNames);
                }

                // A null id leaves the notebook GUID unset, so the service files the note in the
                // account's default notebook.
                if(selectedNotebookId != null) {
                    // The placeholder id, which only the dummy list entries ever carry; with it the
                    // note gets no notebook GUID, so the service puts it in the account's default
                    // notebook.
                    if(DUMMY_NOTEBOOK_GUID.equals(selectedNotebookId)) {
                        if(mWeakActivity.get() != null) {
                            StreamUtils.getInstance().alertforTesting(mWeakActivity.get(),"Log a bug, dummy notebook is about to be used");
                        }
                        CommonLogger.logError(LOG_TAG, "sharing post with dummy notebook");
                    }
                    else {
                        note.setNotebookGuid(selectedNotebookId);
                    }
                }

                // Escaping keeps the text valid inside the XML body; "A & B" becomes "A &amp; B".
                sharingText = StringEscapeUtils.escapeXml10(sharingText);
                // ENML body: one paragraph of text followed by an en-media tag that shows the
                // attached image by its hash.
                final String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" + "<p>" + sharingText + "</p>" + EvernoteUtil.createEnMediaTag(resource) + "</en-note>";
                note.setContent(content);
                note.setTitle(title);

                // A blocking network call made on whatever thread invokes doPostShare.
                getNoteStoreClient().createNote(note);

            } catch (EDAMNotFoundException edamNotFExc) {
                // Only a not-found error whose key matches the selected notebook id is retried;
                // any other not-found error is a failed share.
                if(mSelectedNotebookId != null && mSelectedNotebookId.equalsIgnoreCase(edamNotFExc.getKey())) {
                    // Reference comparison again: when the missing notebook is the app notebook,
                    // its stored id is forgotten so the next dialog finds or creates it anew.
                    if(mSelectedNotebookId == mAppStreamNotebookId) {
                        mAppStreamNotebookId = null;
                        SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();
                        prefEditor.remove("mazsdk_en_def_nb_id");
                        prefEditor.commit();
                        CommonLogger.logInfo(LOG_TAG,"while sharing post removing app stream notebook");
                        if(mWeakActivity.get() != null) {
                            StreamUtils.getInstance().alertforTesting(mWeakActivity.get(),"EvernoteHelper::onPostShare removing app notebook");
                        }
                    }
                    // Selection and lists are cleared so the next dialog rebuilds them, and
                    // mRetryPosting asks the caller to try the share again.
                    mSelectedNotebookId = null;
                    mSelectedNotebookName = null;
                    mNotebookListItems.clear();
                    mNotebookListIdItems.clear();
                    errorParams.mRetryPosting = true;
                    errorRaised = true;
                    return errorRaised;
                }
                errorRaised = true;
                return errorRaised;
            }
            catch (EDAMUserException edamUserExc) {
                CommonLogger.logError(LOG_TAG,"while sharing post exception - " + edamUserExc.getMessage());
                // Any Evernote user error here is reported to the caller as an authorization
                // failure.
                errorParams.mAuthorizationFailure = true;
                errorRaised = true;
                return errorRaised;
            }
            catch (Exception exc) {
                // Other errors, including I/O and transport failures, are only logged, leaving no
                // retry or auth flag set.
                handleCommonException("CREATE_NOTE", exc);
                errorRaised = true;
                return errorRaised;
            }

            // After a successful upload the picker state is cleared, because
            // customizeSharingDialog appends its seed entry to these lists without clearing them.
            mSelectedNotebookId = null;
            mSelectedNotebookName = null;
            mNotebookListItems.clear();
            mNotebookListIdItems.clear();

            errorRaised = false;
        }

        return errorRaised;
    }

    @Override
    protected boolean hasValidAccessToken() {
        // All three parts are required; a token missing its secret counts as no token.
        return (mEnAccessToken != null && mEnAccessToken.getToken() != null && mEnAccessToken.getSecret() != null);
    }

    @Override
    protected void doLogout() {
        // Removes the same three keys saveAccessToken writes, and drops the note store client that
        // was bound to the old token.
        SharedPreferences.Editor er = StreamUtils.getInstance().getPrefsEditor();
        er.remove("mazsdk_en_at");
        er.remove("mazsdk_en_ats");
        er.remove("mazsdk_en_atr");
        er.commit();
        mEnAccessToken = null;
        mEnNoteStoreClient = null;

        clearCookiesForType("evernote");
    }

    @Override
    protected void saveAccessToken() {
        // The raw response is kept as well because getNoteStoreClient parses it to build the
        // EvernoteAuth.
        SharedPreferences.Editor er = StreamUtils.getInstance().getPrefsEditor();
        er.putString("mazsdk_en_at", mEnAccessToken.getToken());
        er.putString("mazsdk_en_ats", mEnAccessToken.getSecret());
        er.putString("mazsdk_en_atr", mEnAccessToken.getRawResponse());
        er.commit();
    }

    @Override
    protected boolean restoreAccessToken() {
        // Returns true only when token, secret and raw response are all stored; otherwise
        // mEnAccessToken is left as it was.
        boolean retVal = false;
        SharedPreferences pref = StreamUtils.getInstance().getPreferences();
		String accessToken = pref.getString("mazsdk_en_at", null);
        String accessTokenSecret = pref.getString("mazsdk_en_ats", null);
        String rawResponse = pref.getString("mazsdk_en_atr", null);
        if(accessToken != null && accessTokenSecret != null && rawResponse != null) {
            mEnAccessToken = new Token(accessToken, accessTokenSecret, rawResponse);
            retVal = true;
        }
        return retVal;
    }

    @Override
    protected String getCookieUrlsPrefKey() {
        return "mazsdk_en_cur";
    }

    @Override
    protected void aboutToStartSharing(ClipMetaData clipMetaData) {
    }

    OAuthService createService() {
        ServiceBuilder serviceBuilder = new ServiceBuilder();
        String host = mEnService.getHost();
        if (host != null && !host.startsWith("http")) {
            host = "https://" + host;
        }
        if (host.equals(EvernoteService.SANDBOX.getHost())) {
            serviceBuilder = serviceBuilder.provider(EvernoteApi.Sandbox.class);
        } else if (host.equals(EvernoteService.PRODUCTION.getHost())) {
            serviceBuilder = serviceBuilder.provider(EvernoteApi.class);
        } else {
            throw new IllegalArgumentException("Unsupported Evernote host: " + host);
        }
        // The callback matches the URI given to the super constructor, so the OAuth redirect is
        // recognised by that flow.
        return serviceBuilder.apiKey("YOUR_EVERNOTE_CONSUMER_KEY")
                .apiSecret("YOUR_EVERNOTE_CONSUMER_SECRET")
                .callback("x-oauthflow-mazsdk-stream://callback")
                .build();
    }

    @Override
    protected void customizeSharingDialog(Bundle savedInstanceState) {
        // A fresh dialog seeds the picker with only the app notebook (real id or the dummy one),
        // selects it and starts the async notebook lookup; a restored dialog takes the lists and
        // selection from the bundle and starts no lookup.
        if(savedInstanceState == null) {
            mSelectedNotebookName = mAppStreamNotebookName;
            mNotebookListItems.add(mAppStreamNotebookName);
            String notebookId = mAppStreamNotebookId == null?DUMMY_NOTEBOOK_GUID:mAppStreamNotebookId;
            mNotebookListIdItems.add(notebookId);
            mSelectedNotebookId = notebookId;
            findNotebooks();
        }
        else {
            mSelectedNotebookName = savedInstanceState.getString("mazsdk_en_sel_nb_name");
            mSelectedNotebookId = savedInstanceState.getString("mazsdk_en_sel_nb_id");
            mNotebookListItems = savedInstanceState.getStringArrayList("mazsdk_en_nbs");
            mNotebookListIdItems = savedInstanceState.getStringArrayList("mazsdk_en_nb_ids");
        }

        // Views are found by tag on the dialog's decor view.
        final ViewGroup topView = (ViewGroup)mSharingDialog.getWindow().getDecorView();
        TextView audienceValueView = (TextView)topView.getRootView().findViewWithTag("mazsdk_sharingdialog_audienceValueTag");
        audienceValueView.setText(mSelectedNotebookName);

        View audienceView = topView.findViewWithTag("mazsdk_row_audience");
        audienceView.setOnClickListener(this);

        TextView audienceTitleView = (TextView)topView.findViewWithTag("mazsdk_sharingdialog_audienceTag");
        audienceTitleView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_notebook"));

        final int checkBoxResId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog_checkedtext");
        // The adapter wraps the mNotebookListItems list object, so when onListingNotebooks refills
        // that list, notifyDataSetChanged shows the fetched notebooks.
        mNotebookAdapter = new CustomListviewAdapter (mWeakActivity.get(),checkBoxResId,mNotebookListItems);
    }

    @Override
    protected void saveSharingDialogData(Bundle outState) {
        // The keys match those read back in customizeSharingDialog.
        outState.putString("mazsdk_en_sel_nb_name", mSelectedNotebookName);
        outState.putString("mazsdk_en_sel_nb_id", mSelectedNotebookId);
        outState.putStringArrayList("mazsdk_en_nbs", mNotebookListItems);
        outState.putStringArrayList("mazsdk_en_nb_ids", mNotebookListIdItems);
    }

    @Override
    public void onClick(View _v) {

        // Interaction is disabled before the popup is built, so a second tap while the flag is off
        // opens no second popup.
        if(StreamUtils.getInstance().isUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.SHARING_DIALOG)) {
            StreamUtils.getInstance().setUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.SHARING_DIALOG, false);
            final View topView = mSharingDialog.getWindow().getDecorView();

            if (_v == topView.findViewWithTag("mazsdk_row_audience")) {
                final ListPopupWindow listPopupWindow;
                listPopupWindow = new ListPopupWindow(mWeakActivity.get());

                listPopupWindow.setAdapter(mNotebookAdapter);
                listPopupWindow.setAnchorView(_v);
                listPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
                // Highlights the current selection; a name missing from the list gives -1 and
                // falls back to the first row.
                int pos = mNotebookListItems.indexOf(mSelectedNotebookName);
                if(pos == -1) {
                    pos = 0;
                }
                mNotebookAdapter.setSelected(null,pos);
                listPopupWindow.setModal(true);

                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // The id is fetched at the first index of the chosen name, so with two
                        // notebooks named "Work" at rows 1 and 3, tapping row 3 selects the id
                        // from row 1.
                        mSelectedNotebookName = mNotebookListItems.get(position);
                        int indexToSelect = mNotebookListItems.indexOf(mSelectedNotebookName);
                        mSelectedNotebookId = mNotebookListIdItems.get(indexToSelect);
                        mNotebookAdapter.setSelected(view,position);
                        mNotebookAdapter.notifyDataSetChanged();
                        TextView audienceValueView = (TextView)topView.getRootView().findViewWithTag("mazsdk_sharingdialog_audienceValueTag");
                        audienceValueView.setText(mSelectedNotebookName);
                        listPopupWindow.dismiss();
                    }
                });


                listPopupWindow.show();
                // Single choice mode can only be set once show has created the popup's list view.
                listPopupWindow.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Reapplies the highlight on a later pass of the view's message loop, after the
                // popup list has been laid out.
                _v.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = mNotebookListItems.indexOf(mSelectedNotebookName);
                        if(pos == -1) {
                            pos = 0;
                        }
                        mNotebookAdapter.setSelected(null, pos);
                    }
                });
            }
        }
    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        // Only the selected notebook name is reported, under the key "ev_notebook".
        Map<String, String> networkOptions = new HashMap<String, String>();
        networkOptions.put("ev_notebook",mSelectedNotebookName);
        return networkOptions;
    }

    /**
     * Built lazily from the saved raw OAuth response and reused until logout; it requires a valid
     * access token.
     */
    private NoteStoreClient getNoteStoreClient() throws EDAMUserException, EDAMSystemException, TException {
        // Needs mEnAccessToken and its raw response to be set; the client is then reused until
        // doLogout clears it.
        if(mEnNoteStoreClient == null) {
            ClientFactory factory = new ClientFactory(EvernoteAuth.parseOAuthResponse(mEnService, mEnAccessToken.getRawResponse()));
            mEnNoteStoreClient = factory.createNoteStoreClient();
        }
        return mEnNoteStoreClient;
    }

    private void findNotebooks() {
        // With no live activity no lookup is started, and the picker keeps only its seed entry.
        if(mWeakActivity.get() == null) {
            CommonLogger.logError(LOG_TAG, "while finding notebooks, activity is null");
        }
        else {
            mFindNotebooksTask = new EvernoteAsyncTask();
            mFindNotebooksTask.execute(EvernoteTaskType.LIST_NOTE_BOOKS);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute; it replaces the picker lists with the fetched
     * notebooks, then decides which one is selected.
     */
    private void onListingNotebooks(List<Notebook> _data, boolean _errorRaised) {
        mFindNotebooksTask = null;

        if(!_errorRaised) {
            int indexToSelect = getNotebooksData(_data, mNotebookListItems, mNotebookListIdItems);
            // With no known app notebook id, the first notebook with the app notebook name is
            // saved and selected; if none has that name, creation starts in the background and the
            // name is added with the dummy id and selected.
            if(mAppStreamNotebookId == null) {
                if(mNotebookListItems.contains(mAppStreamNotebookName)) {
                    int appStreamNotebookIndex = mNotebookListItems.indexOf(mAppStreamNotebookName);
                    saveAppStreamNotebookId(mNotebookListIdItems.get(appStreamNotebookIndex));
                    indexToSelect = appStreamNotebookIndex;
                }
                else {
                    createAppStreamNotebook();
                    mNotebookListItems.add(mAppStreamNotebookName);
                    mNotebookListIdItems.add(DUMMY_NOTEBOOK_GUID);
                    indexToSelect = mNotebookListItems.size() - 1;
                }
            }
            else {
                // With a known id, the previous choice is found again by name; if that name is no
                // longer listed the index is -1 and the selection stays as it was.
                indexToSelect = mNotebookListItems.indexOf(mSelectedNotebookName);
            }

            if(indexToSelect != -1) {
                mSelectedNotebookId = mNotebookListIdItems.get(indexToSelect);
                mSelectedNotebookName = mNotebookListItems.get(indexToSelect);

                if(mNotebookAdapter != null) {
                    mNotebookAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears both lists and refills them in the service's order; returns the index of the last
     * notebook flagged as default, or 0 when none is flagged or the list is empty.
     */
    private int getNotebooksData(List<Notebook> _data, List<String> _dataStrings, List<String> _dataIdStrings) {
        _dataStrings.clear();
        _dataIdStrings.clear();
        final int size = _data.size();
        int defaultNotebookIndex = 0;
        for (int i=0; i<size; i++) {
            Notebook notebook = _data.get(i);
            _dataStrings.add(notebook.getName());
            _dataIdStrings.add(notebook.getGuid());
            if(notebook.isDefaultNotebook()) {
                defaultNotebookIndex = i;
            }
        }
        return defaultNotebookIndex;
    }


    private void createAppStreamNotebook() {
        if(mWeakActivity.get() == null) {
            CommonLogger.logError(LOG_TAG, "unable to create appStreamnotebook, activity is null");
        }
        else {
            mCreateNotebookTask = new EvernoteAsyncTask();
            mCreateNotebookTask.execute(EvernoteTaskType.CREATE_NOTEBOOK);
        }
    }

    private void saveAppStreamNotebookId(String _notebookId) {
        // Only the field write is synchronized; a null id clears the field but leaves the stored
        // preference in place.
        synchronized (this) {
            mAppStreamNotebookId = _notebookId;
        }
        if(_notebookId != null) {
            SharedPreferences.Editor er = StreamUtils.getInstance().getPrefsEditor();
            er.putString("mazsdk_en_def_nb_id", mAppStreamNotebookId);
            er.commit();
        }
    }

    private void onCreateNotebook(Notebook _notebook, boolean _error) {
        mCreateNotebookTask = null;
        if(_error) {
            CommonLogger.logError(LOG_TAG, "on notebook creation error is raised");
        }
        // On error the id becomes null, while the dummy id stays in the list; doPostShare then
        // swaps in the null id for the app notebook and the note goes to the default notebook.
        String notebookId = _error == false?_notebook.getGuid():null;
        saveAppStreamNotebookId(notebookId);
    }

    private void handleCommonException(final String _callTypeString, final Exception _exc) {
        // The exception's own message is the default reason; a cause of type TTransportException
        // replaces it with the name of its transport error type.
        String errorReason = _exc.getMessage();
        try {
            TTransportException transpEx = (TTransportException) _exc.getCause();
            // exceptions without a cause keep their own message
            switch (transpEx != null ? transpEx.getType() : -1) {
                case TTransportException.ALREADY_OPEN:
                    errorReason = "com.evernote.thrift.transport.TTransportException.ALREADY_OPEN";
                    break;
                case TTransportException.UNKNOWN:
                    errorReason = "com.evernote.thrift.transport.TTransportException.UNKNOWN";
                    String transportExceptionMessage = transpEx.getMessage();
                    if(transportExceptionMessage.equalsIgnoreCase("java.net.SocketTimeoutException: Read timed out")) {
                        errorReason = transportExceptionMessage + " need to increase timeout";
                    }
                    break;
                case TTransportException.TIMED_OUT:
                    errorReason = "com.evernote.thrift.transport.TTransportException.TIMED_OUT";
                    break;
                case TTransportException.NOT_OPEN:
                    errorReason = "com.evernote.thrift.transport.TTransportException.NOT_OPEN";
                    break;
                case TTransportException.END_OF_FILE:
                    errorReason = "com.evernote.thrift.transport.TTransportException.END_OF_FILE";
                    break;
                default:
                    break;
            }
        } catch (ClassCastException classE) {
            errorReason = classE.getMessage();
        }

        // Nothing is logged or shown when no reason text was found.
        if (errorReason != null) {
            CommonLogger.logError(LOG_TAG, "handling common exception with exception " + errorReason);
            if(mWeakActivity.get() != null) {
                StreamUtils.getInstance().alertforTesting(mWeakActivity.get(),"EvernoteHelper::handleCommonException callbackType "+ _callTypeString+" " + errorReason);
            }
        }
    }

    /**
     * One task per operation; doInBackground stores the result and error flag in fields, which
     * onPostExecute passes to the matching callback on the UI thread.
     */
    class EvernoteAsyncTask extends AsyncTask<EvernoteTaskType, Void, Void> {
        boolean mErrorRaised;
        EvernoteTaskType mTaskType;
        List<Notebook> mListNotebooks = null;
        Notebook mCreatedNotebook = null;
        @Override
        protected Void doInBackground(EvernoteTaskType ... type) {
            // Only the first task type passed to execute is used.
            mTaskType = type[0];
            mErrorRaised = false;
            if (isCancelled() == false) {
                String callTypeString = "";
                try {
                    switch (mTaskType) {
                        case LIST_NOTE_BOOKS:
                            callTypeString = "LIST_NOTEBOOKS";
                            mListNotebooks = getNoteStoreClient().listNotebooks();
                            break;
                        case CREATE_NOTEBOOK:
                            callTypeString = "CREATE_NOTEBOOK";
                            Notebook newNotebook = new Notebook();
                            newNotebook.setName(mAppStreamNotebookName);

                            mCreatedNotebook = getNoteStoreClient().createNotebook(newNotebook);
                            break;
                        default:
                            break;
                    }
                } catch (EDAMUserException edamUserExc) {
                    mErrorRaised = true;
                    CommonLogger.logError(LOG_TAG, "EvernoteAsyncTask exception" + callTypeString + " " +edamUserExc.getMessage());
                    EDAMErrorCode errorCode = edamUserExc.getErrorCode();
                    // An expired token logs the user out in addition to marking the task as
                    // failed.
                    if(errorCode == EDAMErrorCode.AUTH_EXPIRED) {
                        logOut();
                    }
                } catch (EDAMSystemException edamSysExc) {
                    CommonLogger.logInfo(LOG_TAG, "EvernoteAsyncTask exception" + callTypeString + " " +edamSysExc.getMessage());
                    mErrorRaised = true;
                } catch (Exception exc) {
                    mErrorRaised = true;
                    handleCommonException(callTypeString, exc);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task calls no callback, so its task field is not reset to null.
            if(isCancelled() == false) {
                switch (mTaskType) {
                    case LIST_NOTE_BOOKS:
                        onListingNotebooks(mListNotebooks, mErrorRaised);
                        break;
                    case CREATE_NOTEBOOK:
                        onCreateNotebook(mCreatedNotebook,mErrorRaised);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
