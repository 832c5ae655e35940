/*
 * A process-wide singleton that loads a round user photo without blocking the main thread.
 * loadPhoto queues a job on a background HandlerThread. The job finds contacts with a matching
 * email if READ_CONTACTS is granted, decodes the first readable thumbnail, falls back to a bundled
 * icon, rounds the bitmap, and posts it to the callback on the main handler. All jobs share one
 * looper, so they run one at a time in the order they were posted. The first getInstance call must
 * come from a thread with a Looper, because the constructor's new Handler() binds to the calling
 * thread.
 */
package com.motorola.loop.ui.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.OperationCanceledException;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.loop.R;
import com.motorola.loop.util.MotoId;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * UserPhotoLoader loads the user's drawer picture from the contact
 * matching the MotoID email, falling back to a default icon
 */
public class UserPhotoLoader {

    private static final String TAG = UserPhotoLoader.class.getSimpleName();

    /**
     * Created on the first getInstance call; the context passed to any later call is ignored.
     */
    private static UserPhotoLoader sInstance;

    private Context mContext;
    private Handler mBackgroundHandler;
    /**
     * Bound to the looper of the thread that created the instance, which is where callbacks run.
     */
    private Handler mMainHandler;

    interface UserProfileLoad {
        void onUserProfileLoaded(Bitmap pic);
    }

    /**
     * Synchronized so that two threads cannot each create an instance, each with its own
     * background thread.
     */
    public static synchronized UserPhotoLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserPhotoLoader(context);
        }
        return sInstance;
    }

    private UserPhotoLoader(Context context) {
        // Keeps the application context rather than the caller's, so a cached activity is not held
        // by the singleton.
        mContext = context.getApplicationContext();
        // This thread is started once for the process, and every loadPhoto job is queued on its
        // looper.
        HandlerThread ht = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        mBackgroundHandler = new Handler(ht.getLooper());
        mMainHandler = new Handler();
    }

    public void loadPhoto(final UserProfileLoad callback, final String userEmail) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadPhoto");
                try {
                    Bitmap pic = null;
                    Log.d(TAG, "userEmail" + userEmail);
                    Cursor c = null;

                    ContentResolver cr = mContext.getContentResolver();
                    // Without the permission, c stays null. The contact lookup is then skipped and
                    // the default icon is used.
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        Uri lookupUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                        String[] mProjection = {
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_THUMBNAIL_URI,
                        };

                        // Selects Email data rows whose DATA1 column (the address) equals
                        // userEmail exactly. The address is passed as a bound argument, not pasted
                        // into the SQL.
                        c = cr.query(lookupUri, mProjection,
                                Contacts.Data.DATA1 + " = ?", new String[]{userEmail}, null);
                        Log.d(TAG, "permission granted already");
                    }

                    if (c != null) {
                        if (c.moveToFirst()) {
                            Log.d(TAG, "c.getString(c.getColumnIndex(Email.DISPLAY_NAME_PRIMARY)"
                                    + c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));
                            // Tries the matching rows in order until one yields a bitmap. For
                            // example, if two contacts share the address and the first has no
                            // thumbnail, the second one's thumbnail is used.
                            do {
                                String photoThumbPath = c.getString(c.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));

                                Log.d(TAG, "c.getString(c.getColumnIndex(Email.DISPLAY_NAME_PRIMARY)"
                                        + c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));

                                if (photoThumbPath != null) {
                                    Uri photo_thumb_uri = Uri.parse(photoThumbPath);
                                    InputStream is = null;
                                    try {
                                        is = cr.openInputStream(photo_thumb_uri);
                                        // decodeStream returns null for data it cannot decode,
                                        // which keeps the loop moving to the next row.
                                        pic = BitmapFactory.decodeStream(is);
                                    } catch (final FileNotFoundException e) {
                                    } finally {
                                        // The stream is closed on every path, even when decoding
                                        // fails.
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (final IOException e) {
                                            }
                                        }
                                    }
                                }
                            } while (pic == null && c.moveToNext());
                        } else {
                            Log.d(TAG, "no matching records found");
                        }
                        c.close();
                    }

                    // Used when there is no permission, no matching row, or no thumbnail that
                    // decodes.
                    if (pic == null) {
                        pic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cards_icon_user);
                    }

                    // Rounding is done on the background thread, so the main thread only sets the
                    // finished bitmap.
                    final Bitmap userPhoto = MotoId.getRoundBitmapFrom(mContext, pic);

                    // The callback is posted to the main handler so it can update views safely.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUserProfileLoaded(userPhoto);
                        }
                    });
                } catch (OperationCanceledException oce) {
                    // Do nothing.
                } catch (Exception e) {
                    // Any other failure skips the callback, so the caller keeps its default image,
                    // and the account settings screen is opened instead.
                    e.printStackTrace();
                    openMotoAccountSettings();
                }
            }
        });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from the application
     * context, not an activity.
     */
    private void openMotoAccountSettings() {
        MotoAccountManager mam = MotoAccountManager.get(mContext.getApplicationContext());
        Intent intent = mam.newAccountSettingsIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
