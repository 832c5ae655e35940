/*
 * Shows the linked account's email on a picker button that opens SelectAccountActivity, plus an
 * unlink link whose confirmation sends a logout request and closes the screen when the response
 * status is zero. The stored email is re-read on every resume, and the view is rebuilt only when
 * it has changed. A receiver for account added and removed broadcasts sets mShouldFinish and
 * closes the screen at once if it is in the foreground. Otherwise the flag is acted on at the next
 * resume that sees a changed email. onCreate registers both filters and onDestroy releases the
 * update receiver.
 */
package com.motorola.ccc.sso.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.cce.R;

public class ChangeAccountActivity extends MotorolaAccountActivity implements View.OnClickListener {
	
	@Override
	protected String logTag() {
		return "MotAcct.ChangeAccount"; //$NON-NLS-1$
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "started"); //$NON-NLS-1$

		// Logout responses are registered through the base class's response receiver, which is how
		// they reach onResponseReceive below.
		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp"); //$NON-NLS-1$
		enableResponseReceiver(intent_filter);
		mUpdateReceiver = new UpdateReceiver();
		// Registered for the whole lifetime rather than only while resumed, so an account change
		// made in another screen is seen while this one is paused.
		IntentFilter update_filter = new IntentFilter();
		update_filter.addAction("com.motorola.ccc.sso.action.ACCOUNT_ADDED"); //$NON-NLS-1$
		update_filter.addAction("com.motorola.ccc.sso.action.ACCOUNT_REMOVED"); //$NON-NLS-1$
		BSUtils.registerReceiver(this, mUpdateReceiver, update_filter);
		// Built here with the initial empty email; the first onResume reads the real email and
		// rebuilds the view.
		initContentView();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsInForeground = true;
		updateContentView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsInForeground = false;
	}	
	
	/**
	 * Returns true when the freshly read email differs from mEmail, and stores it. For example,
	 * with mEmail "" and an account email present, the first call returns true, and a later call
	 * with the same email returns false. TextUtils.equals treats "" and null as different, so a
	 * null result also counts as a change.
	 */
	private boolean pullAccountData() {
		boolean updated = false;
		
		String email = MotorolaAccountUtility.Utils.getAccountEmail(this);
		updated = !TextUtils.equals(mEmail, email);
		if(updated) {
			mEmail = email;
			
			if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail)); //$NON-NLS-1$
		}
		
		return updated;
	}
	
	private boolean isAccountLinked() {
		return !TextUtils.isEmpty(mEmail);
	}
	
	/**
	 * Acts only on a changed email, so an mShouldFinish set while paused leads to finish only when
	 * the email read here has also changed.
	 */
	private void updateContentView() {
		if(pullAccountData()) {
			if(mShouldFinish) {
				finish();
			}
			else {
				initContentView();
			}
		}
	}
	
	/**
	 * Rebuilds the whole layout each time, which discards the earlier views and span.
	 */
	private void initContentView() {
		setContentView(R.layout.change_account);
		
		final Button btn = (Button)findViewById(R.id.google_account_picker);
		btn.setText(mEmail);

		final TextView unlink_link = (TextView)findViewById(R.id.unlink_account_option);
		final String unlink_str = getString(R.string.unlink);
		// The {1} placeholder is replaced with the unlink word, and that word's position becomes
		// the clickable span. For example, "Tap {1} here" with "Unlink" gives "Tap Unlink here",
		// with the span running from 4 to 10.
		final String unlink_text = getString(R.string.change_account_unlink_text).replace("{1}", unlink_str); //$NON-NLS-1$
		SpannableString link_spanned = new SpannableString(unlink_text);
		if(!TextUtils.isEmpty(unlink_str)) {
			int start_pos = unlink_text.indexOf(unlink_str);
			int end_pos = start_pos + unlink_str.length();		
			link_spanned.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					unlinkAccount();
				}
			}, start_pos, end_pos, 0);
		}
		
		unlink_link.setText(link_spanned);
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		unlink_link.setMovementMethod(LinkMovementMethod.getInstance());
		// Hidden when mEmail is empty or null, since there is then nothing to unlink.
		unlink_link.setVisibility(isAccountLinked() ? View.VISIBLE : View.GONE);
	}
	
	public boolean onNavigateUp() {
		finish();
		return true;
	}	

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Only the account picker button is handled; any other view is ignored.
		if(id==R.id.google_account_picker) {
			final Intent intent = new Intent(this, SelectAccountActivity.class);
			startActivity(intent);
		}
	}
	
	private void unlinkAccount() {
		showCustomDialog(new AlertDialog.Builder(this)
			.setTitle(getString(R.string.unlink_account_title))
			.setMessage(getString(R.string.unlink_account_text))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showProgressDialog();
					if(Log.isLoggable(logTag(), Log.DEBUG)) Log.d(logTag(), "request logout user"); //$NON-NLS-1$
					// The wait is started before the logout request is sent, so the response or a
					// timeout reaches the overrides below.
					startWaitingForResponse();
					getAccountWSClient().logoutUser();
				}
			})
			.setNegativeButton(R.string.cancel, null));
	}

	@Override
	protected void onResponseReceive(Intent response) {
		String action = response.getAction();
		if(Log.isLoggable(logTag(), Log.DEBUG)) {
			Log.d(logTag(), "got response " + action); //$NON-NLS-1$
		}
		dismissProgressDialog();
		
		// Other actions are ignored apart from the progress dialog dismissal above; a zero status
		// closes the screen and any other status is shown as an error.
		if("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) { //$NON-NLS-1$
			UserLogoutWS.Response resp = new UserLogoutWS.Response(response);
			int status_code = resp.getStatusCode();
			if(status_code==0) {
				finish();
			}
			else {
				showErrorDialog(status_code);
			}
		}
	}
	
	@Override
	protected void onResponseTimeout() {
		Log.e(logTag(), "service is not available at the moment"); //$NON-NLS-1$
		showErrorDialog(R.string.service_unavailable_title, getString(R.string.service_unavailable_text), false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Guarded and then cleared, so the receiver is unregistered at most once.
		if(mUpdateReceiver!=null) {
			BSUtils.unregisterReceiver(ChangeAccountActivity.this, mUpdateReceiver);
			mUpdateReceiver = null;
		}
	}

	private UpdateReceiver mUpdateReceiver = null;
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Log.isLoggable(logTag(), Log.DEBUG)) {
				Log.d(logTag(), "got " + action); //$NON-NLS-1$
			}
			
			if(	"com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action) //$NON-NLS-1$
				|| "com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) //$NON-NLS-1$
			{
				// Recorded even while paused, so updateContentView can finish the activity later.
				mShouldFinish = true;
				if(mIsInForeground) {
					finish();
				}
			}
		}
	}

	/**
	 * Set in onResume and cleared in onPause; decides whether an account broadcast finishes the
	 * activity immediately.
	 */
	private boolean mIsInForeground = false;
	private boolean mShouldFinish = false;
	private String mEmail = ""; //$NON-NLS-1$
}
