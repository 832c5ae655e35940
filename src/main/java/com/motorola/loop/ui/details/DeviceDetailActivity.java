/*
 * Shows the detail screen for one device, identified by the "device_id" long extra. It places a
 * DeviceDetailFragment in the detail container, and launchFragment swaps further fragments in on a
 * back stack. The id is saved under "curr_device_id" and read back on re-creation. It also decides
 * which permission set is requested: the watch set when the device's product name is "moto360",
 * the must-have set otherwise. The static doDeviceDetailFlow overloads start this screen, using
 * shared-element scene transitions on Lollipop and later and slide animations before that. The
 * toolbar helpers switch between transparent, fading and solid title styles, adjusting the content
 * padding to match.
 */
package com.motorola.loop.ui.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import com.motorola.loop.cards.BaseSubfragmentCard;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.PermissionsUtils;
import com.motorola.targetnotif.R;

public class DeviceDetailActivity extends ActionBarActivity implements BaseSubfragmentCard.FragmentLauncher,
        PermissionsUtils.DeviceTypeInterface, PermissionsUtils.PermissionsActivityInterface {
    /**
     * Every startActivity(Intent) call made on this activity applies the fade-top animation pair
     * right after the launch.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in_top, R.anim.fade_out_top);
    }

    /**
     * Boxed so that a missing value is possible. Long.MIN_VALUE marks that the launching intent
     * carried no id, and getCurrentDeviceName treats that as having no device.
     */
    private Long             mDeviceId;
    private boolean          mResumingFromPermission = false;
    private Toolbar         mToolBar;
    private View mMainContent;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Zero content insets let the title and the screen's content line up with the toolbar's
        // edges.
        mToolBar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(mToolBar);
        mMainContent = findViewById(com.motorola.loop.R.id.device_detail_container);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The fragment receives the same id through its arguments, including the
            // Long.MIN_VALUE sentinel when the extra is absent.
            mDeviceId = getIntent().getLongExtra("device_id", Long.MIN_VALUE);
            args.putLong("device_id", mDeviceId);
            DeviceDetailFragment mainFragment = new DeviceDetailFragment();
            mainFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(com.motorola.loop.R.id.device_detail_container, mainFragment)
                    .commit();
        } else {
            // Reads the value written in onSaveInstanceState; Bundle.getLong yields 0 if the key
            // is missing.
            mDeviceId = savedInstanceState.getLong("curr_device_id");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back first undoes launchFragment steps. For example, after one launchFragment the count
        // is 1, so the pop returns to DeviceDetailFragment; at 0 the activity itself closes.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            popFragment();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            // Before Lollipop there is no scene transition to reverse, so a slide-right animation
            // is applied after the default back handling.
            super.onBackPressed();
            overridePendingTransition(com.motorola.loop.R.anim.slide_in_right_activity,
                    com.motorola.loop.R.anim.slide_out_right_activity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like Back, including popping launched
                // fragments.
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Plain launch with a slide-left animation and no shared elements, on every API level.
     */
    public static void doDeviceDetailFlow(Activity context, Device<?> info) {
        Intent intent = new Intent(context, DeviceDetailActivity.class);
        intent.putExtra("device_id", info._id);
        context.startActivity(intent);
        context.overridePendingTransition(com.motorola.loop.R.anim.slide_in_left_activity,
                com.motorola.loop.R.anim.slide_out_left_activity);
    }

    public static void doDeviceDetailFlow(Activity context, Device<?> info, View sceneOriginalSharedElem) {
        Intent intent = new Intent(context, DeviceDetailActivity.class);
        intent.putExtra("device_id", info._id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions
                    .makeSceneTransitionAnimation(context, android.util.Pair.create(sceneOriginalSharedElem,
                            "PRODUCT_IMAGE" + info._id));
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
            context.overridePendingTransition(com.motorola.loop.R.anim.slide_in_left_activity,
                    com.motorola.loop.R.anim.slide_out_left_activity);
        }
    }

    /**
     * Takes caller-built view/name pairs and passes them unchanged to
     * makeSceneTransitionAnimation; older API levels ignore them and slide instead.
     */
    public static void doDeviceDetailFlow(Activity context, Device<?> info, android.util.Pair... sharedElements) {
        Intent intent = new Intent(context, DeviceDetailActivity.class);
        intent.putExtra("device_id", info._id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions
                    .makeSceneTransitionAnimation(context, sharedElements);
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
            context.overridePendingTransition(com.motorola.loop.R.anim.slide_in_left_activity,
                    com.motorola.loop.R.anim.slide_out_left_activity);
        }
    }

    @Override
    public void launchFragment(Fragment f) {
        // addToBackStack makes each replacement reversible by popFragment and by Back.
        // setCustomAnimations comes before replace because animations only apply to operations
        // added after them.
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.animator.fragment_fade_in,R.animator.fragment_fade_out)
                .replace(com.motorola.loop.R.id.device_detail_container, f)
                .commit();
    }

    public void popFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * With the toolbar transparent and no top padding, the content is drawn underneath the
     * toolbar.
     */
    public void setTitleTransparent() {
        getSupportActionBar().setTitle("");
        mToolBar.setBackgroundResource(android.R.color.transparent);
        mMainContent.setPadding(0, 0, 0, 0);
        getSupportActionBar().show();
    }

    public void setTitlePrimaryColor(String title, float factor) {
        getSupportActionBar().setTitle(title);
        int fgcolor = getResources().getColor(com.motorola.loop.R.color.white);
        // factor scales the white title's opacity; 0.5 gives (int) 127.5 = 127, and 1.0 gives 255.
        int alpha = (int) (0xff * factor);
        fgcolor = Color.argb(alpha, Color.red(fgcolor), Color.green(fgcolor), Color.blue(fgcolor));
        // Only an exact 1.0 switches to the solid primary background. Any smaller factor, such as
        // 0.99, keeps the toolbar transparent while the title fades.
        if (factor == 1.0) {
            mToolBar.setBackgroundColor(getResources().getColor(com.motorola.loop.R.color.primary_color));
        } else {
            mToolBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        mToolBar.setTitleTextColor(fgcolor);
        mMainContent.setPadding(0, 0, 0, 0);
        getSupportActionBar().show();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
        mToolBar.setBackgroundResource(com.motorola.loop.R.color.primary_color);
        // The solid style pushes the content down by the action bar height so it starts below the
        // opaque toolbar.
        mMainContent.setPadding(0, getActionBarHeightPx(), 0, 0);
        getSupportActionBar().show();
    }

    public int getActionBarHeightPx() {
        int height = 0;
        final TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, the height stays 0 and setActionBarTitle
        // applies no top padding.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return height;
    }

    // PermissionsActivityInterface
    @Override
    public boolean isResumingFromPermission() {
        return mResumingFromPermission;
    }

    @Override
    public void setResumingFromPermission(boolean val) {
        mResumingFromPermission = val;
    }


    @Override
    public String[] getPermissionsRequestArray() {
        // The watch set is chosen only when the current device resolves to a "moto360" product
        // name; an unknown or missing device gets the must-have set.
        return (isCurrentDeviceWatch()) ? PermissionsUtils.XCLOCK_PERMISSIONS : PermissionsUtils.MUST_PERMISSIONS;
    }


    private String getCurrentDeviceName() {
        // mDeviceId is null before onCreate assigns it; both that case and the Long.MIN_VALUE
        // sentinel skip the plugin lookup.
        if (mDeviceId == null || mDeviceId == Long.MIN_VALUE) {
            return null;
        }

        Device<?> device = PluginManager.get().getDeviceForInternalId(mDeviceId);
        if (device != null) {
            return device.productName;
        }

        return null;
    }

    // DeviceTypeInterface
    @Override
    public boolean isCurrentDeviceWatch() {
        String deviceName = getCurrentDeviceName();
        // The match ignores case, so a product name of "Moto360" also counts as a watch.
        return (deviceName != null && deviceName.equalsIgnoreCase("moto360"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set whatever the outcome, so isResumingFromPermission reports that a permission result
        // arrived. A failed check additionally shows the permission dialog.
        mResumingFromPermission = true;
        if (!PermissionsUtils.onRequestPermissionsResultUtils(requestCode, permissions, grantResults)) {
            // Permission denied:
            Bundle extras = new Bundle();
            extras.putBoolean("RAT", false);
            PermissionsUtils.showPermissionDialog(this, extras);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate's re-creation branch recover the same id without rereading the intent;
        // mDeviceId has been assigned in onCreate by this point.
        outState.putLong("curr_device_id", mDeviceId);
    }
}
