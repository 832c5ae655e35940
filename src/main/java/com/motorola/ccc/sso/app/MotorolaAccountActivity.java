/*
 * Shared base for the account screens. It gives lazy access to the account manager and the
 * web-service client, a broadcast request and response cycle with a one-minute timeout, error and
 * progress dialogs, a suppressed UI mode, and focus save and restore. Subclasses call
 * enableResponseReceiver with their response actions, then startWaitingForResponse for each
 * request. A matching broadcast reaches onResponseReceive, or the handler's delayed message
 * broadcasts a timeout that reaches onResponseTimeout. Only one dialog is held at a time, and
 * onDestroy tears down both the dialog and the receiver.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.cce.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class MotorolaAccountActivity extends Activity {
	protected String logTag() {
		return "MotAcct";
	}

	// account manager
	private AccountManager mAccountManager = null;
	/**
	 * Created on first use and reused for the life of this activity instance.
	 */
	protected AccountManager getAccountManager() {
		if (mAccountManager == null) {
			mAccountManager = AccountManager.get(this);
		}
		return mAccountManager;
	}

	protected boolean accountExists() {
		return MotorolaAccountUtility.Utils.accountExists(getAccountManager());
	}

	protected boolean supportsGoogle() {
		return MotorolaAccountUtility.Utils.isProviderSupported(this, MotorolaAccountUtility.Utils.Provider.GOOGLE);
	}

	// services
	protected void makeSureServicesStarted() {
		// make sure we initialize the service if it is not running yet
		Intent startIntent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
		// Restricting the intent to this package means the action resolves only to a service
		// inside this app.
		startIntent.setPackage(getPackageName());
		// startService returns null when no service matched; the failure is only logged and
		// callers carry on.
		ComponentName name = startService(startIntent);
		if (name == null) {
			Log.e(logTag(), "failed to start cce service");
		}
	}

	// communicating with the web service
	private IUserAccountSetupWSClient mAccountWSClient = null;
	protected IUserAccountSetupWSClient getAccountWSClient() {
		if (mAccountWSClient == null) {
			mAccountWSClient = UserAccountSetupWSClientFactory.getClient(this);
		}
		return mAccountWSClient;
	}

	// web service response receiver
	private ResponseReceiver mResponseReceiver = null;
	private ResponseHandler mResponseHandler = null;

	/**
	 * A null filter leaves any existing receiver and handler untouched. Otherwise the previous
	 * receiver is torn down first, so at most one is registered. The timeout action is added to
	 * the caller's own filter object so timeout broadcasts reach the same receiver.
	 */
	protected void enableResponseReceiver(IntentFilter responseFilter) {
		if (responseFilter != null) {
			disableResponseReceiver();

			// register broadcast receiver for response
			mResponseReceiver = new ResponseReceiver();

			// our timeout response is additional
			responseFilter.addAction("com.motorola.ccc.sso.action.SERVICE_TIMEOUT");

			BSUtils.registerReceiver(this, mResponseReceiver, responseFilter);

			// setup timeout handling
			mResponseHandler = new ResponseHandler(this);
		}
	}

	/**
	 * Each part is cleared only if present. Any pending timeout message is removed before the
	 * handler is dropped.
	 */
	protected void disableResponseReceiver() {
		if (mResponseReceiver != null) {
			BSUtils.unregisterReceiver(MotorolaAccountActivity.this, mResponseReceiver);
			mResponseReceiver = null;
		}

		if (mResponseHandler != null) {
			resetResponseTimeout();
			mResponseHandler = null;
		}
	}

	/**
	 * Needs enableResponseReceiver first; without it both fields are null and nothing happens.
	 * Each call adds one outstanding request and restarts the single timeout. For example, calls
	 * at t=0 and t=30 s leave a count of 2 and one timeout due at t=90 s.
	 */
	protected void startWaitingForResponse() {
		if (mResponseReceiver != null) {
			// mark we are waiting for a response
			mResponseReceiver.startWaiting();
			// make sure we have the service running
			makeSureServicesStarted();
		}
		// set a timeout so we guarantee a response
		if (mResponseHandler != null) {
			resetResponseTimeout();
			mResponseHandler.sendMessageDelayed(mResponseHandler.obtainMessage(ResponseHandler.TIMEOUT_MSG_ID),
					60000L);
		}
	}

	private void resetResponseTimeout() {
		if (mResponseHandler != null) {
			mResponseHandler.removeMessages(ResponseHandler.TIMEOUT_MSG_ID);
		}
	}

	/**
	 * Static, with a weak reference, so a pending timeout message does not keep a destroyed
	 * activity alive. If the activity is gone when the message fires, nothing is sent.
	 */
	private static class ResponseHandler extends Handler {

		private static final int TIMEOUT_MSG_ID = 1;

		private final WeakReference<MotorolaAccountActivity> mActivity;

		ResponseHandler(MotorolaAccountActivity activity) {
			mActivity = new WeakReference<MotorolaAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT_MSG_ID:
				MotorolaAccountActivity activity = mActivity.get();
				if (activity != null) {
					Intent timeoutIntent = new Intent("com.motorola.ccc.sso.action.SERVICE_TIMEOUT");
					// Sending the timeout as a broadcast routes it through the same
					// ResponseReceiver as real responses, under the same waiting check.
					timeoutIntent.setPackage("com.motorola.ccc.sso.app");
					// let the mechanism deliver the response
					BSUtils.sendBroadcast(activity, timeoutIntent);
				}
				break;
			default:
				break;
			}
		}
	}

	private class ResponseReceiver extends BroadcastReceiver {
		/**
		 * Number of requests still awaiting a response; it never drops below zero.
		 */
		private int requestCount = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no outstanding request, including a late timeout, is only logged
			// and dropped.
			if (isWaiting()) {
				// The count drops before dispatch. With one request outstanding, a timeout
				// followed by the real response delivers only the timeout, and the response is
				// logged as unexpected.
				responseReceived();
				String action = intent.getAction();
				if ("com.motorola.ccc.sso.action.SERVICE_TIMEOUT".equals(action)) {
					Log.e(logTag(), "got response timeout");
					onResponseTimeout();
				} else {
					// got the intent - cancel timeout
					resetResponseTimeout();
					// subclass specific handling for response
					onResponseReceive(intent);
				}
			} else {
				Log.w(logTag(), "received an unexpected response, ignore it");
			}
		}

		private void startWaiting() {
			++requestCount;
		}

		private void responseReceived() {
			if (requestCount > 0) {
				--requestCount;
			}
		}

		private boolean isWaiting() {
			return requestCount > 0;
		}
	}

	// subclass specific handling for responses
	protected void onResponseReceive(Intent intent) {
		// by default do nothing
	}

	protected void onResponseTimeout() {
		// by default do nothing
	}

	// common dialogs
	private static final int translateSNPError(ErrorTranslator.ErrorCodes errorCode) {
		// A null code gives the generic try-again message.
		if (errorCode == null) {
			return R.string.error_try_again;
		}

		// error codes we can handle
		int response = R.string.error_try_again;
		Log.e("MotAcct", "error code: " + errorCode);
		// Codes not listed fall to default and keep try-again. Several codes share a message; for
		// example, both InternalError and InternalServerError map to the internal-server message.
		switch (errorCode) {
		case BadRequestError:
		case InvalidParamsError:
			response = R.string.error_invalid_params;
			break;
		case InvalidSessionError:
			response = R.string.error_unauthorized;
			break;
		case NotInitializedError:
			response = R.string.error_service_busy;
			break;
		case PasswordMismatchError:
			response = R.string.error_wrong_password;
			break;
		case AccountDeletedError:
			response = R.string.error_account_not_found;
			break;
		case AccountNotFound:
			response = R.string.error_account_not_found;
			break;
		case InvalidCredsError:
			response = R.string.error_invalid_credentials;
			break;
		case IOError:
			response = R.string.error_service_data_error;
			break;
		case RadioDownError:
			response = R.string.error_radio_down;
			break;
		case ExternalServerError:
			response = R.string.error_service_data_error;
			break;
		case AlreadyExists:
			response = R.string.error_account_name_must_be_unique;
			break;
		case NoServerResponseError:
			response = R.string.error_no_server_response;
			break;
		case ServiceUnavailableError:
			response = R.string.error_service_busy;
			break;
		case AccountDisabledError:
			response = R.string.error_account_disabled;
			break;
		case InvalidAppIdError:
		case NotAllowedError:
			response = R.string.error_unauthorized;
			break;
		case UnauthorizedError:
			response = R.string.error_unauthorized;
			break;
		case AccountLockedError:
			response = R.string.error_account_locked;
			break;
		case ConnectTimeoutError:
			response = R.string.error_connect_timeout;
			break;
		case InternalError:
		case InternalServerError:
			response = R.string.error_internal_server;
			break;
		case ServiceDownError:
			response = R.string.error_service_busy;
			break;
		case ProtocolError:
			response = R.string.error_invalid_params;
			break;
		case ServiceBusyError:
			response = R.string.error_service_busy;
			break;
		case SocketTimeoutError:
			response = R.string.error_socket_timeout;
			break;
		case UnknownError:
			response = R.string.error_unknown;
			break;
		case TooManyError:
			response = R.string.error_too_many;
			break;
		case SessionExpiredError:
			response = R.string.error_unauthorized;
			break;
		case ForbiddenError:
			response = R.string.error_unauthorized;
			break;
		case SSLError:
			response = R.string.error_ssl_error;
			break;
		case WrongDevice:
			response = R.string.error_wrong_device;
			break;
		case IllegalLengthError:
			response = R.string.error_invalid_params;
			break;
		case InvalidPasswordFormatError:
			response = R.string.error_password_format;
			break;
		case InvalidNameFormatError:
			response = R.string.error_name_format;
			break;
		case InvalidVerificationCode:
			response = R.string.error_invalid_verification_code;
			break;
		case AccountRestoreError:
			response = R.string.error_restore;
			break;
		default:
			break;
		}
		return response;
	}

	protected void showErrorDialog(int error) {
		showErrorDialog(error, false);
	}

	protected void showErrorDialog(int error, boolean finishInactivity) {
		// If fromValue yields null for the raw integer, translateSNPError falls back to the
		// try-again message.
		ErrorTranslator.ErrorCodes errorCode = ErrorTranslator.ErrorCodes.fromValue(error);
		int messageId = translateSNPError(errorCode);
		showErrorDialog(R.string.error_title, getString(messageId), finishInactivity);
	}

	protected void showErrorDialog(int titleId, String message, boolean finishInactivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleId).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, null);
		// The OK button has a null listener, so pressing it only closes the dialog.
		showCustomDialog(builder, finishInactivity);
	}

	protected void showCustomDialog(AlertDialog.Builder builder) {
		showCustomDialog(builder, false);
	}

	/**
	 * Synchronized like the other dialog methods because all of them replace or clear mDialog. In
	 * suppressed UI mode no dialog is shown, and finishInactivity finishes the activity at once,
	 * matching what dismissal would otherwise do.
	 */
	protected synchronized void showCustomDialog(AlertDialog.Builder builder, boolean finishInactivity) {
		if (builder != null) {
			dismissAnyDialog();
			if (isSuppressedUiMode()) {
				if (finishInactivity) {
					finish();
				}

			} else {
				mDialog = builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean keyHandled = false;
						// Only the first press of the search key, with repeat count zero, is
						// consumed. Repeats and all other keys get the dialog's default handling.
						switch (keyCode) {
						    case KeyEvent.KEYCODE_SEARCH:
								if (event.getRepeatCount() == 0) { // Do not allow search to be invoked when a dialog
									// is being shown.
									keyHandled = true;
								}
								break;
							default:
								break;

							
						}
						return keyHandled;
					}
				}).show();
				mDialog.setOwnerActivity(this);

				if (finishInactivity) {
					// This listener fires on any dismissal, so the activity finishes whether the
					// OK button closes the dialog or dismissAnyDialog replaces it with another.
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				}
			}
		}
	}

	/**
	 * Currently shown dialog
	 */
	private Dialog mDialog = null;

	/**
	 * Shows a borderless, transparent, non-cancelable dialog holding the progress layout until it
	 * is dismissed or replaced. In suppressed UI mode the previous dialog is still dismissed, but
	 * nothing new is shown.
	 */
	protected synchronized void showProgressDialog() {
		dismissAnyDialog();
		// no need to display progress if is hidden
		if (!isSuppressedUiMode()) {
			mDialog = new Dialog(this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	

	protected void dismissProgressDialog() {
		dismissAnyDialog();
	}

	
	protected synchronized void dismissAnyDialog() {
		if (mDialog != null) {
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
	}

	// show content
	private boolean mUiSuppressed = false;
	/**
	 * Turning the mode on switches to the transparent theme and hides the navigation buttons. A
	 * theme set this way applies only to views inflated afterwards, so this must run before the
	 * content view is set. Passing false only clears the flag and restores neither.
	 */
	protected void setSuppressedUiMode(boolean value) {
		if (value == true) {
			if (Log.isLoggable("MotAcct", Log.DEBUG)) {
				Log.d(logTag(), "suppressed UI mode");
			}

			// suppress content directly
			setTheme(R.style.Theme_Default_Transparent);
			// hide navigation buttons
			hideNavigationButtons();
		}
		// new mode on - flag it
		mUiSuppressed = value;
	}

	protected boolean isSuppressedUiMode() {
		return mUiSuppressed;
	}

	/**
	 * Returns an empty bundle when nothing has focus. For an EditText the saved cursor is the
	 * selection end; other views save cursor 0.
	 */
	protected Bundle saveContentViewFocus() {
		Bundle savedState = new Bundle();

		View v = getCurrentFocus();
		if (v != null) {
			int focusId = v.getId();
			// see if we need to place the cursor
			int cursorLocation = 0;
			if (v instanceof EditText) {
				EditText editView = (EditText) v;
				cursorLocation = editView.getSelectionEnd();
			}

			savedState.putInt("focusedId", focusId);
			savedState.putInt("cursorLoc", cursorLocation);
		}

		return savedState;
	}

	protected void restoreContentViewFocus(Bundle savedState) {
		if (savedState != null) {
			// Missing keys give id -1 and cursor 0. If the saved id is not found in the current
			// layout, focus is left unchanged.
			int focusedId = savedState.getInt("focusedId", -1);
			int cursorLocation = savedState.getInt("cursorLoc", 0);
			View newView = findViewById(focusedId);
			if (newView != null) {
				newView.requestFocus();
				if (newView instanceof EditText) {
					// position the cursor as the older view
					// had it
					EditText editView = (EditText) newView;
					// A saved cursor beyond the new text length makes setSelection throw; for
					// example, cursor 12 in a 5-character field falls back to position 0.
					try {
						editView.setSelection(cursorLocation);
					} catch (Exception e) {
						editView.setSelection(0);
					}
				}
			}
		}
	}

	protected void hideNavigationButtons() {
		// hide navigation buttons
		try {
			// The flags are read from View by reflection. If any field is missing or cannot be
			// read, the exception is logged and the window keeps its current flags.
			Field back = View.class.getDeclaredField("STATUS_BAR_DISABLE_BACK");
			Field home = View.class.getDeclaredField("STATUS_BAR_DISABLE_HOME");
			Field recent = View.class.getDeclaredField("STATUS_BAR_DISABLE_RECENT");

			int viewFlags = back.getInt(null) | home.getInt(null) | recent.getInt(null);
			// OR-ing in the current visibility keeps flags already set on the decor view.
			viewFlags |= getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(viewFlags);
		} catch (Exception e) {
			Log.w(logTag(), "got " + e);
		}
	}

	protected void onCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a shown dialog from outliving its activity. Disabling the receiver
		// unregisters it and drops any pending timeout.
		dismissAnyDialog();
		disableResponseReceiver();
	}

}
