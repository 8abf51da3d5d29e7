/*
 * Shows a login overlay that offers Facebook, Twitter and e-mail sign-in, with legal text holding
 * two tappable links. Tapping an option goes through selectOption, which marks the chosen button,
 * swaps the dialog header and opens or closes the e-mail and Twitter panels. Each edit in the
 * input boxes re-checks the details and enables the OK button, and handleOk sends them to
 * RestHelper.createUser. Results come back as broadcasts to a receiver that is registered in
 * onResume and unregistered in onPause. Success ends in commonFinish, and the selected network,
 * any open alert and the pending Twitter details are kept across recreation through the
 * saved-instance bundle.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolin.mazsdk.RestHelper.EventType;
import com.zalnolin.mazsdk.StreamData.LoginNetworkType;

/**
 * The activity is its own listener for clicks, text changes, touches, editor actions and alert
 * dismissal. Every callback branches on the view's tag cast to String, so each view wired to this
 * listener must carry one of the tag constants below as a String tag.
 */
public class StreamLoginActivity extends Activity implements View.OnClickListener, TextWatcher,
        onAlertDismissListener, View.OnTouchListener, TextView.OnEditorActionListener{
    /**
     * These tags are used both to find views with findViewWithTag and to tell the sender apart in
     * the callbacks, so they must match the tags set in the layout resource.
     */
    private final static String ROOT="mazsdk_streamlogin_rootTag";
    private final static String DIALOG_ROOT="mazsdk_streamlogin_dialogTag";
    private final static String LEGAL_TEXT="mazsdk_streamlogin_legaltext";

    private final static String CANCEL_BUTTON="mazsdk_streamlogin_dlg_cancel";
    private final static String OK_BUTTON="mazsdk_streamlogin_dlg_ok";
    private final static String LOGIN_BUTTONS="mazsdk_streamlogin_dlg_buttons";
    private final static String CREATE_ACCOUNT="mazsdk_streamlogin_dlg_createtext";
    private final static String FACEBOOK_BUTTON="mazsdk_streamlogin_fcbk";
    private final static String TWITTER_BUTTON="mazsdk_streamlogin_twtr";
    private final static String MAIL_BUTTON="mazsdk_streamlogin_mail";
    private final static String HAVE_ACCOUNT="mazsdk_streamlogin_dlg_haveaccount";
    private final static String LOGIN_EDITBOX="mazsdk_streamlogin_dlg_login_edit";
    private final static String PASSWD_EDITBOX="mazsdk_streamlogin_dlg_passwd_edit";
    private final static String TW_LOGIN_EDITBOX="mazsdk_streamlogin_dlg_twlogin_edit";
    private final static String EMAIL_OPTIONS="mazsdk_streamlogin_email_options";
    private final static String TWITTER_OPTIONS="mazsdk_streamlogin_twitter_options";
    private final static String DISCLAIMER_TEXT="mazsdk_streamlogin_disclaimer";

    /**
     * All views are looked up once in onCreate and reused by every later method.
     */
    private View mRootView=null, mLegalText=null, mHelpBubble=null;
    private View mLoginDlgRoot=null, mCreateAccountView=null , mLoginButtonsView=null,
            mFacebookButton=null, mTwitterButton=null, mMailButton=null,
            mEmailOptions=null, mTwitterOptions=null;
    private Button mOkButton=null, mHaveAccountButton=null, mCancelButton=null;
    private EditText mEmailEditText=null, mPasswdEditText=null, mTwitterEmailText=null;
    private View mDisclaimerView=null;

    /**
     * mEmailLoginMode becomes true once the have-account button switches the e-mail panel from
     * sign-up to login. mAlertIsShown, with the title and message below, records an open alert so
     * it can be saved and shown again after recreation.
     */
    private boolean mEmailLoginMode=false, mAlertIsShown=false;
    private AlertDialog mAlertDialog=null;
    private String mAlertTitle=null, mAlertMessage=null;

    /**
     * Twitter details from a failed EVENT_TWITTER_USER_EXISTS result are held here until the user
     * types an e-mail and presses Continue. They are also written to the saved-instance bundle
     * while the Twitter panel is visible.
     */
    private String mTwitterUsername=null, mTwitterImgUrl=null, mTwitterToken=null;

    /**
     * The resolved string is both the visible link text and the value LegalClickableSpan.onClick
     * compares against to decide which page to open.
     */
    private final String kPrivacyPolicyString= StreamUtils.getInstance().getStringFromKey
            ("mazsdk_privacy_policy");
    private final String kTermsOfServiceString= StreamUtils.getInstance().getStringFromKey
            ("mazsdk_terms_of_service");

    private LoginNetworkType mSelectedLoginNwType=LoginNetworkType.UNKNOWN;
    private BroadcastReceiver mReceiver=null;
    private Runnable mShowImeRunnable=null;
    /**
     * Tag of the edit box where the current touch began. It is cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private String mEventStartedForEditBox=null;
    private ProgressDialog mProgressDialog=null;

    /**
     * The OK button's current text acts as the mode flag: kContinueString selects the Twitter path
     * in handleOk, kSignUpString selects e-mail sign-up, and any other text selects e-mail login.
     */
    private final String kHaveAccountString= StreamUtils.getInstance().getStringFromKey("mazsdk_have_stream_acc");
    private final String kForgotPassword= StreamUtils.getInstance().getStringFromKey("mazsdk_forgot_passwd");
    private final String kSignUpString= StreamUtils.getInstance().getStringFromKey("mazsdk_signup");
    private final String kLoginString= StreamUtils.getInstance().getStringFromKey("mazsdk_login");
    private final String kContinueString= StreamUtils.getInstance().getStringFromKey("mazsdk_continue");
    /**
     * Sizes in sp: the smaller one is used while a box is empty and shows its hint, the larger one
     * once it holds text.
     */
    private final float kHintTextSize=13, kActualTextSize=16;

    /**
     * Starts the activity with a plain intent and no extras. All of its state comes from
     * StreamData, RestHelper broadcasts and the saved-instance bundle.
     */
    public static void createAndShow(Activity ac){
        Intent intent=new Intent(ac, StreamLoginActivity.class);
        ac.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        int layoutId= StreamUtils.getInstance().getLayoutFromKey("mazsdk_stream_login_layout");
        setContentView(layoutId);
        super.onCreate(savedInstanceState);

        mRootView=getWindow().getDecorView().findViewWithTag(ROOT);
        mRootView.setOnClickListener(this);

        mLegalText=mRootView.findViewWithTag(LEGAL_TEXT);

        // Showing clickable links inside the legal text
        String baseLegalText = StreamUtils.getInstance().getStringFromKey("mazsdk_streamlogin_legal_text");
        String spacer = StreamUtils.getInstance().getStringFromKey("mazsdk_streamlogin_legal_spacer");
        // The span offsets follow the order of concatenation: base, privacy link, spacer, terms
        // link. For example, with a base of 10 chars, a privacy text of 14, a spacer of 5 and
        // terms of 16, privacy covers [10,24) and terms covers [29,45). The ends are exclusive.
        int privacySpanStart = baseLegalText.length();
        int privacySpanEnd = baseLegalText.length() + kPrivacyPolicyString.length();
        int termsSpanStart = privacySpanEnd + spacer.length();
        int termsSpanEnd = termsSpanStart + kTermsOfServiceString.length();
        String legalTextString = baseLegalText + kPrivacyPolicyString + spacer +
                kTermsOfServiceString;
        SpannableString spanString = new SpannableString(legalTextString);
        spanString.setSpan(new LegalClickableSpan(kPrivacyPolicyString), privacySpanStart, privacySpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new LegalClickableSpan(kTermsOfServiceString), termsSpanStart, termsSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)mLegalText).setText(spanString);
        // Clickable spans only react to taps when the TextView uses LinkMovementMethod. It is
        // installed here only if none is set yet and the view allows clickable links.
        MovementMethod moveMethod=((TextView)mLegalText).getMovementMethod();
        if(moveMethod==null || (!(moveMethod instanceof LinkMovementMethod))){
            if(((TextView)mLegalText).getLinksClickable()){
                ((TextView)mLegalText).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Animate the Legal text and the help bubble on Activity start.
        mHelpBubble=mRootView.findViewWithTag("mazsdk_streamlogin_help");
        // At this point mSelectedLoginNwType still holds its UNKNOWN initial value, because the
        // saved selection is restored at the end of onCreate. So the bubble animates whenever it
        // exists, and a restored selection then hides it in selectOption.
        if(mHelpBubble != null && mSelectedLoginNwType == LoginNetworkType.UNKNOWN){
            CustomScaleAnimation anim=new CustomScaleAnimation(mHelpBubble, 0,
                    true);
            mHelpBubble.startAnimation(anim);
        }

        // The legal text animates in only in portrait. In landscape, selectOption decides its
        // visibility after layout, based on the room left below the dialog.
        boolean isLandscape=(getResources().getConfiguration().orientation==
                Configuration.ORIENTATION_LANDSCAPE);
        if(!isLandscape){
            CustomScaleAnimation animForLegal=new CustomScaleAnimation(mLegalText, 0,
                    false);
            mLegalText.startAnimation(animForLegal);
        }

        // Store all the required dialog elements to local variables
        mLoginDlgRoot=mRootView.findViewWithTag(DIALOG_ROOT);
        // Pass clicks on the login dialog to avoid the finish
        mLoginDlgRoot.setOnClickListener(this);
        // The create-account text and the row of login buttons share the dialog header, and
        // toggleHeader shows exactly one of them.
        mCreateAccountView=mLoginDlgRoot.findViewWithTag(CREATE_ACCOUNT);
        mLoginButtonsView=mLoginDlgRoot.findViewWithTag(LOGIN_BUTTONS);

        mOkButton=(Button)mLoginButtonsView.findViewWithTag(OK_BUTTON);
        mOkButton.setOnClickListener(this);
        mCancelButton=(Button)mLoginButtonsView.findViewWithTag(CANCEL_BUTTON);
        mCancelButton.setOnClickListener(this);

        View dlgOptions=mLoginDlgRoot.findViewWithTag("mazsdk_streamlogin_dlg_options");
        // The dimension is truncated to whole pixels before it is handed to setRoundedButtonStates
        // for each of the three option buttons.
        int imgSize=(int)StreamUtils.getInstance().getDimenFromKey("mazsdk_streamlogin_dlg_option_img_size");
        mFacebookButton=dlgOptions.findViewWithTag(FACEBOOK_BUTTON);
        mFacebookButton.setOnClickListener(this);
        StreamUtils.getInstance().setRoundedButtonStates(mFacebookButton,
                "mazsdk_sharing_arc_icon_fcbk", imgSize);
        mTwitterButton=dlgOptions.findViewWithTag(TWITTER_BUTTON);
        StreamUtils.getInstance().setRoundedButtonStates(mTwitterButton,
                "mazsdk_sharing_arc_icon_twtr", imgSize);
        mTwitterButton.setOnClickListener(this);
        mMailButton=dlgOptions.findViewWithTag(MAIL_BUTTON);
        StreamUtils.getInstance().setRoundedButtonStates(mMailButton,
                "mazsdk_sharing_arc_icon_mail", imgSize);
        mMailButton.setOnClickListener(this);

        // The e-mail panel holds the address and password boxes and the have-account button. The
        // Twitter panel holds only an e-mail box.
        mEmailOptions=mLoginDlgRoot.findViewWithTag(EMAIL_OPTIONS);
        mHaveAccountButton=(Button)mEmailOptions.findViewWithTag(HAVE_ACCOUNT);
        mHaveAccountButton.setOnClickListener(this);

        mTwitterOptions=mLoginDlgRoot.findViewWithTag(TWITTER_OPTIONS);

        // Find the editboxes and add listeners to the editboxes
        mEmailEditText=findAndSetListeners(mEmailOptions, LOGIN_EDITBOX, false);
        // Only the password box and the Twitter e-mail box get editor-action listeners, because
        // they are the last fields before submitting. onEditorAction also filters on these two
        // tags.
        mPasswdEditText=findAndSetListeners(mEmailOptions, PASSWD_EDITBOX, true);
        mTwitterEmailText=findAndSetListeners(mTwitterOptions, TW_LOGIN_EDITBOX, true);
        // Sets the starting text sizes, since no TextWatcher callback has fired yet.
        updateEditBoxTextSize();

        mDisclaimerView=mLoginDlgRoot.findViewWithTag(DISCLAIMER_TEXT);

        // On a fresh start nothing is selected (UNKNOWN). In selectOption's default case all three
        // option buttons then stay marked selected and the disclaimer shows.
        LoginNetworkType nwToSelect=LoginNetworkType.UNKNOWN;
        boolean showTwitterOptions=false;
        // Reads back the keys that onSaveInstanceState writes. The alert and Twitter fields are
        // read only when their flag was saved as true.
        if(savedInstanceState!=null){
            nwToSelect=LoginNetworkType.getTypeFromVal(savedInstanceState.getInt(
                    "mazsdk_str_login_nw"));

            mAlertIsShown=savedInstanceState.getBoolean("mazsdk_str_login_alert_shown");
            if(mAlertIsShown){
                mAlertTitle=savedInstanceState.getString("mazsdk_str_login_alert_title");
                mAlertMessage=savedInstanceState.getString("mazsdk_str_login_alert_msg");
            }

            showTwitterOptions=savedInstanceState.getBoolean("mazsdk_str_login_tw_shown");
            if(showTwitterOptions){
                mTwitterImgUrl=savedInstanceState.getString("mazsdk_str_login_tw_imgurl");
                mTwitterUsername=savedInstanceState.getString("mazsdk_str_login_tw_uname");
                mTwitterToken=savedInstanceState.getString("mazsdk_str_login_tw_token");
            }
        }

        // Restores the panels without animation. The Twitter panel has to be reopened separately,
        // because selectOption(TWITTER) closes it; showTwitterOptions then relies on the
        // mTwitterUsername just restored.
        selectOption(nwToSelect, false);
        if(showTwitterOptions){
            showTwitterOptions(false);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // This runs after onCreate, so the alert fields read there are already set, and the alert
        // is shown again only if both strings survived. Text sizes are recomputed after super has
        // restored the boxes' contents.
        super.onRestoreInstanceState(savedInstanceState);
        if(mAlertIsShown && mAlertTitle!=null && mAlertMessage!=null){
            showAlert(mAlertTitle, mAlertMessage);
        }
        updateEditBoxTextSize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored as the enum's int value; onCreate turns it back with
        // LoginNetworkType.getTypeFromVal.
        outState.putInt("mazsdk_str_login_nw", mSelectedLoginNwType.getValue());

        outState.putBoolean("mazsdk_str_login_alert_shown", mAlertIsShown);
        if(mAlertIsShown){
            outState.putString("mazsdk_str_login_alert_title", mAlertTitle);
            outState.putString("mazsdk_str_login_alert_msg", mAlertMessage);
        }

        // Whether the Twitter panel is visible decides if the pending Twitter details must be
        // kept, because only in that state does handleOk still need them.
        if(mTwitterOptions.getVisibility()==View.VISIBLE){
            outState.putBoolean("mazsdk_str_login_tw_shown", true);
            outState.putString("mazsdk_str_login_tw_imgurl", mTwitterImgUrl);
            outState.putString("mazsdk_str_login_tw_uname", mTwitterUsername);
            outState.putString("mazsdk_str_login_tw_token", mTwitterToken);
        } else{
            outState.putBoolean("mazsdk_str_login_tw_shown", false);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // If the user is already logged in, then finish immediately. Else start listening for
        // the login events
        String userId= StreamData.getInstance().getUserUniqueId();
        // A non-empty unique id means a login already completed, so the overlay closes without
        // listening for events.
        if(userId!=null && !userId.isEmpty()){
            commonFinish();
        } else{
            // A new receiver is made on every resume and registered for three event types. onPause
            // unregisters it, so results that arrive while paused are not delivered here.
            mReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentAction=intent.getAction();
                    String userLoginEvent=RestHelper.getInstance().getEventName
                            (EventType.EVENT_USER_LOGIN_COMPLETE);
                    String forgotPasswdEvent=RestHelper.getInstance().getEventName
                            (EventType.EVENT_FORGOT_PASSWORD);
                    String twitterUserExistEvent=RestHelper.getInstance().getEventName
                            (EventType.EVENT_TWITTER_USER_EXISTS);

                    if(intentAction.equals(userLoginEvent)){
                        // A missing success extra counts as success, because the default passed is
                        // true.
                        if(intent.getBooleanExtra("mazsdk_web_call_succeeded", true)){
                            commonFinish();
                        } else{
                            String errorString = intent.getExtras().getString(
                                    "mazsdk_web_call_error_message");
                            // The server's error text is preferred, and a generic retry message is
                            // used when none was sent.
                            if(errorString == null){
                                errorString=StreamUtils.getInstance().getStringFromKey
                                        ("mazsdk_login_failed_retry");
                            }
                            String title=StreamUtils.getInstance().getStringFromKey
                                    ("mazsdk_login_failed");
                            showAlert(title, errorString);
                        }
                    }
                    else if(intentAction.equals(forgotPasswdEvent) && mSelectedLoginNwType==
                            LoginNetworkType.EMAIL){
                        // Forgot-password results are handled only while the e-mail option is
                        // selected. Either outcome ends in showAlert, which also dismisses the
                        // progress dialog shown by the have-account button.
                        String message, title;
                        if(intent.getBooleanExtra("mazsdk_web_call_succeeded", true)){
                            title=StreamUtils.getInstance().getStringFromKey
                                    ("mazsdk_email_sent");
                            message=StreamUtils.getInstance().getStringFromKey
                                    ("mazsdk_check_email_passwdreset");

                        } else{
                            message = intent.getExtras().getString("mazsdk_web_call_error_message");
                            title=StreamUtils.getInstance().getStringFromKey
                                    ("mazsdk_incorrectemail_title");
                        }
                        showAlert(title, message);
                    }
                    else if(intentAction.equals(twitterUserExistEvent) && mSelectedLoginNwType==
                            LoginNetworkType.TWITTER){
                        // If there is no bundle attached to the intent then finish directly
                        Bundle bundle=intent.getExtras();
                        // With no extras there are no Twitter details to work with, so the overlay
                        // just closes.
                        if(bundle==null){
                            commonFinish();
                        }
                        else{
                            // The progress dialog is closed before either branch, since the
                            // Twitter branch waits for user input and the other one starts a new
                            // request.
                            hideProgressDialog();

                            String imgUrl=null, username=null, token=null, email=null;
                            boolean promptTwitterEmail=false;
                            // A failed call means no e-mail came with the Twitter account, so the
                            // user is asked for one. A successful call carries the e-mail, and the
                            // user is created at once with false as the last argument, where
                            // handleOk's Continue path passes true.
                            if(!intent.getBooleanExtra("mazsdk_web_call_succeeded", true)){
                                promptTwitterEmail=true;
                            }
                            imgUrl=bundle.getString("mazsdk_web_call_twitter_imgUrl");
                            username=bundle.getString("mazsdk_web_call_twitter_username");
                            token=bundle.getString("mazsdk_web_call_twitter_token");
                            if(promptTwitterEmail){
                                // In this case we will get the email from the user
                                mTwitterImgUrl=imgUrl;
                                mTwitterUsername = username;
                                mTwitterToken = token;
                                // This shows the Twitter panel with animation, changes the OK text
                                // to Continue, and puts the keyboard on the Twitter e-mail box
                                // once the animation ends.
                                showTwitterOptions(true);
                            }
                            else{
                                email=bundle.getString("mazsdk_web_call_twitter_email");
                                RestHelper.getInstance().createUser(email, username, imgUrl, token,
                                        LoginNetworkType.TWITTER, false);
                            }
                        }
                    }
                }
            };
            RestHelper.getInstance().registerReceiver(mReceiver, EventType
                    .EVENT_USER_LOGIN_COMPLETE);
            RestHelper.getInstance().registerReceiver(mReceiver, EventType
                    .EVENT_FORGOT_PASSWORD);
            RestHelper.getInstance().registerReceiver(mReceiver, EventType
                    .EVENT_TWITTER_USER_EXISTS);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume.
        RestHelper.getInstance().unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Closes any open alert and the progress dialog, and hides the keyboard for the dialog's
        // window, before the activity leaves the screen.
        if(mAlertDialog!=null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
        mAlertDialog=null;
        hideProgressDialog();
        setImeVisibility(mLoginDlgRoot, false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change in any of the three boxes re-checks the details, so the OK button's enabled
        // state follows the input as it is typed.
        updateButtonsForValidLoginDetails();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes all three boxes, not only the one that changed, since each box's size depends
        // only on whether it is empty.
        updateEditBoxTextSize();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        // The listener is attached only to the three edit boxes, but the tag check keeps any other
        // view out of the focus tracking.
        String tag = (String) v.getTag();
        if (!tag.equals(LOGIN_EDITBOX) && !tag.equals(PASSWD_EDITBOX)
                && !tag.equals(TW_LOGIN_EDITBOX)) {
            return false;
        }

        // ACTION_MASK removes the pointer-index bits, so multi-touch variants map onto the plain
        // action constants.
        int eventType = event.getAction() & MotionEvent.ACTION_MASK;
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                // Note at which editbox the event started
                mEventStartedForEditBox = tag;
                break;

            case MotionEvent.ACTION_UP:
                // The keyboard is requested only when the touch both started and ended on the same
                // box. Returning false below leaves the EditText to handle the touch as usual.
                String sOrigEditTag = mEventStartedForEditBox;
                mEventStartedForEditBox = null;
                // If the event started and ended at the same editbox, then the IME has to be
                // made visible
                if (sOrigEditTag.equals(tag)) {
                    setImeVisibility(v, true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mEventStartedForEditBox = null;
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        boolean ret=false;
        String tag = (String) v.getTag();
        // Only the last field of each panel submits. The Done action triggers handleOk just when
        // the OK button is enabled, which keeps the same validation as a tap.
        if (!tag.equals(PASSWD_EDITBOX) && !tag.equals(TW_LOGIN_EDITBOX)){
            return ret;
        }

        // Ok button click should be triggered only if it is enabled
        if(actionId == EditorInfo.IME_ACTION_DONE && mOkButton.isEnabled()){
            handleOk();
            ret=true;
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        String tag=(String)v.getTag();
        // The option is selected before the helper is called, so the receiver's checks on
        // mSelectedLoginNwType match when the result arrives.
        if(tag.equals(FACEBOOK_BUTTON)){
            selectOption(LoginNetworkType.FACEBOOK, true);
            FacebookHelper.getInstance(this).getUserEmail(this);
        } else if(tag.equals(TWITTER_BUTTON)){
            selectOption(LoginNetworkType.TWITTER, true);
            TwitterHelper.getInstance(this).getUserEmail(this);
        } else if(tag.equals(MAIL_BUTTON)){
            selectOption(LoginNetworkType.EMAIL, true);
            // Choosing e-mail always starts in sign-up mode. handleOk reads this text to pass true
            // for the sign-up flag.
            mOkButton.setText(kSignUpString);
        } else if(tag.equals(HAVE_ACCOUNT)){
            // The have account button doubles as the forgot password button, so check its
            // text and act accordingly.
            String buttonText=mHaveAccountButton.getText().toString();
            // The first press turns the panel into login mode and relabels the button. Any later
            // press sends a password reset for the address in the e-mail box, and the result comes
            // back as the forgot-password broadcast.
            if(buttonText.equals(kHaveAccountString)){
                mHaveAccountButton.setText(kForgotPassword);
                mOkButton.setText(kLoginString);
                mEmailLoginMode=true;
            } else{
                RestHelper.getInstance().forgotPassword(mEmailEditText.getText().toString());
                showProgressDialog();
            }
        } else if(tag.equals(OK_BUTTON)){
            handleOk();
        } else if(tag.equals(ROOT) || tag.equals(CANCEL_BUTTON)){
            // A tap outside the dialog reaches the root view and closes the overlay like Cancel
            // does. Taps on the dialog itself land on DIALOG_ROOT and are ignored.
            commonFinish();
        } else if(tag.equals(DIALOG_ROOT)){
            // Do nothing for clicks
        }
    }

    /**
     * Any earlier dialog is closed first, so mProgressDialog refers to at most one live dialog.
     * Back can cancel it, because it is cancelable.
     */
    public void showProgressDialog(){
        hideProgressDialog();
        mProgressDialog=new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(StreamUtils.getInstance().getStringFromKey("mazsdk_processing"));
        mProgressDialog.show();
    }

    private void hideProgressDialog(){
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mProgressDialog=null;
    }

    /**
     * Called from onCreate, onRestoreInstanceState and after each text change.
     */
    private void updateEditBoxTextSize(){
        changeEditBoxTextSize(mEmailEditText);
        changeEditBoxTextSize(mPasswdEditText);
        changeEditBoxTextSize(mTwitterEmailText);
    }

    private void changeEditBoxTextSize(EditText editText){
        // Example: an empty box shows its hint at 13sp, and after the first typed character the
        // same box switches to 16sp.
        if(editText.getText().length()==0){
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, kHintTextSize);
        } else{
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, kActualTextSize);
        }
    }

    /**
     * The progress dialog stays up until showAlert, hideProgressDialog in the Twitter receiver
     * branch, or onStop closes it.
     */
    private void handleOk(){
        showProgressDialog();

        String buttonText=mOkButton.getText().toString();
        // The mode comes from the OK text. After tapping Mail it reads sign-up, so the last
        // argument is true; after the have-account press it reads login, so it is false. For
        // e-mail the address fills both the e-mail and username arguments, with no image URL.
        if(buttonText.equals(kContinueString)){
            RestHelper.getInstance().createUser(mTwitterEmailText.getText().toString(),
                    mTwitterUsername, mTwitterImgUrl, mTwitterToken, LoginNetworkType.TWITTER,
                    true);
        }
        else{
            String email=mEmailEditText.getText().toString();
            RestHelper.getInstance().createUser(email, email, null, mPasswdEditText.getText()
                    .toString(), LoginNetworkType.EMAIL, buttonText.equals(kSignUpString));
        }
    }

    private void commonFinish(){
        // Plays the reverse scale on the help bubble, if still visible, and on the legal text,
        // then finishes 130 ms later so the animations get time to run.
        if(mHelpBubble!=null && mHelpBubble.getVisibility()==View.VISIBLE){
            ReverseScaleAnimation anim=new ReverseScaleAnimation(mHelpBubble,
                    0);
            mHelpBubble.startAnimation(anim);
        }

        ReverseScaleAnimation animForLegal=new ReverseScaleAnimation(mLegalText,
                0);
        mLegalText.startAnimation(animForLegal);

        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 130);
    }

    /**
     * Wires the box to this activity's TextWatcher and touch listener, and to the editor-action
     * listener only when asked. It returns the box for storing in a field.
     */
    private EditText findAndSetListeners(View parentView, String tag, boolean shouldListenEditor){
        EditText editBox=(EditText)parentView.findViewWithTag(tag);
        editBox.addTextChangedListener(this);
        editBox.setOnTouchListener(this);
        if(shouldListenEditor){
            editBox.setOnEditorActionListener(this);
        }
        return editBox;
    }

    private void showTwitterOptions(boolean shouldAnimate){
        // Setting the Continue text switches handleOk to the Twitter path. The header swaps to the
        // OK/Cancel row, and the label shows the fixed prefix followed by the Twitter username.
        mOkButton.setText(kContinueString);
        toggleHeader(true);
        
        TextView twUsingAcc=(TextView)mTwitterOptions.findViewWithTag("mazsdk_streamlogin_tw_usingacc");
        String baseText=StreamUtils.getInstance().getStringFromKey("mazsdk_streamlogin_using_tw_acc");
        twUsingAcc.setText(baseText + mTwitterUsername);
        
        showExtraOptions(true, true, shouldAnimate);
    }

    /**
     * Keeping the title, message and flag lets onSaveInstanceState carry the open alert over a
     * recreation. This activity is passed as the dismiss listener.
     */
    private void showAlert(String title, String message){
        hideProgressDialog();
        mAlertTitle=title;
        mAlertMessage=message;
        mAlertDialog=StreamUtils.getInstance().showAlert(this, title, message, false,
                this);
        mAlertIsShown=true;
    }

    @Override
    public void onAlertDismiss(boolean resultOk){
        // Clears the alert state so a later recreation does not show the dismissed alert again.
        mAlertIsShown=false;
        mAlertDialog=null;
        mAlertTitle=null;
        mAlertMessage=null;
    }

    // Toggle the heading between the create account text and the cancel/login buttons
    private void toggleHeader(final boolean showLoginButtons){
        if(showLoginButtons) {
            mCreateAccountView.setVisibility(View.GONE);
            mLoginButtonsView.setVisibility(View.VISIBLE);
        }
        else{
            mCreateAccountView.setVisibility(View.VISIBLE);
            mLoginButtonsView.setVisibility(View.GONE);
        }
    }

    /**
     * Each span remembers its own link text, and a tap opens the matching page with
     * showWebActivity. If both resolved strings were equal, the privacy branch would always win.
     */
    public class LegalClickableSpan extends ClickableSpan{
        private String clickedSpan;

        public LegalClickableSpan(String clickedString){
            clickedSpan = clickedString;
        }

        @Override
        public void onClick(View textView) {
            if(clickedSpan.equals(kPrivacyPolicyString)){
                StreamUtils.getInstance().showWebActivity(StreamLoginActivity.this,
                        "http://legalsite.example/legal/privacy", null, false);
            } else if(clickedSpan.equals(kTermsOfServiceString)){
                StreamUtils.getInstance().showWebActivity(StreamLoginActivity.this,
                        "http://legalsite.example/legal/terms", null, false);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the default link drawing, such as color, but removes the underline.
            ds.setUnderlineText(false);
        }
    }

    // Show or hide the soft keyboard for the given view
    private void setImeVisibility(final View v, final boolean bVisible){
        // Showing is posted to the view's queue, and focus is cleared then requested again so the
        // box gains focus before showSoftInput. Only the most recently posted runnable is kept in
        // mShowImeRunnable, so hiding can cancel it.
        if(v != null){
            if(bVisible) {
                mShowImeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        v.clearFocus();
                        v.requestFocus();
                        InputMethodManager imm=(InputMethodManager)getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        if(imm!=null){
                            imm.showSoftInput(v, 0);
                        }
                    }
                };
                v.post(mShowImeRunnable);
            } else{
                // Hiding clears focus from whichever descendant holds it, cancels a pending show,
                // and hides the keyboard for the view's window.
                View vToModify=v.findFocus();
                if(vToModify != null){
                    vToModify.clearFocus();
                }
                if(mShowImeRunnable != null){
                    v.removeCallbacks(mShowImeRunnable);
                }

                InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }

    private void showExtraOptions(boolean isTwitter, final boolean bShow, boolean shouldAnimate){
        // isTwitter picks both the panel to animate and the box that gets the keyboard: the
        // Twitter e-mail box or the main e-mail box.
        final View viewToShowHideAndAnimate;
        final View viewToRequestFocus;

        if(isTwitter){
            viewToShowHideAndAnimate=mTwitterOptions;
        } else{
            viewToShowHideAndAnimate=mEmailOptions;
        }

        if(isTwitter){
            viewToRequestFocus=mTwitterEmailText;
        } else{
            viewToRequestFocus=mEmailEditText;
        }

        // Stops any animation still running on the panel, so the new show or hide starts from a
        // settled state.
        viewToShowHideAndAnimate.clearAnimation();
        // Animate the options view in or out
        if (shouldAnimate) {
            if (bShow) {
                viewToShowHideAndAnimate.setVisibility(View.VISIBLE);
                // The four-argument ScaleAnimation pivots at the view's top-left corner, so the
                // panel grows down from its top edge over 150 ms. The keyboard is requested only
                // after the animation ends.
                ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                anim.setDuration(150);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewToShowHideAndAnimate.clearAnimation();
                        setImeVisibility(viewToRequestFocus, true);
                    }
                });
                viewToShowHideAndAnimate.startAnimation(anim);
            } else{
                // Hiding animates only a panel that is visible, so closing an already hidden panel
                // does nothing. The non-animated branch below sets visibility directly and leaves
                // the keyboard alone.
                if(viewToShowHideAndAnimate.getVisibility() == View.VISIBLE){
                    ScaleAnimation anim=new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
                    anim.setDuration(150);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            viewToShowHideAndAnimate.clearAnimation();
                            viewToShowHideAndAnimate.setVisibility(View.GONE);
                            setImeVisibility(viewToRequestFocus, false);
                        }
                    });
                    viewToShowHideAndAnimate.startAnimation(anim);
                }
            }
        } else{
            viewToShowHideAndAnimate.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }

    private void selectOption(LoginNetworkType selectNw, boolean shouldAnimate){
        // Each case clears the selected state of the other two buttons, so only the chosen one
        // stays selected. The UNKNOWN case leaves all three selected and shows the disclaimer.
        mSelectedLoginNwType=selectNw;

        boolean bFacebook=true, bEMail=true, bTwitter=true, hideHelpBubble=true,
                shouldShowDisclaimer=false;

        switch (mSelectedLoginNwType) {
            case FACEBOOK:
                // Facebook shows the create-account header and closes both panels.
                bEMail=bTwitter=false;
                toggleHeader(false);
                showExtraOptions(false, false, shouldAnimate);
                showExtraOptions(true, false, shouldAnimate);
                mEmailLoginMode=false;
                break;

            case EMAIL:
                bFacebook=bTwitter=false;
                // E-mail swaps the header to the OK/Cancel row, closes the Twitter panel and opens
                // the e-mail panel. The OK state is then re-checked against whatever text is
                // already in the boxes.
                toggleHeader(true);
                showExtraOptions(true, false, shouldAnimate);
                showExtraOptions(false, true, shouldAnimate);
                updateButtonsForValidLoginDetails();
                // A new e-mail selection always starts in sign-up mode; the have-account button,
                // shown again with its own text, turns it into login mode.
                mEmailLoginMode=false;
                mHaveAccountButton.setText(kHaveAccountString);
                mHaveAccountButton.setEnabled(true);
                break;

            case TWITTER:
                bFacebook=bEMail=false;
                // Twitter closes both panels. The Twitter e-mail panel opens later, through
                // showTwitterOptions, when the receiver reports that no e-mail was returned.
                toggleHeader(false);
                showExtraOptions(false, false, shouldAnimate);
                showExtraOptions(true, false, shouldAnimate);
                updateButtonsForValidLoginDetails();
                mEmailLoginMode=false;
                break;

            default:
                shouldShowDisclaimer=true;
                hideHelpBubble=false;
                break;
        }

        // Hide the help bubble if it is still visible if an option has been selected
        if(hideHelpBubble && mHelpBubble !=null && mHelpBubble.getVisibility()==View.VISIBLE){
            mHelpBubble.clearAnimation();
            mHelpBubble.setVisibility(View.GONE);
        }

        mFacebookButton.setSelected(bFacebook);
        mMailButton.setSelected(bEMail);
        mTwitterButton.setSelected(bTwitter);
        mDisclaimerView.setVisibility(shouldShowDisclaimer ? View.VISIBLE : View.GONE);

        boolean isLandscape=(getResources().getConfiguration().orientation==
                Configuration.ORIENTATION_LANDSCAPE);
        if(isLandscape){
            // The listener removes itself first, so each selectOption call in landscape measures
            // exactly once, after the next layout pass.
            mLoginDlgRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mLoginDlgRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Resources res=getResources();
                    Rect rect=new Rect(), dlgRect=new Rect();
                    Point point=new Point();
                    mRootView.getGlobalVisibleRect(rect, point);
                    mLoginDlgRoot.getGlobalVisibleRect(dlgRect, point);

                    // Hide the legal text if there isn't enough room below the dialog
                    int legalReqdHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                            res.getDisplayMetrics());
                    if((rect.bottom - dlgRect.bottom) <= legalReqdHeight){
                        mLegalText.setVisibility(View.GONE);
                    } else{
                        mLegalText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private boolean isValidEmail(){
        // Checks the main e-mail box unless Twitter is selected. With Twitter it checks the
        // Twitter box, and only while that panel is visible; otherwise it returns false. The whole
        // text must match Patterns.EMAIL_ADDRESS.
        EditText editTextToUse=mEmailEditText;
        if(mSelectedLoginNwType==LoginNetworkType.TWITTER){
            if(mTwitterOptions.getVisibility()==View.GONE){
                return false;
            }
            editTextToUse=mTwitterEmailText;
        }

        Editable loginText=editTextToUse.getText();
        return Patterns.EMAIL_ADDRESS.matcher(loginText).matches();
    }

    private boolean isValidPasswd(){
        Editable pwdText=mPasswdEditText.getText();
        // Needs more than five characters, so "12345" fails and "123456" passes.
        return (pwdText.length()>5);
    }

    private void updateButtonsForValidLoginDetails(){
        // With Twitter only the e-mail is needed. Otherwise both the e-mail and the password must
        // pass. In login mode the have-account button, which then requests a password reset, is
        // enabled only with a valid e-mail because the reset uses that box. In sign-up mode its
        // state is left unchanged.
        boolean hasValidEmail=isValidEmail();
        if(mSelectedLoginNwType==LoginNetworkType.TWITTER){
            mOkButton.setEnabled(hasValidEmail);
        }
        else{
            boolean hasValidPasswd=isValidPasswd();
            mOkButton.setEnabled(hasValidEmail && hasValidPasswd);
            if(mEmailLoginMode){
                mHaveAccountButton.setEnabled(hasValidEmail);
            }
        }
    }
}
