/*
 * Handles broadcasts from the notification service. When that service starts, it sends a
 * registration broadcast. On a new-notification signal it queries the service's content provider
 * for every row not yet in process state 2, handles each payload, and then marks all fetched rows
 * as state 2. A payload whose JSON "email" matches the email stored on this device's account
 * triggers AccountRemovalService.activate. Nothing runs when BSUtils.isCCEIndigo reports true, and
 * mContext is set at the start of each onReceive for the helpers to use.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.notification.NotificationsContent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsReceiver extends BroadcastReceiver {

    /**
     * This is only valid during the current onReceive call, so the helper methods must only be
     * reached from there.
     */
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        if (!BSUtils.isCCEIndigo(context)) {
            final String action = intent.getAction();
            if (Log.isLoggable("MotAcct.NotifRcvr", Log.DEBUG)) {
                Log.d("MotAcct.NotifRcvr", "got " + action);
            }

            if ("com.motorola.ccc.notification.SERVICE_STARTED".equals(action)) {
                register();
            } else if ("com.motorola.notification.REGISTRATION_COMPLETE".equals(action)) {
                // nothing to do once registration is completed
            } else if ("com.motorola.notification.NEW_NOTIFICATION".equals(action)) {
                handleNewNotifications();
            }
        }
    }

    /**
     * setPackage limits the broadcast to the notification package, so only that app receives the
     * appid and appSecret extras.
     */
    private void register() {
        Log.d("MotAcct.NotifRcvr", "register");

        Intent intent = new Intent("com.motorola.notification.REGISTRATION");
        intent.putExtra("appid", "YOUR_APP_ID");
        intent.putExtra("appSecret", "YOUR_APP_SECRET");
        intent.setPackage("com.motorola.ccc.notification");

        BSUtils.sendBroadcast(mContext, intent);
    }

    /**
     * The selection excludes state 2, the same value markProcessed writes, so rows handled here
     * are not returned by later queries; rows come in NOTIFICATION_ID order. Cursor column 1 is
     * the id and column 2 the payload, and column 0 (_ID) is used for marking.
     */
    private void handleNewNotifications() {
        final Uri.Builder uriBuilder = NotificationsContent.CONTENT_URI.buildUpon()
                .appendQueryParameter("appid", "YOUR_APP_ID")
                .appendQueryParameter("appSecret", "YOUR_APP_SECRET");

        final ContentResolver contentResolver = mContext.getContentResolver();
        // this code assumes that all notifications that have been
        // retrieved but has not been processed should be read here
        final Cursor cursor = contentResolver.query(uriBuilder.build(),
                new String[]{
                        "_ID",
                        "NOTIFICATION_ID",
                        "NOTIFICATION_PAYLOAD"
                },
                "NOTIFICATION_PROCESS_STATE != ?",
                new String[]{Integer.toString(2)},
                "NOTIFICATION_ID ASC");

        if (cursor != null) {
            Log.d("MotAcct.NotifRcvr",
                    "got " + cursor.getCount() + " notification(s)");
            if (cursor.moveToFirst()) {
                do {
                    // The per-row catch stops one bad payload from ending the loop; rows that
                    // failed are still marked processed below.
                    try {
                        processMessage(cursor.getLong(1), cursor.getBlob(2));
                    } catch (Exception e) {
                        Log.e("MotAcct.NotifRcvr", "got " + e);
                    }
                } while (cursor.moveToNext());

                // The same cursor is reused, and markProcessed moves it back to the first row to
                // collect every _ID.
                markProcessed(uriBuilder.build(), cursor, 0);
            }

            cursor.close();
        }
    }

    /**
     * The values of the given column are joined into one IN clause; for example rows with _ID 4, 7
     * and 9 produce "_ID IN (4, 7, 9)". The ids are read as ints and written directly into the
     * selection, with no selection arguments.
     */
    private void markProcessed(final Uri uri, Cursor cursor, int column) {
        if (cursor.moveToFirst()) {
            final ContentValues values = new ContentValues();
            values.put("NOTIFICATION_PROCESS_STATE", Integer.valueOf(2));

            final StringBuilder selection = new StringBuilder("_ID");
            selection.append(" IN (");

            boolean firstRow = true;
            do {
                if (!firstRow) {
                    selection.append(", ");
                } else {
                    firstRow = false;
                }
                selection.append(cursor.getInt(column));
            } while (cursor.moveToNext());

            selection.append(")");

            mContext.getContentResolver().update(uri, values, selection.toString(), null);
        }
    }

    /**
     * The bytes are decoded with the platform default charset; a payload without an "email" key
     * throws JSONException, which is logged, and no removal is requested.
     */
    private void processMessage(long id, byte[] payload) {
        final String data = payload != null ? new String(payload) : null;
        Log.d("MotAcct.NotifRcvr", "process notification (id=" + id + ")");

        try {
            final JSONObject json = new JSONObject(data);

            requestAccountRemoval(json.getString("email"));
        } catch (JSONException e) {
            Log.e("MotAcct.NotifRcvr", "got " + e);
        }
    }

    /**
     * Removal is requested only when the account exists and its stored email equals the payload
     * email ignoring case; otherwise a warning names which check failed.
     */
    private void requestAccountRemoval(final String email) {
        if (TextUtils.isEmpty(email)) {
            Log.w("MotAcct.NotifRcvr", "email is not provided");
        } else {
            final AccountManager accountManager = AccountManager.get(mContext);
            final Account account = MotorolaAccountUtility.Utils.getAccount(accountManager);

            if (account != null &&
                    email.equalsIgnoreCase(MotorolaAccountUtility.Utils.getAccountEmail(
                            accountManager, account))) {
                AccountRemovalService.activate(mContext);
            } else {
                Log.w("MotAcct.NotifRcvr",
                        account == null ? "account doesn't exist" : "email doesn't match");
            }
        }
    }
}
