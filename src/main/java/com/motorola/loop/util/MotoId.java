package com.motorola.loop.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.loop.AppConstants;
import com.motorola.loop.plugininterface.R;

/**
 * Static helpers around the Motorola account and its user details.
 */
public class MotoId {

    private static final String TAG = Log.TAG + MotoId.class.getSimpleName();
    /**
     * Kept only in memory, so the bypass resets when the process restarts.
     */
    private static boolean mSignInBypassed = false;

    /**
     * get MotoId Email
     *
     * @return if the user has already sign in, return accound name; else return null
     */
    public static String getMotoIdEmail(Context ctx) {
        String accountName = null;
        MotoAccount account = getMotoAccount(ctx);
        if (account != null) {
            try {
                accountName = account.getLogin();
            } catch (AccountNotFoundException e) {
                // ignored, null is returned
            }
        }
        return accountName;
    }

    public static String getMotoIdLogin(Context ctx) {
        return AppMotoAccount.getLogin();
    }

    /**
     * get MotoAccount object
     *
     * @return if the user has already sign in, return a MotoAccount; else return null
     */
    public static MotoAccount getMotoAccount(Context ctx) {
        MotoAccountManager manager = getMotoAccountManager(ctx);
        // Returns null when there is no account manager or no signed-in account.
        return manager != null ? getMotoAccountManager(ctx).getAccount() : null;
    }

    private static MotoAccountManager getMotoAccountManager(Context context) {
        return MotoAccountManager.get(context);
    }

    /**
     * start moto id editor app
     */
    public static void startMotoIdEditor(Context ctx) {
        // start moto id editor app
        Log.d(TAG, "show Motorola ID settings");
        ctx.startActivity(getMotoAccountManager(ctx).newAccountSettingsIntent());
    }

    /**
     * get intent to create MotoId
     *
     * @param selectedEmail MotoId to be created with this email
     * @return intent to signIn
     */
    public static Intent getAddAccountIntent(String selectedEmail, Context context) {
        Log.d(TAG, "start create Motorola ID flow");
        Intent intent = getMotoAccountManager(context).newCreateAccountIntent
                (MotoAccount.Provider.Google, selectedEmail, false);
        return intent;
    }

    /**
     * get round bitmap to be shown in main screen
     *
     * @param bitmap   original bitmap to be cropped
     * @return round bitmap
     */
    public static Bitmap getRoundBitmapFrom(Context ctx, Bitmap bitmap) {
        // Scales the source to the mask's size, so a source with a different aspect ratio is
        // stretched. The mask's alpha then cuts out the visible shape.
        Resources resources = ctx.getResources();

        Bitmap mask = BitmapFactory.decodeResource(resources,
                R.drawable.thumbnail_mask);

        int bitmapWidth = mask.getWidth();
        int bitmapHeigth = mask.getHeight();

        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeigth, false);
        Bitmap roundBitmap = Bitmap.createBitmap(bitmapWidth,
                bitmapHeigth, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the photo pixels already drawn, scaled by the mask's alpha, and never draws
        // the mask's colours.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Canvas c = new Canvas(roundBitmap);
        // Order matters: the photo must be drawn first so it becomes the destination that the mask
        // clips.
        c.drawBitmap(bitmap1, 0f, 0f, null);
        c.drawBitmap(mask, 0f, 0f, paint);
        if (bitmap1 != bitmap) {
            bitmap1.recycle();
        }

        return roundBitmap;
    }

    /**
     * Sets a flag to bypass sign-in. The flag only takes effect
     * when the app is debuggable.
     */
    public static void setSignInBypassed(boolean bypassed) {
        // In non-debuggable builds this call is ignored, and isSignInBypassed stays false.
        if (AppConstants.isDebuggable()) {
            mSignInBypassed = bypassed;
        }
    }

    public static boolean isSignInBypassed() {
        return (AppConstants.isDebuggable() && mSignInBypassed);
    }

    /**
     * Returns the first space-separated word of the full name, capped at 25 characters. For
     * example, "first last" gives "first". A missing name gives null.
     */
    public static String getUserName(Context context) {
        String fullName = getFullUserName(context);
        if (fullName != null) {
            String[] names = fullName.split(" ");
            fullName = names[0];
        }

        int maxLength = MAX_USER_NAME_LENGTH;

        if (!TextUtils.isEmpty(fullName) && fullName.length() > maxLength) {
            fullName = fullName.substring(0, maxLength);
        }

        return fullName;
    }

    /**
     * Capped at 70 characters. A null or empty name is returned unchanged.
     */
    public static String getFullUserName(Context context) {
        String userName = AppMotoAccount.getUserName();

        if (!TextUtils.isEmpty(userName) && userName.length() > MAX_USER_FULL_NAME_LENGTH) {
            userName = userName.substring(0, MAX_USER_FULL_NAME_LENGTH);
        }
        return userName;
    }

    /**
     * Adds the listener to the account manager. Nothing here removes it.
     */
    public static void registerAccountLister(Context c, MotoAccountManager.AccountChangeListener
            listener) {
        getMotoAccountManager(c).addAccountChangeListener(listener);
    }

    private static final int MAX_USER_NAME_LENGTH = 25;
    private static final int MAX_USER_FULL_NAME_LENGTH = 70;
}
