/*
 * Settings screen that shows one of three panels (set up, signed-in account, pending email
 * verification) from the current account and runs sync, verify and logout requests.
 * updateAccountData is the central refresh: it copies account fields into cached state through
 * pullAccountData, redraws when they changed, and starts or stops a 10-second sync poll that runs
 * only while the account is unverified and the screen is in the foreground. Account-change
 * callbacks, onResume and sync replies all funnel into it. Each request type has its own field
 * that blocks duplicates until its broadcast reply arrives and clears it. MessageHandler holds the
 * activity weakly and drives the repeating sync.
 */
package com.motorola.ccc.sso.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.client.SyncUserInfo;
import com.motorola.ccc.sso.client.VerifyUser;
import com.motorola.ccc.sso.ui.motorola.ChangePasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;
import com.motorola.ccc.util.StringUtils;

import java.lang.ref.WeakReference;

public class MainSettingsActivity extends MotoAccountActivity implements View.OnClickListener {

    private static final String SETTINGS_TAG = "MotAcct.MainSettings";

    /**
     * Item ids for the custom menu, matched in onCustomOptionsItemSelected; any other id goes to
     * the superclass.
     */
    private static final int CUSTOM_MENU_ID_CHANGE_PASSWORD = 1;
    private static final int CUSTOM_MENU_ID_SIGN_OUT = 2;

    private static boolean DEBUG() {
        return Log.isLoggable(SETTINGS_TAG, Log.DEBUG);
    }

    private static boolean VERBOSE() {
        return Log.isLoggable(SETTINGS_TAG, Log.VERBOSE);
    }

    @Override
    protected String logTag() {
        return SETTINGS_TAG;
    }

    /**
     * Cached copy of the account, refreshed only by pullAccountData; accountExists and the panels
     * read these fields, not the live account.
     */
    private String mLogin;
    private MotoAccount.Provider mProvider;
    private boolean mVerified = false;

    private View mSetupPanel;
    private View mAccountPanel;
    private View mVerificationPanel;

    /**
     * One field per request type, so sync, verify and logout can be pending at the same time while
     * each one blocks a repeat of itself.
     */
    private SyncUserInfo.Request mSyncRequest;
    private VerifyUser.Request mVerifyRequest;
    private LogoutUser.Request mLogoutRequest;

    /**
     * False until the first pullAccountData, which then forces a redraw even when the account data
     * matches the initial empty values.
     */
    private boolean mInitialized = false;
    /**
     * Set when a logout is sent from the sign-out button; after a successful logout it makes the
     * screen start account creation instead of just refreshing.
     */
    private boolean mAutoLogin = false;

    private final MessageHandler mHandler = new MessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (DEBUG()) Log.d(SETTINGS_TAG, "started");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.ccc.sso.client.sync.response");
        intentFilter.addAction("com.motorola.ccc.sso.client.verify.response");
        intentFilter.addAction("com.motorola.ccc.sso.client.logout.response");
        enableResponseReceiver(intentFilter);

        enableAccountChangeListener();
        
        initContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAccountData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sync poll stops while paused; onResume calls updateAccountData, which restarts it if
        // the account is still unverified.
        if (mHandler.isAccountSyncScheduled()) {
            mHandler.cancelAccountSync();
        }
        // Clearing this means a logout reply that arrives after a pause only refreshes the screen
        // rather than opening account creation.
        mAutoLogin = false;
    }

    private void initContentView() {
        setContentView(R.layout.motoid_main_settings);
        setCustomBackButtonEnabled(true);

        mSetupPanel = findViewById(R.id.setup_panel);
        mAccountPanel = findViewById(R.id.account_panel);
        mVerificationPanel = findViewById(R.id.verification_panel);

        // All panels start hidden; the first updateAccountData in onResume shows the right one.
        mSetupPanel.setVisibility(View.GONE);
        mAccountPanel.setVisibility(View.GONE);
        mVerificationPanel.setVisibility(View.GONE);
    }

    private void updateContentView() {
        boolean accountExists = accountExists();

        // The three panels are mutually exclusive: no account shows setup, a verified account
        // shows the account panel, and an unverified one shows the verification panel.
        mSetupPanel.setVisibility(accountExists ? View.GONE : View.VISIBLE);
        mAccountPanel.setVisibility(accountExists && mVerified ? View.VISIBLE : View.GONE);
        mVerificationPanel.setVisibility(accountExists && !mVerified ? View.VISIBLE : View.GONE);

        if (accountExists) {
            if (mVerified) {
                TextView login = (TextView) findViewById(R.id.login);
                login.setText(mLogin);
                ImageView providerLogo = (ImageView) findViewById(R.id.provider_logo);
                // The logo is shown for one provider value and hidden for all others, so switching
                // accounts doesn't leave the old logo on screen.
                if (mProvider == MotoAccount.Provider.Google) {
                    providerLogo.setImageResource(R.drawable.motoid_ic_google);
                    providerLogo.setVisibility(View.VISIBLE);
                } else {
                    providerLogo.setVisibility(View.GONE);
                }
            } else {
                TextView prompt = (TextView) findViewById(R.id.resend_email_prompt);
                prompt.setText(Html.fromHtml(getString(
                        R.string.motoid_settings_resend_verification_email_prompt, mLogin,
                        getString(R.string.motoid_resend_verification_email))));
            }
        }

        // Menu items depend on account state, so the menu is rebuilt after every redraw.
        invalidateCustomOptionsMenu();
    }

    @Override
    protected void onCreateCustomOptionsMenu(Menu menu) {
        // An account that is missing or unverified gets no items; change password is added for one
        // provider value only, and sign out for every verified account.
        if (accountExists() && mVerified) {
            if (mProvider == MotoAccount.Provider.Motorola) {
                menu.add(0, CUSTOM_MENU_ID_CHANGE_PASSWORD, 0,
                        getString(R.string.motoid_change_password_menu));
            }
            menu.add(0, CUSTOM_MENU_ID_SIGN_OUT, 0, getString(R.string.motoid_sign_out_menu));
        }
    }

    @Override
    protected boolean onCustomOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case CUSTOM_MENU_ID_CHANGE_PASSWORD:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case CUSTOM_MENU_ID_SIGN_OUT:
                // From the menu, a sign-out only signs out; the sign-out button in onClick passes
                // true so that account creation follows.
                showLogoutConfirmation(false); // not automatic login out
                break;
            default:
                handled = super.onCustomOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.create_account_button) {
            startAccountCreation();
        } else if (viewId == R.id.resend_email_button) {
            verifyUser();
        } else if (viewId == R.id.sign_out_button) {
            showLogoutConfirmation(true);
        }
    }

    private void startAccountCreation() {
        Intent intent = getMotoAccountManager().newCreateAccountIntent(null, null, false);
        // Extra key read by the creation screen, set because this screen may start creation right
        // after a logout.
        intent.putExtra("skipAccountCheck", true);
        startActivity(intent);
    }

    private void showLogoutConfirmation(final boolean autoLogin) {
        showCustomDialog(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.motoid_sign_out_dialog_title))
                .setMessage(getString(R.string.motoid_sign_out_dialog_text))
                .setPositiveButton(R.string.motoid_sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logoutUser(autoLogin);
                    }
                })
                .setNegativeButton(R.string.cancel, null));
    }

    private void updateAccountData() {
        // Account callbacks and sync replies can arrive after destroy; returning here avoids
        // touching views that are gone.
        if (isDestroyed()) {
            return;
        }

        boolean changed = pullAccountData();

        if (changed) {
            updateContentView();
        }

        // Only a foreground screen polls. When sync is needed and no timer is set, syncAccount
        // sends a request and schedules the next one; when it is no longer needed, for example
        // once verified, the timer is cancelled.
        if (isInForeground()) {
            if (needSyncAccount()) {
                if (!mHandler.isAccountSyncScheduled()) {
                    syncAccount();
                }
            } else {
                if (mHandler.isAccountSyncScheduled()) {
                    mHandler.cancelAccountSync();
                }
            }
        }
    }

    private boolean pullAccountData() {
        String login = null;
        MotoAccount.Provider provider = null;
        boolean verified = false;

        MotoAccount account = getAccount();
        try {
            // A missing account is handled through the same catch as AccountNotFoundException from
            // the getters, so both leave login and provider null and verified false.
            if (account == null)
                throw new AccountNotFoundException();
            login = account.getLogin();
            provider = account.getProvider();
            verified = account.isVerified();
        } catch (AccountNotFoundException e) {
            // no account: keep empty data
        }

        // Example: the cached login is "a@x" and unverified, and the account becomes verified, so
        // changed is true and the verification panel changes to the account panel.
        boolean changed = !TextUtils.equals(mLogin, login) || (mProvider != provider)
                || (mVerified != verified);
        if (!mInitialized) {
            // Sets both changed and mInitialized to true on the first call only, so with no
            // account (all values equal the initial nulls) the setup panel is still drawn.
            changed = mInitialized = true;
        }
        if (changed) {
            mLogin = login;
            mProvider = provider;
            mVerified = verified;
            if (DEBUG()) {
                String accountData = !accountExists() ? "account doesn't exist" : String.format(
                        "login: %s, provider: %s, verified: %b", StringUtils.obfuscate(mLogin),
                        mProvider, mVerified);
                Log.d(SETTINGS_TAG, accountData);
            }
        }

        return changed;
    }

    @Override
    protected boolean accountExists() {
        return !TextUtils.isEmpty(mLogin) && mProvider != null;
    }

    /**
     * Polling is needed only for an existing, unverified account, waiting for the user to confirm
     * the email.
     */
    private boolean needSyncAccount() {
        return accountExists() && !mVerified;
    }

    private void syncAccount() {
        // If a sync reply is still outstanding, no second request is sent; the code only makes
        // sure another check is scheduled, so the poll keeps going.
        if (hasPendingRequest(mSyncRequest)) {
            if (DEBUG())
                Log.d(SETTINGS_TAG, "account sync is in progress");
            if (!mHandler.isAccountSyncScheduled()) {
                mHandler.scheduleAccountSync();
            }
            return;
        }
        if (DEBUG())
            Log.d(SETTINGS_TAG, "request to sync account");
        mSyncRequest = getUserAuthClient().syncUserInfo();
        if (mSyncRequest != null) {
            addPendingRequest(mSyncRequest);
        } else {
            Log.e(SETTINGS_TAG, "account sync failed");
        }
        // A new check is scheduled even when sending failed, so a failed request is retried 10
        // seconds later while the screen stays in the foreground.
        mHandler.scheduleAccountSync();
    }

    private void verifyUser() {
        if (hasPendingRequest(mVerifyRequest)) {
            Log.w(SETTINGS_TAG, "still waiting for a previous verification request to be processed");
            return;
        }
        if (DEBUG())
            Log.d(SETTINGS_TAG, "request to verify user");
        mVerifyRequest = getUserAuthClient().verifyUser();
        if (mVerifyRequest != null) {
            // The progress dialog is shown only when a request was actually sent; the verify reply
            // dismisses it.
            showProgressDialog();
            addPendingRequest(mVerifyRequest);
        } else {
            onRequestSendingError();
        }
    }

    private void logoutUser(boolean autoLogin) {
        if (hasPendingRequest(mLogoutRequest)) {
            Log.w(SETTINGS_TAG, "still waiting for a previous logout request to be processed");
            return;
        }
        if (DEBUG())
            Log.d(SETTINGS_TAG, "request to logout user");
        mLogoutRequest = getUserAuthClient().logoutUser();
        if (mLogoutRequest != null) {
            showProgressDialog();
            addPendingRequest(mLogoutRequest);
            // Stored only once the logout request exists, so a failed send never leaves auto login
            // armed.
            mAutoLogin = autoLogin;
        } else {
            onRequestSendingError();
        }
    }

    private void onRequestSendingError() {
        showErrorDialog(ErrorTranslator.ErrorCodes.InternalError);
    }

    @Override
    protected void onResponseReceived(Intent intent) {
        String action = intent.getAction();
        if (DEBUG())
            Log.d(SETTINGS_TAG, "got response " + action);

        if ("com.motorola.ccc.sso.client.sync.response".equals(action)) {
            SyncUserInfo.Response response = SyncUserInfo.Response.fromIntent(intent);
            // A sync error is ignored because the poll will retry; only a successful reply
            // reporting a change triggers a refresh.
            ErrorTranslator.ErrorCodes error = getResponseError(response);
            switch (error) {
                case None:
                    if (response.isChanged()) {
                        updateAccountData();
                    }
                    break;
                default:
                    break;
            }
            // Cleared for any sync reply, so the next poll can send a new request.
            mSyncRequest = null;
        } else if ("com.motorola.ccc.sso.client.verify.response".equals(action)) {
            dismissProgressDialog();
            VerifyUser.Response response = VerifyUser.Response.fromIntent(intent);
            ErrorTranslator.ErrorCodes error = getResponseError(response);
            switch (error) {
                case None:
                    showCustomDialog(new AlertDialog.Builder(this)
                            .setMessage(
                                    Html.fromHtml(getString(
                                            R.string.motoid_verification_email_sent_dialog_text,
                                            response.getLogin()))).setPositiveButton(
                                    R.string.ok, null));
                    break;
                // An invalid token opens password confirmation when the account needs it;
                // otherwise control falls through to the plain error dialog.
                case InvalidTokenError:
                    if (needPasswordConfirmation(getAccount())) {
                        startActivity(new Intent(this, ConfirmPasswordActivity.class));
                        break;
                    }
                    // falls through to the error dialog
                default:
                    showErrorDialog(error);
                    break;
            }
            mVerifyRequest = null;
        } else if ("com.motorola.ccc.sso.client.logout.response".equals(action)) {
            dismissProgressDialog();
            LogoutUser.Response response = LogoutUser.Response.fromIntent(intent);
            ErrorTranslator.ErrorCodes error = getResponseError(response);
            switch (error) {
                case None:
                    // A successful sign-out started from the button goes straight to account
                    // creation; from the menu it refreshes to the setup panel.
                    if (mAutoLogin) { // auto login is requested
                        startAccountCreation();
                    } else {
                        updateAccountData();
                    }
                    break;
                default:
                    showErrorDialog(error);
                    break;
            }
            mLogoutRequest = null;
            // Reset after every logout reply, success or failure, so a later menu sign-out never
            // inherits the flag.
            mAutoLogin = false;
        }
    }

    @Override
    public void onAccountCreated(String login) {
        if (VERBOSE())
            Log.v(SETTINGS_TAG, "account created: " + StringUtils.obfuscate(login));
        updateAccountData();
    }

    @Override
    public void onAccountRemoved(String login) {
        if (VERBOSE())
            Log.v(SETTINGS_TAG, "account removed: " + StringUtils.obfuscate(login));
        updateAccountData();
    }

    @Override
    public void onAccountAuthChanged(String login, boolean authenticated) {
        if (VERBOSE())
            Log.v(SETTINGS_TAG, "account auth changed: " + authenticated);
        updateAccountData();
    }

    /**
     * Drives the repeating sync timer on the activity's looper. The weak reference means a pending
     * delayed message doesn't keep a finished activity reachable.
     */
    private static class MessageHandler extends Handler {

        private static final int MESSAGE_ACCOUNT_SYNC = 1;

        private final WeakReference<MainSettingsActivity> mActivity;

        public MessageHandler(MainSettingsActivity activity) {
            mActivity = new WeakReference<MainSettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainSettingsActivity activity = mActivity.get();
            // Messages for an activity that is gone or in the background are dropped, so no sync
            // is sent and no new check is scheduled until updateAccountData runs again.
            if (activity == null || !activity.isInForeground()) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_ACCOUNT_SYNC:
                    if (DEBUG())
                        Log.d(SETTINGS_TAG, "scheduled account sync");
                    activity.syncAccount();
                    break;
            }
        }

        public void scheduleAccountSync() {
            if (DEBUG())
                Log.d(SETTINGS_TAG, "schedule next account sync in 10 seconds");
            // Removing any earlier message first keeps at most one sync pending, so repeated calls
            // only push the next sync back to 10 seconds from now.
            cancelAccountSync();
            sendMessageDelayed(obtainMessage(MESSAGE_ACCOUNT_SYNC), 10000 /* millis */);
        }

        public void cancelAccountSync() {
            if (DEBUG() && isAccountSyncScheduled()) {
                Log.d(SETTINGS_TAG, "cancel scheduled account sync");
            }
            removeMessages(MESSAGE_ACCOUNT_SYNC);
        }

        public boolean isAccountSyncScheduled() {
            return hasMessages(MESSAGE_ACCOUNT_SYNC);
        }
    }
}
