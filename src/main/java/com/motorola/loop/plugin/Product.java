/*
 * Defines the contract every product plugin implements: its id, names, images and help link; which
 * cards and menus it shows for a device; what the onboarding and ring-phone screens display; and
 * how devices are matched, registered, looked up and cleared. Two nested classes carry screen data
 * as plain public fields. The nested callback lets a product take part in an activity's options
 * menu for one device.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.setup.BaseAddDeviceFragment;
import com.motorola.loop.setup.BaseSummaryView;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

/**
 * Extends Serializable, so an implementation's instance fields must be serializable or marked
 * transient.
 */
public interface Product extends Serializable {
    /**
     * Holds the data for the onboarding screen; O2Product fills all six fields.
     */
    public class OnboardBundle {
        public String name;
        public int iconResId;
        public String description;
        public boolean enabled;
        public int setupImage;
        public String setupDescription;
    }

    /**
     * Holds the text, actions and icon for the ring-phone prompt; a product may return null
     * instead, as O2Product does.
     */
    public class RingPhoneBundle {
        public String description;
        public String title;
        public String actionPositive;
        public String actionNegative;
        public boolean actionAvailable;
        public int iconResId;
    }

    /**
     * Mirrors an activity's options-menu callbacks, with onPrepareOptionsMenu also receiving the
     * device.
     */
    public interface OptionsMenuCallBack {
        public void onCreateOptionsMenu(
                Menu menu, MenuInflater inflater);
        public void onPrepareOptionsMenu(Device<?> device, Menu menu);
        public boolean onOptionsItemSelected(MenuItem item);
    }

    public String getId();
    public String getFriendlyName(Context context);
    public int getImageId(Device<?> device);

    public void onSigninCompleted(Context context);

    public String getHelpLink();

    public Intent getActivityIntentForLaunchIntent(Context context, Intent launchIntent);

    public boolean isEnabled(Context context);
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> d, Context context);
    public OnboardBundle getOnboardBundle(Context context);
    public RingPhoneBundle getRingPhoneBundle(Context context);
    public BaseSummaryView getDeviceSummary(Context context, Device<?> d);
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> device, Context context);
    public boolean isDeviceProductMatch(String productString, Bundle bundle);
    public Device<?> getUniqueDevice(Context context);
    public Device<?> getDevice(Cursor cursor);
    public Device<?> registerDeviceInfo(Context context, String address, Bundle bundle);
    public void clearDevices(Context context);
    EnumSet<PrivacyPermission> getPermissions();
    public BaseAddDeviceFragment getAddDeviceRootFragment();
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device, Activity activity);
}
