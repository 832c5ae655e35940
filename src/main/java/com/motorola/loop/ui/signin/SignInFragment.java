/*
 * Shows the sign-in screen in one of two layouts, chosen by AppConstants.isLoginEnabled(). One is
 * an account flow that picks or adds an account through MotoId and the Android account picker. The
 * other is a simpler agreement screen gated by a privacy checkbox. The host activity must
 * implement SignInListener: it supplies the reveal-animation origin and is told when sign-in
 * completes or is cancelled. onResume refreshes the account fields each time the screen returns,
 * and onActivityResult handles the two requests this fragment starts (1 for the picker, 2 for
 * adding an account); every completion path ends in notifySignInDone.
 */
package com.motorola.loop.ui.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.loop.AppConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.util.GoogleAccountHelper;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.Privacy;
import com.motorola.targetnotif.R;

public class SignInFragment extends Fragment {
    public static final String TAG = "LoopUI." + SignInFragment.class.getSimpleName();

    /**
     * True when updateEmailUI found a stored account email; decides whether the sign-in button
     * starts the add-account flow or finishes directly.
     */
    private boolean mIsAlreadySignedIn;
    /**
     * Set by updateEmailUI when there is neither a stored email nor any Google account; after a
     * successful add-account result it makes onActivityResult refresh the screen instead of
     * finishing sign-in.
     */
    private boolean mNoGmailBeforeAddAccount;
    /**
     * Account name returned by the picker, kept across resumes so updateEmailUI can prefer it;
     * cleared there if that account is no longer on the device.
     */
    private String mSelectedGmailAccount;
    /**
     * Email currently shown and passed to the add-account intent; may be null or empty when no
     * account is found.
     */
    private String mSelectedEmail;
    private SignInListener mListener;
    private AlertDialog mAlertDialog;
    /**
     * Remaining taps on the welcome text before the debug-only shortcut completes sign-in; reset
     * to 7 in every onResume.
     */
    private int mBypassSigninCount;
    /**
     * Reused so each tap replaces the previous message instead of queueing another toast.
     */
    private Toast mBypassToast;

    /**
     * Callbacks the host activity must provide; getX and getY give the circular reveal center, and
     * a zero for either skips the animation.
     */
    public interface SignInListener {

        void onSignInDone();

        void onSignInCancel();

        int getX();

        int getY();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement SignInListener.
        mListener = (SignInListener)activity;
    }

