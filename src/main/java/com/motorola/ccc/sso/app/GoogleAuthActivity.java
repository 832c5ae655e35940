/*
 * Obtains a Google OAuth2 token with the email and profile scopes for the account named by the
 * "email" extra, and returns it with the email as RESULT_OK extras. It first invalidates any token
 * passed in the "token" extra, then asks AccountManager without an activity. When the answer
 * carries an intent requiring user interaction, that intent is started with request code 2, and
 * its result goes through the same onGoogleAuthResult handling. The singleton GoogleAuthCallback
 * holds the activity between request and answer, drops the reference after each answer, and
 * ignores answers that arrive after the activity was destroyed.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.cce.R;

public class GoogleAuthActivity extends MotorolaAccountActivity {

	@Override
	protected String logTag() {
		return "MotAcct.GoogleAuth"; //$NON-NLS-1$
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "started"); //$NON-NLS-1$
		
		Intent intent = getIntent();
		if(intent!=null) {
			mEmail = intent.getStringExtra("email"); //$NON-NLS-1$
			mToken = intent.getStringExtra("token"); //$NON-NLS-1$
			setSuppressedUiMode(intent.getBooleanExtra("suppressUI", false)); //$NON-NLS-1$
		}
		
		requestGoogleAuthToken();
	}
	
	private void requestGoogleAuthToken() {
		if(!MotorolaAccountUtility.Utils.isNetworkConnected(this)) {
			// Without a network the radio-down error is shown and no request is started.
			showErrorDialog(ErrorTranslator.ErrorCodes.RadioDownError.toValue(), true);
		}
		else {
			AccountManager account_manager = getAccountManager();
			Account account = MotorolaAccountUtility.Utils.getGoogleAccount(account_manager, mEmail);
			if(account==null) {
				Log.e(logTag(), "google account not found"); //$NON-NLS-1$
				showTerminalErrorDialog();
			}
			else {
				if(!TextUtils.isEmpty(mToken)) {
					// Invalidating first keeps AccountManager from handing back the same cached
					// token the caller already found unusable.
					account_manager.invalidateAuthToken("com.google", mToken); //$NON-NLS-1$
					mToken = null;
				}
				if(Log.isLoggable(logTag(), Log.DEBUG)) {
					Log.d(logTag(), "request google auth token for user with email: " + //$NON-NLS-1$
						MotorolaAccountUtility.Utils.obfuscate(mEmail)
						);
				}
				
				GoogleAuthCallback callback = GoogleAuthCallback.getInstance();
				// The shared callback now targets this activity, replacing any earlier one.
				callback.setActivity(this);
				// With a null activity, AccountManager does not launch the consent screen itself;
				// it returns it as KEY_INTENT in the result bundle, which onGoogleAuthResult
				// launches. A null handler means the callback runs on the main thread.
				account_manager.getAuthToken(
					account,
					"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", //$NON-NLS-1$
					null, //no options
					null, //don't trigger auth interaction
					callback,
					null
					);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "got result=" + resultCode + ", request=" + requestCode + ", data=" + extra); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		switch(requestCode) {
		case 2: {
			Bundle result = null;
			if(extra!=null) {
				result = extra.getExtras();
			}
			// A null data intent gives a null bundle, which is handled as a cancel.
			onGoogleAuthResult(result);
			break;
		}
		default:
			finish();
			break;
		}
	}
	
	private void onGoogleAuthResult(Bundle result) {
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "got result for auth type: oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile"); //$NON-NLS-1$
		// There are three outcomes: no bundle, or a missing email or token, cancels; a KEY_INTENT
		// starts user interaction; an email plus a token finishes with RESULT_OK.
		if(result==null) {
			Log.e(logTag(), "empty result received"); //$NON-NLS-1$
			onCancel();
		}
		else {
			Intent intent = (Intent)result.getParcelable(AccountManager.KEY_INTENT);
			if(intent != null) {
				Log.i(logTag(), "user interaction required"); //$NON-NLS-1$
				// Clears any flags on the returned intent so it is launched as an ordinary
				// activity whose result comes back to onActivityResult.
				intent.setFlags(0);
				startActivityForResult(intent, 2);
			}
			else {
				final String email = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				final String token = result.getString(AccountManager.KEY_AUTHTOKEN);				
				if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)) {
					Intent data = new Intent();
					data.putExtra("email", email); //$NON-NLS-1$
					data.putExtra("token", token); //$NON-NLS-1$
					setResult(RESULT_OK, data);
					finish();
				}
				else {
					Log.e(logTag(), "error code: " + result.getString(AccountManager.KEY_ERROR_CODE)); //$NON-NLS-1$
					Log.e(logTag(), "error message: "  + result.getString(AccountManager.KEY_ERROR_MESSAGE)); //$NON-NLS-1$
					onCancel();
				}
			}
		}
	}
	
	private void showTerminalErrorDialog() {
		showErrorDialog(R.string.error_title, getString(R.string.error_try_again), true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by the callback on platform versions before API 17, where Activity.isDestroyed is
		// not available.
		mIsDestroyed = true;
	}
	
    static class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
    	
    	/**
    	 * Created lazily without locking; it is reached from requestGoogleAuthToken, which runs in
    	 * onCreate on the main thread.
    	 */
    	static GoogleAuthCallback getInstance() {
    		if(sInstance==null) {
    			sInstance = new GoogleAuthCallback();
    		}
    		return sInstance;
    	}
    	
    	public void setActivity(GoogleAuthActivity activity) {
    		mActivity = activity;
    	}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
        	// With no live activity nothing is waiting for the answer, so the answer is only
        	// logged.
        	if(mActivity!=null && !isDestroyed(mActivity)) {
	            try {
	                mActivity.onGoogleAuthResult(future.getResult());
	            } 
	            catch (OperationCanceledException e) {
	    			Log.w("MotAcct.GoogleAuth", "got " + e); //$NON-NLS-1$
	    			mActivity.onCancel();
	            }
	            catch (Exception e) {
	    			Log.e("MotAcct.GoogleAuth", "got " + e); //$NON-NLS-1$
				    mActivity.showTerminalErrorDialog();
	            }
        	}
        	else {
        		Log.w("MotAcct.GoogleAuth", "callback called when activity has been already finished"); //$NON-NLS-1$
        	}
    		
	            // Cleared after every answer, so the callback does not keep the activity
	            // referenced once it has answered.
	            mActivity = null;
		}
    	
    	private GoogleAuthCallback() {
    	}
    	
    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    	private boolean isDestroyed(GoogleAuthActivity activity) {
    		// A null activity counts as destroyed.
    		return activity==null ? true : (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ? activity.isDestroyed() : activity.mIsDestroyed);
    	}

    	private static GoogleAuthCallback sInstance = null;
		private GoogleAuthActivity mActivity;
    }
	
	private String mEmail = null;
	private String mToken = null; //token to invalidate before requesting a new one
	private boolean mIsDestroyed = false;
}
