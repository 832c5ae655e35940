/*
 * Shows an introduction inviting the user to sign in with a Google account. Tapping the sign-in
 * view opens SelectAccountActivity for a result, and a RESULT_OK answer is passed on as this
 * activity's own RESULT_OK before it finishes. On every resume, onCancel is called when an account
 * already exists. Configuration changes rebuild the layout while keeping the focused view.
 */
package com.motorola.ccc.sso.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

public class AccountIntroActivity extends MotorolaAccountActivity implements
        View.OnClickListener {

    private static final String LOG_TAG = "MotAcct.AccountIntro";

    /**
     * Request code sent with the account picker and matched again in onActivityResult.
     */
    private final static int REQUEST_SELECT_ACCOUNT = 0;

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "started");

        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so an account added while this screen was
        // hidden is noticed on return.
        if (MotorolaAccountUtility.Utils.accountExists(getAccountManager())) {
            onCancel();
        }
    }

    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_intro);

        TextView textView = (TextView) findViewById(R.id.account_intro_text);
        textView.setText(getString(R.string.account_intro_text));

        restoreContentViewState(savedState);
    }

    private Bundle saveContentViewState() {
        return saveContentViewFocus();
    }

    private void restoreContentViewState(Bundle bundle) {
        if (bundle != null) {
            restoreContentViewFocus(bundle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Focus is saved from the old views before setContentView replaces them.
        initContentView(saveContentViewState());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.signin_google:
                Intent intent = new Intent(this, SelectAccountActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_ACCOUNT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "got result=" + resultCode + ", request=" + requestCode);

        switch (requestCode) {
            case REQUEST_SELECT_ACCOUNT:
                // A cancelled or failed pick leaves this screen open so the user can try again.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

}
