/*
 * Entry point for adding the account. It stores the authenticator response from the launching
 * intent and refuses if an account already exists or Google is not supported. It then starts
 * AccountIntroActivity when an authenticator response was given, or SelectAccountActivity with the
 * launch extras otherwise. The child's result code becomes this activity's result. finish reports
 * cancellation to any authenticator response still held, so each path that ends the activity
 * answers that caller.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.ccc.cce.R;

public class CreateAccountActivity extends MotorolaAccountActivity {
	
	@Override
	protected String logTag() {
		return "MotAcct.CreateAccount"; //$NON-NLS-1$
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "started"); //$NON-NLS-1$
		
		makeSureServicesStarted();
		init();
	}
    
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The previous request's response is cancelled before setIntent and init replace it with
        // the new intent's response.
        sendAuthResponse();
		setIntent(intent);
        if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "re-started"); //$NON-NLS-1$
        init();
    }
	
	private void init() {
		final Intent intent = getIntent();
		if(intent!=null) {
			mAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "authentificator response provided: " + (mAuthenticatorResponse!=null)); //$NON-NLS-1$
			setSuppressedUiMode(intent.getBooleanExtra("suppressUI", false)); //$NON-NLS-1$
		}

		if(initialCheckUp()) {
			startAccountCreation();
		}
	}

	/**
	 * Returns true only when no account exists and Google is supported; on false it has already
	 * shown an error or finished. An existing account without an authenticator response finishes
	 * silently.
	 */
	private boolean initialCheckUp() {
		boolean result = false;
		
		// Repeated here because init also runs from onNewIntent, which does not go through
		// onCreate.
		makeSureServicesStarted();
		if(accountExists()) {
			Log.w(logTag(), "account already exists, only one allowed at a time, stopping..."); //$NON-NLS-1$
    		if(mAuthenticatorResponse!=null) {
    			showErrorDialog(R.string.account_already_exists_title, getString(R.string.account_already_exists_text), true); 
    		}
    		else {
    	        finish();
    		}
		}
		else if(!supportsGoogle()) {
			Log.w(logTag(), "service temporarily unavailable, stopping..."); //$NON-NLS-1$
			showErrorDialog(R.string.service_unavailable_title, getString(R.string.service_unavailable_text), true);
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	private void startAccountCreation() {
		Intent intent;
		if(mAuthenticatorResponse!=null) {
			intent = new Intent(CreateAccountActivity.this, AccountIntroActivity.class);
		}
		else {
			intent = new Intent(CreateAccountActivity.this, SelectAccountActivity.class);
			final Intent start_intent = getIntent();
			if(start_intent!=null) {
				// Forwards the launch extras, such as suppressUI, to the picker.
				intent.putExtras(start_intent);
			}
		}
		startActivityForResult(intent, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "got result=" + resultCode + ", request=" + requestCode); //$NON-NLS-1$ //$NON-NLS-2$
		switch(requestCode) {
		case 0:
			// Request 0 passes the child's result code through; any other request code finishes
			// without setting a result.
			setResult(resultCode);
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	
	private void sendAuthResponse() {
        if(mAuthenticatorResponse!=null) {
            // Cleared after reporting, so the error is sent at most once even when finish follows
            // onNewIntent.
            mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled"); //$NON-NLS-1$
            mAuthenticatorResponse = null;
        }
	}
	
    @Override
    public void finish() {
    	sendAuthResponse();
        super.finish();
    }
	
	private AccountAuthenticatorResponse mAuthenticatorResponse = null;
}
