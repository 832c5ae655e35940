package com.motorola.loop.actors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Log;

/**
 * Base class for buttons which can request a permission if not already allowed
 */
public abstract class RequestPermissionsButtonActor extends ComplicationTouchActor {
    private static final String TAG = RequestPermissionsButtonActor.class.getSimpleName();

    protected Context mContext;

    public RequestPermissionsButtonActor() {
        setName(TAG);
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams params, Context context, float alpha) {
        Model model = null;

        if ("icon".equals(params.id)) {

            BitmapModel bitmapModel = new BitmapModel(this);
            model = bitmapModel;
            bitmapModel.init(params, context);
            // Runs while super.init builds the models, so mContext must already be set.
            bitmapModel.setBitmap(getPermissionErrorBitmap());
            bitmapModel.setAlpha(alpha);

        } else {
            model = super.initModel(params, context, alpha);
        }
        return model;
    }

    /**
     * Bitmap to be shown on error state.
     *
     * @return Bitmap to be shown on error state.
     */

    public Bitmap getPermissionErrorBitmap() {
        return BitmapFactory.decodeResource(mContext.getResources(), getPermissionErrorResourceId());
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        // Must come before super.init, because the icon model reads mContext through
        // getPermissionErrorBitmap.
        mContext = context;
        super.init(params, context, watchFace);

        // The button shows only while the permission is missing. It subscribes to
        // PERMISSION_CHANGE only in that case, so a permission granted at init is never watched.
        if (hasPermission()) {
            mEnabled = false;
        } else {
            mEnabled = true;
            watchFace.subscribe(Event.Type.PERMISSION_CHANGE, this);
            BitmapModel icon = (BitmapModel) getModel("icon");
            icon.setBitmap(getPermissionErrorBitmap());
            icon.loadTextures(mContext);
        }
    }

    /**
     * Watch for permissions state change.
     *
     * @param event PermissionChange event.
     */

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case PERMISSION_CHANGE:
                // Retail mode keeps the button hidden even without the permission. The hook then
                // runs whenever the button ends up hidden.
                if (!hasPermission() && !AppUtil.isRetailModeEnabled(mContext)) {
                    mEnabled = true;
                    BitmapModel icon = (BitmapModel) getModel("icon");
                    icon.setBitmap(getPermissionErrorBitmap());
                    icon.loadTextures(mContext);
                } else {
                    mEnabled = false;
                    permissionChangedToEnabled();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the activity that requests the permission.
     */

    private void requestPermissions() {
        Log.d(TAG, "Requesting for permisssions");
        Intent startIntent = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_PERMISSION");
        startIntent.putExtra("com.motorola.loop.permission", getPermission());
        // Required when starting an activity from the application context rather than from an
        // activity.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.getApplicationContext().startActivity(startIntent);
    }

    private boolean hasPermission() {
        if (ContextCompat.checkSelfPermission(mContext, getPermission())
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void permissionChangedToEnabled() {
        // Can be implemented by subclass.  Triggers when a permission transitions from
        // false to true.
    }

    /**
     * Requests the permission on touch if it is not granted yet.
     */

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        Log.d(TAG, "Inside handleTouch");
        // Permission is rechecked on every touch. The button stays shown after a request until a
        // PERMISSION_CHANGE event hides it.
        if (!hasPermission()) {
            Log.d(TAG, "Need to request permisison");
            requestPermissions();
            mEnabled = true;
        } else {
            Log.d(TAG, "Already has permisison");
            mEnabled = false;
        }
    }

    /**
     * To be implemented by child class.  Returning apropriate permission.
     *
     * @return name of the apropriate manifest permission
     */
    public abstract String getPermission();

    /**
     * To be implemented by child class.  Returning apropriate resource ID.
     *
     * @return resouce id for error icon
     */
    public abstract int getPermissionErrorResourceId();
}