    @Override
    public void onStop() {
        // Cancels the explanation dialog so it does not stay up once the fragment is no longer
        // visible.
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // onResume makes the same choice, so each update method there runs against the layout
        // built here.
        if (AppConstants.isLoginEnabled()) {
            v = createMotoIdSignInView(inflater, container, savedInstanceState);
        } else {
            v = createNoMotoIdSignInView(inflater, container, savedInstanceState);
        }
        ((LauncherActivity)getActivity()).hideActionBar();
        // The reveal needs the final view size, so it waits for the first layout pass and then
        // unregisters itself so it runs only once.
        v.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left,
                    int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                final int cx = mListener.getX();
                final int cy = mListener.getY();
                // Circular reveal exists only from API 21, and a zero coordinate means no origin
                // was given. The end radius is the distance from the top-left to the bottom-right
                // corner, e.g. right 1080 and bottom 1920 give 2202.
                if (cx != 0 && cy != 0 && Build.VERSION.SDK_INT >= 21) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(
                            v, cx, cy, 0, (int) Math.hypot(right, bottom));
                    anim.setInterpolator(new DecelerateInterpolator(2.2f));
                    anim.setDuration(800);
                    anim.start();
                }
            }
        });
        // Only debuggable builds get the tap shortcut on the welcome text.
        if (AppConstants.isDebuggable()) {
            v.findViewById(R.id.text_welcome).setOnClickListener(mBypassSigninEgg);
        }
        return v;
    }

    /**
     * Counts taps down from the value set in onResume. Starting at 7, taps 1 and 2 are silent, and
     * taps 3 to 6 show "Bypass in 4" down to "Bypass in 1". Tap 7 marks sign-in as bypassed and
     * completes it; further taps stay at or below zero and complete again.
     */
    View.OnClickListener mBypassSigninEgg = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppConstants.isDebuggable()) {
                mBypassSigninCount--;
                if (mBypassSigninCount <= 0) {
                    if (mBypassToast == null) {
                        mBypassToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                    }
                    mBypassToast.setText("Bypass Complete");
                    mBypassToast.show();
                    MotoId.setSignInBypassed(true);
                    notifySignInDone();
                } else if (mBypassSigninCount <= 4) {
                    if (mBypassToast == null) {
                        mBypassToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                    }
                    mBypassToast.setText("Bypass in " + mBypassSigninCount);
                    mBypassToast.show();
                }
            }
        }
    };

    /**
     * Builds the account-flow layout; the email views are filled later by updateEmailUI from
     * onResume, not here.
     */
    private View createMotoIdSignInView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);
        TextView intro = (TextView)v.findViewById(R.id.text_sign_in_intro);
        // The intro string holds HTML markup, so it is parsed before display; tapping anywhere on
        // the intro opens the explanation dialog.
        intro.setText(Html.fromHtml(getString(R.string.text_sign_in_intro)));
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMotoIDDialog(getActivity());
            }
        });

        TextView privacy = (TextView)v.findViewById(R.id.text_privacy_policy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.startPrivacyActivity(getActivity());
            }
        });
        Button signIn = (Button)v.findViewById(R.id.button_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mIsAlreadySignedIn comes from the last updateEmailUI. Without a stored account
                // email, the add-account flow starts with the suggested email and its result
                // arrives as request 2.
                if (!mIsAlreadySignedIn) {
                    Log.d(TAG, "Not signed in, request Moto ID");
                    startAddMotoIdAccountActivityForResult(mSelectedEmail);
                } else {
                    Log.d(TAG, "Sign in done, notify activity");
                    notifySignInDone();
                }
            }
        });

        // Opens the editor for the stored account; the email shown here is re-read on the next
        // onResume.
        View setting = v.findViewById(R.id.email_change);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Invoke Moto ID editor");
                MotoId.startMotoIdEditor(getActivity());
            }
        });
        return v;
    }

    /**
     * Builds the agreement layout: sign-in is tied to the privacy checkbox, and "maybe later"
     * records the welcome setting before cancelling.
     */
    private View createNoMotoIdSignInView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_in_withoutid, container, false);

        TextView privacy = (TextView)v.findViewById(R.id.text_privacy_policy);
        // Replaces the agreement's URL spans with LinkSpan so the links open in-app screens
        // instead of using the default URL handling.
        setTextViewHTML(privacy, getString(R.string.text_sign_in_agreement));


        final Button signIn = (Button)v.findViewById(R.id.button_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySignInDone();
            }
        });

        CheckBox checkPrivacy = (CheckBox)v.findViewById(R.id.check_privacy);
        checkPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button is enabled only while the box is checked; until the first change its
                // enabled state comes from the layout.
                signIn.setEnabled(isChecked);
            }
        });

        Button later = (Button)v.findViewById(R.id.button_maybe_later);
        later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores WelcomeCfg as false, whereas WelcomeFragment's get-started button stores
                // true, before handing control back through onSignInCancel.
                LoopPreference.get().setupCfg(getActivity(), "WelcomeCfg", false);
                mListener.onSignInCancel();
            }
        });

        return v;
    }

    /**
     * Re-applies only the agreement text on each resume; the checkbox and buttons keep their
     * state.
     */
    private void updateNoMotoIdSignInView(View v) {
        TextView privacy = (TextView)v.findViewById(R.id.text_privacy_policy);
        setTextViewHTML(privacy, getString(R.string.text_sign_in_agreement));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here means an unfinished tap sequence starts over once the screen is left and
        // resumed.
        mBypassSigninCount = 7;
        if (AppConstants.isLoginEnabled()) {
            // Re-reads account state on every resume, so accounts added or removed elsewhere show
            // up on return.
            updateEmailUI(getView());
        } else {
            updateNoMotoIdSignInView(getView());
        }

        CheckinManager.getInstance(getActivity()).logScreenView(SignInFragment.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        switch(requestCode) {
            // Picker result from launchGoogleAccountPicker. The chosen name is shown at once, but
            // mSelectedEmail changes only in the updateEmailUI that onResume runs after this
            // result.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedGmailAccount = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
                    Log.d(TAG, "request google account picker ok");
                    if (mSelectedGmailAccount != null) {
                        TextView googleId = (TextView)getView().findViewById(R.id.account_email_googleid);
                        googleId.setText(mSelectedGmailAccount);
                    }
                } else {
                    Log.d(TAG, "request google account picker error");
                }
                break;
            case 2:
                // Add-account result. When no Google account existed beforehand, the screen is
                // refreshed and sign-in waits for another tap; otherwise sign-in finishes at once.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "request moto id editor ok");
                    if (mNoGmailBeforeAddAccount) {
                        mNoGmailBeforeAddAccount = false;
                        updateEmailUI(getView());
                    } else {
                        Log.d(TAG, "SignIn is ok");
                        notifySignInDone();
                    }
                } else {
                    Log.d(TAG, "request moto id editor error");
                }
                break;
            default:
                Log.d(TAG, "Unknown activity request: " + requestCode);
        }
    }

    /**
     * Records sign-in with MotoIDAccountListener first, then tells the host; both sign-in buttons,
     * the debug shortcut and request 2 all end here.
     */
    private void notifySignInDone() {
        Log.d(TAG, "notifySignInDone");
        MotoIDAccountListener.signIn(getActivity());
        mListener.onSignInDone();
    }

    /**
     * Picks the email to show, in order: the stored account email (signed in), then the picker's
     * choice if that account still exists, then any Google account from GoogleAccountHelper. For
     * example, with no stored email and a picked account that was removed, mSelectedGmailAccount
     * is cleared and the first available Google account is shown instead.
     */
    private void updateEmailUI(View v) {
        Log.d(TAG, "updateEmailUI");
        mSelectedEmail = MotoId.getMotoIdEmail(getActivity());
        View motoIdContent = v.findViewById(R.id.sign_in_motoid);
        View googleIdContent = v.findViewById(R.id.sign_in_googleid);
        TextView motoId = (TextView)v.findViewById(R.id.account_email_motoid);
        TextView googleId = (TextView)v.findViewById(R.id.account_email_googleid);
        googleId.setHint(R.string.text_google_account_hint);
        if (TextUtils.isEmpty(mSelectedEmail)) {
            if (mSelectedGmailAccount != null) {
                Account account = GoogleAccountHelper.getInstance().getAccountByEmail(getActivity(), mSelectedGmailAccount);
                if (account != null) {
                    mSelectedEmail = mSelectedGmailAccount;
                } else {
                    mSelectedGmailAccount = null;
                }
            }
            if (TextUtils.isEmpty(mSelectedEmail)) {
                mSelectedEmail = GoogleAccountHelper.getInstance().getOneGoogleAccount(getActivity());
            }
            if (TextUtils.isEmpty(mSelectedEmail)) {
                // Recorded so that a successful add-account result refreshes this screen instead
                // of finishing sign-in.
                mNoGmailBeforeAddAccount = true;
            } else {
                mNoGmailBeforeAddAccount = false;
            }
            mIsAlreadySignedIn = false;
            motoIdContent.setVisibility(View.GONE);
            googleIdContent.setVisibility(View.VISIBLE);
            googleId.setText(mSelectedEmail);
            googleId.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With a suggested email, tapping lets the user switch accounts through the
                    // picker; when mSelectedEmail is null, tapping goes straight to adding an
                    // account.
                    if (mSelectedEmail != null) {
                        launchGoogleAccountPicker(mSelectedEmail);
                    } else {
                        startAddMotoIdAccountActivityForResult(mSelectedEmail);
                    }
                }
            });
        } else {
            mIsAlreadySignedIn = true;
            googleIdContent.setVisibility(View.GONE);
            motoIdContent.setVisibility(View.VISIBLE);
            motoId.setText(mSelectedEmail);
        }

        Button signIn = (Button)v.findViewById(R.id.button_signin);
        // Sign-in needs some email, either stored or suggested; with none, the button is disabled
        // and tapping the email field is the way forward.
        if (TextUtils.isEmpty(mSelectedEmail)) {
            signIn.setEnabled(false);
        } else {
            signIn.setEnabled(true);
        }

    }

    /**
     * Shows the system chooser limited to Google accounts, preselecting the account matching
     * selectedEmail, and always prompts even with one account; the result returns as request 1.
     */
    private void launchGoogleAccountPicker(String selectedEmail) {
        Log.d(TAG, "launchGoogleAccountPicker");
        Intent intent = AccountManager.newChooseAccountIntent(
                GoogleAccountHelper.getInstance().getAccountByEmail(getActivity(), selectedEmail),
                null, new String[] {"com.google"}, true, null, null, null, null);
        startActivityForResult(intent, 1);
    }

    private void startAddMotoIdAccountActivityForResult(String selectedEmail) {
        // The result returns to onActivityResult as request 2.
        Intent intent = MotoId.getAddAccountIntent(selectedEmail, getActivity());
        startActivityForResult(intent, 2);
    }

    /**
     * Keeps the dialog in mAlertDialog so onStop can cancel it; the OK button clears the field.
     */
    private void showMotoIDDialog(Context activityContext) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);

        alertDialogBuilder.setTitle(R.string.text_motorola_id);

        alertDialogBuilder
                .setMessage(R.string.text_motorola_id_explanation)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok_got_it, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mAlertDialog = null;
                    }
                });

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * Swaps one URLSpan for a LinkSpan over the same range and flags, so the text looks the same
     * but the click is handled in-app; the span's URL becomes the LinkSpan's type key.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        Log.d(TAG, "span url " + span.getURL() + "start " + start + " end " + end + "flags " + flags);
        strBuilder.setSpan(new LinkSpan(span.getURL()), start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html) {
        // Spans are collected once over the whole text; replacing them changes no characters, so
        // the offsets read for later spans stay valid.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // LinkMovementMethod is needed for clicks on ClickableSpan text to reach onClick.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(strBuilder);
    }

    /**
     * Treats the link target as a key: "pp" opens the privacy screen and "tos" opens the terms;
     * any other value only logs.
     */
    private class LinkSpan extends ClickableSpan {
        private final String mType;

        public LinkSpan(String type) {
            mType = type;
        }

        @Override
        public void onClick(View widget) {
            Log.d(TAG, "URL clicked!");
            if (TextUtils.equals(mType, "pp")) {
                Privacy.startPrivacyActivity(getActivity());
            }
            if (TextUtils.equals(mType, "tos")) {
                Privacy.startTOSActivity(getActivity());
            }
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // Drawing can happen after the fragment is detached, when getResources() would throw;
            // in that case the paint is left unchanged.
            if (SignInFragment.this.isAdded()) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(com.motorola.loop.R.color.primary_color));
            }
        }
    }
}
