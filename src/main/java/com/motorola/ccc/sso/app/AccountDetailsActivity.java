/*
 * Shows the signed-in account: a text with the account email in bold, and a button labelled with
 * that email that opens SelectAccountActivity. onCreate registers the logout response action and
 * builds the layout with an empty email, and onResume either finishes when no account exists or
 * reloads the email and rebuilds the layout only when it changed. The overflow menu's remove item
 * asks for confirmation, then sends a logout request through the account web-service client.
 * onResponseReceive then finishes on status 0 or shows an error, and onResponseTimeout shows a
 * service-unavailable dialog.
 */
package com.motorola.ccc.sso.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.cce.R;

public class AccountDetailsActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private static final String LOG_TAG = "MotAcct.AccountDetails";

    /**
     * Starts as "" so the first pullAccountData in onResume sees any real email as a change and
     * fills the layout that onCreate built without one.
     */
    private String mEmail = "";

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "started");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");
        // The action registered here is the same string onResponseReceive matches before reading a
        // logout response.
        enableResponseReceiver(filter);

        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!accountExists()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "account doesn't exist, finishing");
            finish();
        } else {
            // The layout is rebuilt only when the email differs, so an ordinary resume does not
            // reset views or focus.
            if (pullAccountData()) {
                initContentView(null);
            }
        }
    }

    private boolean pullAccountData() {
        String email = MotorolaAccountUtility.Utils.getAccountEmail(this);

        // TextUtils.equals treats "" and null as different, so a null email counts as a change;
        // getEmail later turns that null back into "".
        boolean changed = !TextUtils.equals(mEmail, email);
        if (changed) {
            mEmail = email;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail));
        }
        return changed;
    }

    private String getEmail() {
        // Yields "" for null so the replace, indexOf and setText calls in initContentView always
        // get a non-null string.
        return !TextUtils.isEmpty(mEmail) ? mEmail : "";
    }

    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_details);

        String email = getEmail();

        // The literal "{0}" in the string resource is swapped for the email, so the resource must
        // contain that exact token for the email to appear.
        String text = getString(R.string.account_details_text).replace("{0}", email);

        int emailPos = text.indexOf(email);
        int endPos = emailPos + email.length();

        SpannableString formatedText = new SpannableString(text);
        formatedText.setSpan(new StyleSpan(Typeface.BOLD), emailPos, endPos, 0);

        TextView textView = (TextView) findViewById(R.id.account_details_text);
        textView.setText(formatedText);

        Button selectButton = (Button) findViewById(R.id.google_account_picker);

        selectButton.setText(email);

        // Focus is restored only on rebuilds from onConfigurationChanged, because onCreate and
        // onResume pass null.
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

        // The focus state is read before initContentView calls setContentView, which replaces the
        // views it comes from.
        initContentView(saveContentViewState());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.google_account_picker:
                // Started without a result code; any change of account is picked up by
                // pullAccountData when this activity resumes.
                Intent intent = new Intent(this, SelectAccountActivity.class);
                startActivity(intent);
                break;
        }
    }

    private final static int MENU_REMOVE_ACCOUNT = Menu.FIRST;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_REMOVE_ACCOUNT, Menu.NONE,
                getString(R.string.remove_account));
        // Keeps the remove item in the overflow menu, never as an action-bar icon.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_REMOVE_ACCOUNT:
                removeAccount();
                break;
            default:
                // Only the remove item is handled here; every other item's result comes from the
                // superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void removeAccount() {

        // Confirming sends the logout request, while the cancel button has no listener and only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_account_title))
                .setMessage(getString(R.string.remove_account_text))
                .setPositiveButton(R.string.remove_account, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog stays up until onResponseReceive dismisses it, and
                        // waiting is started before logoutUser is called.
                        showProgressDialog();

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "request remove account");
                        startWaitingForResponse();
                        getAccountWSClient().logoutUser();
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        showCustomDialog(builder);
    }

    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "got response " + action);

        // The progress dialog is dismissed for any received action, before the action is checked.
        dismissProgressDialog();
        if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);
            int code = response.getStatusCode();
            switch (code) {
                // Status 0 means logout succeeded and the screen closes; any other code goes to
                // showErrorDialog and the activity stays open.
                case 0:
                    finish();
                    break;
                default:
                    showErrorDialog(code);
                    break;
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(LOG_TAG, "service is not available at the moment");
        showErrorDialog(R.string.service_unavailable_title, getString(R.string.service_unavailable_text), false);
    }
}
