/*
 * Post-sign-in screen showing a privacy-policy link and an email marketing opt-in checkbox. It
 * runs only inside the proxy app and only when an account exists; otherwise it cancels. The
 * checkbox starts from a configured default. Each onStop broadcasts the checked state with the
 * account's email if it changed since the last send or was never sent. The Done button sets
 * RESULT_OK and finishes.
 */
package com.motorola.ccc.sso.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.ui.widget.StyleUtils;

public class PrivacyConsentActivity extends MotoAccountActivity implements View.OnClickListener {
    private static final String LOG_TAG = "MotAcct.PrivacyConsent";

    private CheckBox mOptInCheckbox;
    /**
     * Holds the default state at first, then the last state submitted.
     */
    private boolean mOptInState = false;
    //flag indicates the current opt-in state is submitted or not
    private boolean mIsSubmitted = false;

    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG()) Log.d(LOG_TAG, "started");

        if (!CCEUtils.amIProxyApp(this)) {
            Log.w(LOG_TAG, "allowed in proxy app only");
            onCancel();
            return;
        }

        if (!accountExists()) {
            Log.w(LOG_TAG, "found no account");
            onCancel();
            return;
        }

        // parseBoolean yields true only for "true" in any case; any other stored value means opted
        // out.
        mOptInState = getDefaultOptInState();

        Log.i(LOG_TAG, "default email opt-in state: " + mOptInState);

        initContentView();
    }

    private void initContentView() {
        setContentView(R.layout.motoid_privacy_consent);

        mOptInCheckbox = (CheckBox) findViewById(R.id.email_optin_checkbox);
        mOptInCheckbox.setChecked(mOptInState);

        String policy = getString(R.string.motoid_privacy_policy);
        String prompt = getString(R.string.motoid_privacy_consent_policy_prompt);
        // Substitutes the policy name for the "{1}" placeholder, then finds its first occurrence
        // to make just that part clickable.
        prompt = prompt.replace("{1}", policy);
        final SpannableString text = new SpannableString(prompt);

        if (!TextUtils.isEmpty(policy)) {
            int linkBegin = prompt.indexOf(policy);
            int linkEnd = linkBegin + policy.length();

            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent("com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY"));
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "failed to show privacy policy: " + e.getMessage());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(StyleUtils.getAccentColor(getResources()));
                    // Draws the link in the accent colour with no underline.
                    ds.setUnderlineText(false);
                }
            }, linkBegin, linkEnd, 0);
        }

        TextView privacyPolicyPrompt = (TextView) findViewById(R.id.privacy_policy_prompt);
        privacyPolicyPrompt.setText(text);

        // Without a link movement method the TextView would not pass taps to the ClickableSpan.
        privacyPolicyPrompt.setMovementMethod(LinkMovementMethod.getInstance());

        hideNavigationBackButton();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Submitting on every stop covers both Done and leaving the screen any other way.
        submitOptInState();
    }

    protected void onComplete() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done_button) {
            onComplete();
        }
        // Checkbox taps only log; the state is read from the checkbox when it is submitted.
        if (id == R.id.email_optin_checkbox) {
            if (DEBUG()) {
                Log.d(LOG_TAG, "changed email opt-in state: " + getCurrentOptInState());
            }
        }
    }

    private void submitOptInState() {
        String email = getLogin(getAccount());
        // With no login there is nothing to tie the choice to, so the screen cancels without
        // sending.
        if(TextUtils.isEmpty(email)){
            onCancel();
            return;
        }
        boolean optInState = getCurrentOptInState();
        // Sends on the first stop even if unchanged, then only on change. For example, default
        // true and unchecked gives false, so it broadcasts. A later stop still at false skips.
        if (mOptInState != optInState || !mIsSubmitted) {
            mOptInState = optInState;

            Log.i(LOG_TAG, "submit email opt-in state: " + mOptInState);

            Intent intent = new Intent(
                    "com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE");
            intent.putExtra("email", email);
            intent.putExtra("optin", mOptInState);
            BSUtils.sendBroadcast(this, intent);

            mIsSubmitted = true;
        }
    }

    private boolean getCurrentOptInState() {
        return mOptInCheckbox.isChecked();
    }

    private boolean getDefaultOptInState() {
        return Boolean.parseBoolean(CCESettings.getValue(this,
                Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName(),
                Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.defaultValue()));
    }

}
