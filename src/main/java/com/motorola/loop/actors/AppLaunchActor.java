/*
 * A watch-face dial button that opens the app assigned to one complication slot and draws that
 * app's icon over the inherited background. The constructor finds the package for the slot, init
 * keeps the Context, and handleTouch uses both to start the app. If no launcher activity can be
 * resolved, the complication chooser opens instead and the engine is flagged to reload this face.
 */
package com.motorola.loop.actors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.motorola.loop.BaseEngine;
import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.touchTargets.TouchTargetConstants;
import com.motorola.loop.utils.AppUtil;

public class AppLaunchActor extends ComplicationTouchActor {
    private String packageName;
    private int iconResId;
    protected Context mContext;
    private int dialLocation;
    private String watchfaceName;

    /**
     * The no-argument instance from createActor has no package name, so a touch on it always falls
     * through to the chooser.
     */
    public AppLaunchActor() {
        super();
        setName("AppLaunchActor");
    }

    /**
     * Only "left", "center" and "right" select a package; any other string leaves packageName null
     * and the icon id at 0.
     */
    public AppLaunchActor(Actor.ActorParams actorParams,
                          WatchFaceDescription watchFaceDescription, String dialLocation) {

        if ("left".equals(dialLocation)) {
            packageName = watchFaceDescription.left;
        } else if ("center".equals(dialLocation)) {
            packageName = watchFaceDescription.center;
        } else if ("right".equals(dialLocation)) {
            packageName = watchFaceDescription.right;
        }

        if (packageName == null || packageName.isEmpty()) {
            Log.e("AppLaunchActor", "Not pakage name found in WatchFace decription.");
            assert (false);
        } else {
            iconResId = TouchTargetConstants.getDialIconResId(packageName);
        }

        // The string slot name is turned into the integer form that the chooser call in
        // launchApplication expects.
        this.dialLocation = ComplicationActor.compLocationToInt(dialLocation);
        this.watchfaceName = watchFaceDescription.watchface;
    }

    @Override
    public Actor createActor() {
        return new AppLaunchActor();
    }

    /**
     * Builds the model for the "bg" and "icon" ids; any other id returns null.
     */
    @Override
    public Model initModel(Actor.ActorParams.ModelParams modelParams, Context context,
                           float aspectRatio) {
        Model model = null;

        if ("bg".equals(modelParams.id)) {
            model = super.initModel(modelParams, context, aspectRatio);

        } else if ("icon".equals(modelParams.id)) {
            final float pointsFromCenter = 0;
            final float iconScale = 36;

            model = new BitmapModel(this);
            BitmapModel bitmapModel = (BitmapModel) model;

            // Sets the icon at the dial's vertical centre (offset 0) and 36 units square,
            // overwriting the shared params before init reads them.
            modelParams.transform.position[1] = pointsFromCenter;
            modelParams.transform.scale[0] = iconScale;
            modelParams.transform.scale[1] = iconScale;
            bitmapModel.init(modelParams, context);

            // Decodes the icon found in the constructor; textures must be loaded after the bitmap
            // is set, or there is nothing to upload.
            bitmapModel.setBitmap(BitmapFactory.decodeResource(context.getResources(), iconResId));
            bitmapModel.loadTextures(context);

        }

        return model;
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        // Kept before super.init so the Context is already stored while the base class sets up.
        mContext = context;

        super.init(actorParams, context, watchFace);
    }

    @Override
    public void update(Event event) {
        super.update(event);
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        // Runs on every touch, after the base class has handled it.
        launchApplication(packageName);
    }

    /**
     * Uses the launch intent only to learn the launcher class name, then starts a fresh
     * MAIN/LAUNCHER intent for that component. NEW_TASK is needed because the Context is not an
     * Activity.
     */
    private void launchApplication(String pkgName) {
        final Context context = mContext;

        Intent mIntent = pkgName == null ? null
                : context.getPackageManager().getLaunchIntentForPackage(pkgName);

        boolean needShowSettings = false;

        String className = null;
        if (mIntent != null) {
            ComponentName componentName = mIntent.getComponent();
            if (componentName != null) {
                className = componentName.getClassName();
            } else {
                Log.d("AppLaunchActor", "can't find launcher activity for : " + pkgName);
                needShowSettings = true;
            }
        } else {
            Log.d("AppLaunchActor", "can't find launch intent for : " + pkgName);
            needShowSettings = true;
        }

        if (className != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(pkgName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Log.d("AppLaunchActor", "name of component is null");
            // The missing-class case also covers the two earlier failures, so needShowSettings may
            // already be true here.
            needShowSettings = true;
        }

        if (needShowSettings) {
            // Lets the user pick an app for this slot, and marks the face for reloading so the new
            // choice is picked up.
            AppUtil.launchComplicationActivity(context, watchfaceName, dialLocation);

            BaseEngine.mNeedUpdateWatchFace = true;
            BaseEngine.mUpdateWatchFaceName = watchfaceName;
        }
    }
}
