/*
 * Shows the account settings screen and switches between a linked and an unlinked layout,
 * depending on whether an account email is stored. The email is cached in mEmail. It is read again
 * on each resume and on each account-added or account-removed broadcast. Only a change in the
 * email rebuilds the layout, which also re-prepares the options menu so the change-account item
 * stays in step with the link state.
 */
package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.R;

public class MainSettingsActivity extends MotorolaAccountActivity implements View.OnClickListener {
	private static final String TAG = "MotAcct.MainSettings";

	// options menu item ids
	private static final int MENU_CHANGE_ACCOUNT = 1;

	/**
	 * Set between onResume and onPause. Broadcasts that arrive outside that window are ignored,
	 * and the read in onResume catches up on them.
	 */
	private boolean mIsInForeground = false;

	private UpdateReceiver mUpdateReceiver = null;
	/**
	 * Starts empty, so the layout built in onCreate shows the unlinked state until a read finds a
	 * different email.
	 */
	private String mEmail = "";

	@Override
	protected String logTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "started");
		}

		// initial setup after activity is created
		makeSureServicesStarted();

		// register notifications
		mUpdateReceiver = new UpdateReceiver();
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("com.motorola.ccc.sso.action.ACCOUNT_ADDED");
		updateFilter.addAction("com.motorola.ccc.sso.action.ACCOUNT_REMOVED");
		BSUtils.registerReceiver(this, mUpdateReceiver, updateFilter);

		initContentView();

		// we support the up button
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
	 * Returns if there has been a change since the last time it was called.
	 */
	private boolean pullAccountData() {
		String email = MotorolaAccountUtility.Utils.getAccountEmail(this);
		// TextUtils.equals treats null and empty as different, so a null email replaces the empty
		// start value and causes one redraw, after which isAccountLinked still reports unlinked.
		boolean updated = !TextUtils.equals(mEmail, email);
		if (updated) {
			mEmail = email;
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail));
			}
		}
		return updated;
	}

	private boolean isAccountLinked() {
		// Both null and empty count as unlinked.
		return !TextUtils.isEmpty(mEmail);
	}

	private void updateContentView() {
		// redraw everything if there has been a change
		if (pullAccountData()) {
			initContentView();
		}
	}

	private void initContentView() {
		setContentView(R.layout.main_settings);

		TextView googleAccountText = (TextView) findViewById(R.id.google_account);
		googleAccountText.setText(mEmail);

		View accountLinkedLayout = findViewById(R.id.account_linked_layout);
		View accountUnlinkedLayout = findViewById(R.id.account_unlinked_layout);
		if (isAccountLinked()) {
			accountLinkedLayout.setVisibility(View.VISIBLE);
			accountUnlinkedLayout.setVisibility(View.GONE);
		} else {
			accountLinkedLayout.setVisibility(View.GONE);
			accountUnlinkedLayout.setVisibility(View.VISIBLE);
		}

		// Makes onPrepareOptionsMenu run again so the change-account item's enabled state follows
		// the new link state.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onNavigateUp() {
		// Closes this screen rather than starting a parent activity.
		finish();
		// we finished - so it returns true
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the account picker view reacts; clicks on any other view are ignored.
		if (id == R.id.google_account_picker) {
			startActivity(new Intent(this, SelectAccountActivity.class));
		}
	}

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "got " + action);
			}

			// Only the two registered actions set isLive, so any other action reaching this
			// receiver changes nothing.
			boolean isLive = false;
			if ("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action)) {
				isLive = true;
			} else if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
				isLive = true;
			}

			if (isLive && mIsInForeground) {
				updateContentView();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// add option to change account
		item = menu.add(0, MENU_CHANGE_ACCOUNT, 0, getString(R.string.change_account));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// changing the account only makes sense with a linked account
		MenuItem item = menu.findItem(MENU_CHANGE_ACCOUNT);
		if (item != null) {
			item.setEnabled(isAccountLinked());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		case MENU_CHANGE_ACCOUNT:
			changeAccount();
			break;

		default:
			// Items other than change-account are left to the base class, and its return value is
			// passed on.
			done = super.onOptionsItemSelected(item);
			break;
		}
		return done;
	}

	private void changeAccount() {
		// let the user change the linked account
		startActivity(new Intent(this, ChangeAccountActivity.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister update notifications
		if (mUpdateReceiver != null) {
			BSUtils.unregisterReceiver(this, mUpdateReceiver);
			mUpdateReceiver = null;
		}
	}

}
