/*
 * Base activity for account screens: on creation it cancels itself when the account manager
 * reports that the account may not be modified, then gives subclasses a theme hook. It lazily
 * creates and caches the account manager, the current account, the auth client and the input
 * method manager. It keeps at most one managed dialog, routes custom action bar callbacks to
 * overridable hooks, and can suppress all UI. Client requests are tracked through an inner
 * broadcast receiver: responses must be enabled before requests are added, matching replies reach
 * onResponseReceived, and requests left unanswered for 60 seconds get a timeout response.
 * onDestroy tears all of this down.
 */
package com.motorola.ccc.sso.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.ui.widget.CustomActionBar;
import com.motorola.ccc.sso.ui.widget.StyleUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The base activity for all accounts related
 * operations/activities.
 */
public abstract class MotoAccountActivity extends Activity implements
		MotoAccountManager.AccountChangeListener {
	/**
	 * Looked up after every setContentView call. It stays null when the layout has no
	 * R.id.custom_action_bar, and all action bar helpers then do nothing.
	 */
	private CustomActionBar mActionBar;
	private InputMethodManager mInputMethodManager;
	private MotoAccountManager mMotoAccountManager;
	private UserAuthClient mUserAuthClient;
	/**
	 * Non-null only while this activity is registered with the manager, so it also acts as the
	 * registration flag.
	 */
	private MotoAccountManager.AccountChangeListener mAccountChangeListener;
	/**
	 * Cached account, re-fetched by getAccount when it is null or no longer exists.
	 */
	private MotoAccount mAccount;
	// managed dialog
	private Dialog mDialog;
	/**
	 * When false, startActivityForResult and finish pass 0,0 to overridePendingTransition so no
	 * transition animation plays.
	 */
	private boolean mTransitionAnimEnabled = true;
	/**
	 * When true, showCustomDialog and showProgressDialog show nothing.
	 */
	private boolean mUiSuppressed = false;
	private boolean mIsInForeground = false;
	/**
	 * Read by isDestroyed only on platforms below API 17.
	 */
	private boolean mIsDestroyed = false;
	/**
	 * Created on the first enableResponseReceiver call. While it is null, hasPendingRequest
	 * reports false.
	 */
	private ResponseReceiver mResponseReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCancel sets RESULT_CANCELED and calls finish, but does not return, so
		// overrideDefaultTheme and any subclass code after super.onCreate still run.
		if (!getMotoAccountManager().canModifyAccount()) {
			Log.w(logTag(), "activity start blocked, account is managed by proxy");
			onCancel();
		}
		overrideDefaultTheme();
	}

	// Does nothing by default
	protected void overrideDefaultTheme() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True only between onResume and onPause.
		mIsInForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsInForeground = false;
	}

	protected boolean isInForeground() {
		return mIsInForeground;
	}
	
	@Override
	public boolean isDestroyed() {
		// Activity.isDestroyed exists from API 17 on. Older platforms use the flag set in
		// onDestroy instead.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ?
			super.isDestroyed() : mIsDestroyed;
	}

	// extras
	protected static String getStringExtra(Intent data, String name) {
		// A null intent gives null instead of throwing.
		return (data != null) ? data.getStringExtra(name) : null;
	}

	protected static boolean getBoolExtra(Intent data, String name, boolean defaultValue) {
		// A null intent gives defaultValue.
		return (data != null) ? data.getBooleanExtra(name, defaultValue) : defaultValue;
	}

	// account manager
	protected MotoAccountManager getMotoAccountManager() {
		if (mMotoAccountManager == null) {
			// Fetched once per activity instance and reused afterwards.
			mMotoAccountManager = MotoAccountManager.get(this);
		}
		return mMotoAccountManager;
	}

	// account info
	protected MotoAccount getAccount() {
		// Queries the manager again if the cached account was removed. For example, after removal
		// exists() is false, the fetch may return null, and accountExists then reports false.
		if ((mAccount == null) || !mAccount.exists()) {
			mAccount = getMotoAccountManager().getAccount();
		}
		return mAccount;
	}

	protected boolean accountExists() {
		return (getAccount() != null);
	}

	protected static boolean isVerified(MotoAccount account) {
		boolean isVerified = false;
		// A null account, or an AccountNotFoundException, gives false.
		if (account != null) {
			try {
				isVerified = account.isVerified();
			} catch (AccountNotFoundException e) {
				// IGNORED
			}
		}
		return isVerified;
	}

	protected static boolean needPasswordConfirmation(MotoAccount account) {
		boolean isConfirmationNeeded = false;
		if (account != null) {
			try {
				// True only for a Motorola-provider account whose cached token is not valid. Other
				// providers, a null account or an AccountNotFoundException give false.
				isConfirmationNeeded = (account.getProvider() == MotoAccount.Provider.Motorola)
				    && !account.isCachedMotoAuthTokenValid();
			} catch (AccountNotFoundException e) {
				// IGNORED
			}
		}
		return isConfirmationNeeded;
	}

	protected static String getLogin(MotoAccount account) {
		String login = null;
		// A null account, or an AccountNotFoundException, gives null.
		if (account != null) {
			try {
				login = account.getLogin();
			} catch (AccountNotFoundException e) {
				// IGNORED
			}
		}
		return login;
	}

	protected static MotoAccount.Provider getProvider(MotoAccount account) {
		MotoAccount.Provider provider = null;
		// A null account, or an AccountNotFoundException, gives a null provider.
		if (account != null) {
			try {
				provider = account.getProvider();
			} catch (AccountNotFoundException e) {
				// IGNORED
			}
		}
		return provider;
	}

	protected boolean isProviderSupported(MotoAccount.Provider provider) {
		return getMotoAccountManager().isProviderSupported(provider);
	}

	// account change listener
	protected synchronized void enableAccountChangeListener() {
		// Because the field is the registration flag, repeated calls register only once.
		if (mAccountChangeListener == null) {
			mAccountChangeListener = this;
			getMotoAccountManager().addAccountChangeListener(mAccountChangeListener);
		}
	}

	protected synchronized void disableAccountChangeListener() {
		// Does nothing when not registered, which lets onDestroy call it unconditionally.
		if (mAccountChangeListener != null) {
			getMotoAccountManager().removeAccountChangeListener(mAccountChangeListener);
			mAccountChangeListener = null;
		}
	}

	/**
	 * The default callbacks ignore every event. Subclasses override them and then call
	 * enableAccountChangeListener to receive them.
	 */
	@Override
	public void onAccountCreated(String login) {
		// IGNORED
	}

	@Override
	public void onAccountRemoved(String login) {
		// IGNORED
	}

	@Override
	public void onAppAccountRemoved(String login) {
		// IGNORED
	}

	@Override
	public void onAccountAuthChanged(String login, boolean isValid) {
		// IGNORED
	}

	/**
	 * Used as the tag for every log line written by this class and by its response receiver.
	 */
	protected abstract String logTag();

	// CCC
	protected UserAuthClient getUserAuthClient() {
		if (mUserAuthClient == null) {
			// Created once and shared; the response receiver registers through this same client.
			mUserAuthClient = new UserAuthClient(this);
		}
		return mUserAuthClient;
	}
	//Broadcast Response Receiver
	protected synchronized void enableResponseReceiver(IntentFilter filter) {
		// Calling again with a different filter unregisters the old registration first, which also
		// clears all pending requests and their timeouts.
		Utils.Assert.assertMainThread();
		if(mResponseReceiver == null) {
			mResponseReceiver = new ResponseReceiver();
		}
		mResponseReceiver.enable(filter);
	}

	protected synchronized void disableResponseReceiver() {
		Utils.Assert.assertMainThread();
		// The receiver object is kept, so a later enable reuses it and its handler.
		if(mResponseReceiver != null) {
			mResponseReceiver.disable();
		}
	}

	protected final boolean hasPendingRequest(BaseClient.Request request) {
		return (mResponseReceiver != null) ? mResponseReceiver.hasPendingRequest(request) : false;
	}

	protected final void addPendingRequest(BaseClient.Request request) {
		Utils.Assert.assertMainThread();
		// enableResponseReceiver must be called first. A duplicate request id is not an error: the
		// receiver logs it and ignores it, and its false result is discarded here.
		if((mResponseReceiver == null) || !mResponseReceiver.isEnabled()) {
			throw new IllegalStateException("response receiver must be enabled");
		}
		mResponseReceiver.addPendingRequest(request);
	}

	/**
	 * Called only for broadcasts whose request id matches a pending request, after that request
	 * has been removed and its timeout cancelled.
	 */
	protected void onResponseReceived(Intent intent) {
		// IGNORED
	}
	
	protected ErrorCodes getResponseError(BaseClient.Response response) {
		// A null response is treated as NullPointerError. None is logged at info level; any other
		// code is logged as an error.
		ErrorCodes error = (response != null) ? response.getError() : ErrorCodes.NullPointerError;
		if (error == ErrorCodes.None) {
			Log.i(logTag(), "response has no errors");
		} else {
			Log.e(logTag(), "response has error: " + error.toLogString());
		}
		return error;
	}

	private String translateError(ErrorCodes errorCode) {
		String errorText;
		// A null code is handled as UnknownError, so it maps to the server-connection message
		// without a code.
		if (errorCode == null) {
			errorCode = ErrorCodes.UnknownError;
		}
		switch (errorCode) {
			// Network and account-state errors use messages without a code. The transport, server
			// and timeout groups, and every other code, format errorCode.toValue() into the
			// message; for example, SSLError gives the data-access message with its value.
			case RadioDownError:
				errorText = getString(R.string.motoid_error_no_network_nocode);
				break;
			case AccountLockedError:
				errorText = getString(R.string.motoid_error_account_locked_nocode);
				break;
			case AccountDisabledError:
				errorText = getString(R.string.motoid_error_account_disabled_nocode);
				break;
			case UnknownError:
				errorText = getString(R.string.motoid_error_server_connection_nocode);
				break;
			case SSLError:
			case IOError:
			case ServiceDownError:
				errorText = getString(R.string.motoid_error_server_data_access, errorCode.toValue());
				break;
			case ForbiddenError:
			case NoServerResponseError:
			case InternalServerError:
			case InvalidCredsError:
			case InvalidTokenError:
			case NotInitializedError:
			case InvalidSessionError:
			case InvalidParamsError:
			case ProviderAuthError:
			case ProtocolError:
			case ConnectTimeoutError:
			case SocketTimeoutError:
			case OperationTimeoutError:
				errorText = getString(R.string.motoid_error_server_connection, errorCode.toValue());
				break;
			default:
				errorText = getString(R.string.motoid_error_internal, errorCode.toValue());
				break;
		}
		return errorText;
	}

	protected void showErrorDialog(ErrorCodes errorCode) {
		// Shows the translated message under the standard title without finishing on dismiss.
		showErrorDialog(errorCode, false);
	}

	protected void showErrorDialog(ErrorCodes errorCode, boolean finishOnDismiss) {
		// Translates the code into the dialog text before delegating.
		showErrorDialog(R.string.motoid_error_dialog_title, translateError(errorCode),
		    finishOnDismiss);
	}

	protected void showErrorDialog(String errorText) {
		showErrorDialog(R.string.motoid_error_dialog_title, errorText, false);
	}

	protected void showErrorDialog(int titleId, String errorText, boolean finishOnDismiss) {
		// The OK button has no listener, so pressing it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setTitle(titleId)
		    .setMessage(errorText)
		    .setIconAttribute(android.R.attr.alertDialogIcon)
		    .setPositiveButton(R.string.ok, null);
		showCustomDialog(builder, finishOnDismiss);
	}

	protected void showCustomDialog(AlertDialog.Builder dialogBuilder) {
		showCustomDialog(dialogBuilder, false);
	}

	protected synchronized void showCustomDialog(AlertDialog.Builder dialogBuilder,
	    boolean finishOnDismiss) {
		// A null builder is ignored entirely; any current dialog stays up.
		if (dialogBuilder != null) {
			// Any previous managed dialog is dismissed first, so at most one is tracked in
			// mDialog.
			dismissAnyDialog();
			if (isSuppressedUiMode()) {
				// No dialog will be shown and dismissed, so the activity finishes immediately
				// instead of on dismiss.
				if (finishOnDismiss) {
					finish(); // UI suppressed
				}
			} else {
				// The key listener consumes only the first SEARCH key press; every other key goes
				// through normal handling.
				mDialog = dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				        // To disable SEARCH key in dialogs
				    	return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
				    }
				}).show();
				mDialog.setOwnerActivity(this);
				// The style override runs after show() has returned the dialog.
				StyleUtils.overrideStyle(getResources(), mDialog);
				if (finishOnDismiss) {
					// The listener also fires when dismissAnyDialog closes this dialog, including
					// when a later dialog replaces it, so that path finishes the activity too.
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				}
			}
		}
	}

	protected synchronized void showProgressDialog() {
		// Any current dialog is dismissed even in suppressed mode, where no progress dialog takes
		// its place.
		dismissAnyDialog();
		if (!isSuppressedUiMode()) {
			mDialog = new LocalProgressDialog(this);
			mDialog.show();
		}
	}

	protected synchronized void dismissProgressDialog() {
		// Only a progress dialog is dismissed, so an error dialog shown meanwhile stays on screen.
		if ((mDialog != null) && (mDialog instanceof LocalProgressDialog)) {
			dismissAnyDialog();
		}
	}

	protected synchronized void dismissAnyDialog() {
		// mDialog is cleared so later calls see no dialog.
		if (mDialog != null) {
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
	}

	// Untitled, non-cancelable progress dialog on a transparent background
	private static class LocalProgressDialog extends Dialog {
		/**
		 * requestWindowFeature must come before setContentView or the platform throws.
		 * Non-cancelable means the back key cannot close it.
		 */
		public LocalProgressDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.motoid_progress_dialog);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setCancelable(false);
		}
	}

	// Custom action bar implementation
	@Override
	public void setContentView(int layoutResID) {
		// Setting new content replaces the views, so each overload looks the action bar up again.
		super.setContentView(layoutResID);
		initCustomActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initCustomActionBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initCustomActionBar();
	}

	private void initCustomActionBar() {
		mActionBar = (CustomActionBar) findViewById(R.id.custom_action_bar);
		if (mActionBar != null) {
			// The bar's back button goes through onCancel, so it returns RESULT_CANCELED. Menu
			// callbacks go to the overridable custom hooks.
			mActionBar.setListener(new CustomActionBar.Listener() {
				@Override
				public void onBackPressed() {
					MotoAccountActivity.this.onCancel();
				}

				@Override
				public void onCreateOptionsMenu(Menu menu) {
					MotoAccountActivity.this.onCreateCustomOptionsMenu(menu);
				}

				@Override
				public boolean onOptionsItemSelected(MenuItem item) {
					return MotoAccountActivity.this.onCustomOptionsItemSelected(item);
				}
			});
			// Rebuilds the menu now that the listener is attached.
			mActionBar.invalidateOptionsMenu();
		}
	}

	private void resetCustomActionBar() {
		// Run from onDestroy so the bar no longer calls back into this activity.
		if (mActionBar != null) {
			mActionBar.setListener(null);
			mActionBar = null;
		}
	}

	/**
	 * Has no effect when the layout has no custom action bar.
	 */
	protected void setCustomBackButtonEnabled(boolean isEnabled) {
		if (mActionBar != null) {
			mActionBar.setBackButtonEnabled(isEnabled);
		}
	}

	protected void invalidateCustomOptionsMenu() {
		if (mActionBar != null) {
			mActionBar.invalidateOptionsMenu();
		}
	}

	/**
	 * By default the custom action bar gets no menu items.
	 */
	protected void onCreateCustomOptionsMenu(Menu menu) {
		// IGNORED
	}

	protected boolean onCustomOptionsItemSelected(MenuItem item) {
		// Returning false reports the item as not handled.
		return false;
	}

	protected void setTransitionAnimationsEnabled(boolean isEnabled) {
		mTransitionAnimEnabled = isEnabled;
	}

	protected void setSuppressedUiMode(boolean isSuppressed) {
		// Only turning the mode on changes the theme and navigation buttons; turning it off clears
		// the flag without restoring them. setTheme affects only views created later, so this
		// belongs before setContentView.
		if (isSuppressed) {
			Log.i(logTag(), "suppressed UI mode");
			setTheme(R.style.Theme_MotoId_Transparent);
			hideNavigationButtons();
		}
		mUiSuppressed = isSuppressed;
	}

	protected boolean isSuppressedUiMode() {
		return mUiSuppressed;
	}
	
	/* 
	 The hidden status bar flags are looked up by reflection.
	 References: 
	 View.STATUS_BAR_DISABLE_BACK
	 View.STATUS_BAR_DISABLE_HOME
	 View.STATUS_BAR_DISABLE_RECENT
	 */
	protected void hideNavigationButtons() {
		// Any failure in the lookup, such as a missing field, is logged and leaves the flags
		// unchanged. Because all three fields are read before setSystemUiVisibility, either all
		// three flags are applied or none.
		try {
            Field field1 = android.view.View.class
            		.getDeclaredField("STATUS_BAR_DISABLE_BACK");
            Field field2 = android.view.View.class
            		.getDeclaredField("STATUS_BAR_DISABLE_HOME");
            Field field3 = android.view.View.class
            		.getDeclaredField("STATUS_BAR_DISABLE_RECENT");
            // The fields are static, so get takes a null instance. Their bits are OR'd onto the
            // current flags, so existing flags are kept.
            int fields = ((Integer)field1.get(null)).intValue() 
        			| ((Integer)field2.get(null)).intValue() 
    				| ((Integer)field3.get(null)).intValue();
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() 
                    | fields);
        } catch (Exception x) {
            Log.w(logTag(), "got " + x);
        }
	}

	/* 
	 The hidden status bar flag is looked up by reflection.
	 Reference: 
	 View.STATUS_BAR_DISABLE_BACK
	 */
	protected void hideNavigationBackButton() {
		// Same reflective lookup as above for the back button alone; on failure it only logs.
		try {
            Field field = android.view.View.class
            		.getDeclaredField("STATUS_BAR_DISABLE_BACK");
            int fields = ((Integer)field.get(null)).intValue();
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() 
                    | fields);
        } catch (Exception x) {
            Log.w(logTag(), "got " + x);
        }
	}
	
	// INPUT

	protected void hideKeyboard() {
		// Without a focused view there is no window token, and nothing happens.
		View view = getCurrentFocus();
		if (view != null) {
			// HIDE_NOT_ALWAYS leaves the keyboard up if it was explicitly forced open.
			getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private InputMethodManager getInputMethodManager() {
		if (mInputMethodManager == null) {
			mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return mInputMethodManager;
	}

	protected static String getTrimmedText(EditText et) {
		// A null EditText throws.
		return et.getText().toString().trim();
	}

	protected static boolean replaceText(EditText et, String text) {
		// Only the field's text is trimmed, not the argument. For example, " a@b " against "a@b"
		// is equal, so nothing is set and false is returned. true means setText ran.
		if (TextUtils.equals(getTrimmedText(et), text)) {
			return false;
		}
		et.setText(text);
		return true;
	}

	// Activity control
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		if (!mTransitionAnimEnabled) {
			// Passing 0,0 right after starting the activity suppresses its transition animation.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Same as above, suppressing the exit animation.
		if (!mTransitionAnimEnabled) {
			overridePendingTransition(0, 0);
		}
	}

	protected void onCancel() {
		// Also used by the proxy check in onCreate and by the action bar back button.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown is idempotent: each step skips work already undone. disableResponseReceiver
		// asserts the main thread.
		mIsDestroyed = true;
		resetCustomActionBar();
		dismissAnyDialog();
		disableAccountChangeListener();
		disableResponseReceiver();
	}

	// Runtime permission dialogs
	protected void showContactsPermissionRationale(final Context ctx) {
		// The positive button gets a null listener here. Its real click handler is attached in
		// onShow, because getButton returns the button only once the dialog is shown. A custom
		// click handler stops auto-dismiss, so the code dismisses explicitly.
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setTitle(R.string.perm_get_accounts_title)
			.setCancelable(false)
			.setMessage(R.string.perm_get_accounts_desc)
			.setPositiveButton("OK", null)
			.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The permission is requested on this activity with request code 1, even
						// though the dialog is built on ctx.
						requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
						dialog.dismiss();
					}
				});
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showGoToSettingsDialog(final Context ctx) {
		final String packageName = ctx.getPackageName();
		// Built the same way as the rationale dialog: non-cancelable, with its click handler
		// attached in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setTitle(R.string.perm_get_accounts_denied)
			.setCancelable(false)
			.setMessage(R.string.perm_get_accounts_denied_desc)
			.setPositiveButton(R.string.goto_settings, null)
			.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//OPEN APP SETTINGS SCREEN TO GRANT PERMISSIONS
						Intent intent = new Intent();
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						// The package: URI makes the settings screen open for this app. Request
						// code 100 is used.
						intent.setData(Uri.parse("package:" + packageName));
						startActivityForResult(intent, 100);
						dialog.dismiss();
					}
				});
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Sends a timeout response for requests that got no answer in time.
	 */
	private static class ResponseHandler extends Handler {
	    private static final int MSG_TIMEOUT = 1;
	    /**
	     * Each request gets 60000 ms before a timeout response is generated.
	     */
	    private static final int TIMEOUT_MILLS = 60 * 1000;
	    /**
	     * A weak reference keeps queued delayed messages from holding a finished activity in
	     * memory.
	     */
	    private final WeakReference<MotoAccountActivity> mActivity;
	    
	    ResponseHandler(MotoAccountActivity activity) {
	        mActivity = new WeakReference<MotoAccountActivity>(activity);
	    }

	    void reset() {
	        // Removes every queued timeout message, for all requests.
	        removeMessages(MSG_TIMEOUT);
	    }

	    void setTimeout(BaseClient.Request request) {
	        if(request != null) {
	            // The request itself is the message object, which lets resetTimeout cancel only
	            // that request's message.
	            sendMessageDelayed(obtainMessage(MSG_TIMEOUT, request), TIMEOUT_MILLS);
	        }
	    }
	    
	    void resetTimeout(BaseClient.Request request) {
	        if(request != null) {
	            // Matching is by object identity, so the same Request instance that was scheduled
	            // must be passed. onReceive passes the instance stored in the map.
	            removeMessages(MSG_TIMEOUT, request);
	        }
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	            case MSG_TIMEOUT: {
	                MotoAccountActivity activity = mActivity.get();
	                // A collected or destroyed activity gets no timeout response.
	                if(activity != null && !activity.isDestroyed()) {
    	                BaseClient.Request request = (BaseClient.Request) msg.obj;
    	                // The response is built from the original request with
    	                // OperationTimeoutError and handed to the shared client's
    	                // sendServiceResponse.
    	                BaseClient.Response response = request.createResponse(ErrorCodes.OperationTimeoutError);
    	                activity.getUserAuthClient().sendServiceResponse(response);
	                }
	                break;
	            }
	        }
	    }
	}
	
	/**
	 * Tracks pending requests and forwards their responses.
	 */
	private class ResponseReceiver extends BroadcastReceiver {
        /**
         * Tracks whether this receiver is currently registered through the auth client.
         */
        private boolean mEnabled = false;
        /**
         * Pending requests keyed by request id, so responses are matched by id.
         */
        private Map<String, BaseClient.Request> mRequests =
                new HashMap<String, BaseClient.Request>();
                
        /**
         * Created together with the receiver, which enableResponseReceiver does on the main
         * thread.
         */
        private ResponseHandler mHandler =
                new ResponseHandler(MotoAccountActivity.this);

        boolean isEnabled() {
            return mEnabled;
        }

        void enable(IntentFilter filter) {
            Utils.Assert.assertArgNotNull(filter, "filter is null");
            // Re-enabling first unregisters and clears pending requests, so requests added before
            // the call no longer receive responses.
            if (mEnabled) {
                disable();
            }
            getUserAuthClient().registerResponseReceiver(this, filter);
            mEnabled = true;
        }

        void disable() {
            if (mEnabled) {
                // Unregistering is skipped when not enabled, so repeated calls do nothing.
                getUserAuthClient().unregisterResponseReceiver(this);
                reset();
                mEnabled = false;
            }
        }

        private void reset() {
            // Drops all pending requests and cancels all of their timeouts together.
            mRequests.clear();
            mHandler.reset();
        }

        boolean hasPendingRequest(BaseClient.Request request) {
            // A null request counts as not pending.
            return (request != null) && mRequests.get(request.getId()) != null;
        }

        boolean addPendingRequest(BaseClient.Request request) {
            if (!mEnabled) {
                throw new IllegalStateException("response receiver must be enabled");
            }
            Utils.Assert.assertArgNotNull(request, "request is null");
            // An empty id is rejected because the id is the map key.
            Utils.Assert.assertArgNotEmpty(request.getId(), "request is invalid");
            if (hasPendingRequest(request)) {
                Log.w(logTag(), request + " is already being processed");
                // A second request with the same id is neither stored nor given a second timeout.
                return false; // already being processed
            }
            mRequests.put(request.getId(), request);
            mHandler.setTimeout(request);
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with an unknown or missing request id are ignored.
            BaseClient.Request request = mRequests.get(BaseClient.Response.getRequestId(intent));
            if(request != null) {
                // The entry is removed and its timeout cancelled before the callback, so a
                // response for the same id that arrives later is ignored.
                mRequests.remove(request.getId());
                mHandler.resetTimeout(request);
                onResponseReceived(intent);
            }
        }
    }
}
