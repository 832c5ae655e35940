/*
 * Hosts the add-device setup flow, with one fragment filling the whole content area. On first
 * creation it reads a "device_id" extra and asks PluginManager for that device and its product. If
 * a product is found, it shows that product's root setup fragment aimed at the device; otherwise
 * it shows SelectProductFragment so the user can pick a product. When the setup fragment reports
 * completion, the activity closes itself and opens the device detail screen. It also handles
 * permission results, recording that one arrived and showing a dialog when the check fails.
 */
package com.motorola.loop.ui.adddevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.setup.BaseAddDeviceFragment;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.util.PermissionsUtils;
import com.motorola.targetnotif.R;

public class AddDeviceActivity extends ActionBarActivity implements BaseAddDeviceFragment.OnAddDeviceListener,
        PermissionsUtils.PermissionsActivityInterface {
    private boolean mResumingFromPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the setup flow of the requested device's product, or the product picker if there is none
        if (savedInstanceState == null) {
            // The -1 fallback is looked up when there is no intent or no extra. A null product
            // from that lookup sends the flow to the product picker branch.
            long deviceId = -1;
            if (getIntent() != null) {
                deviceId = getIntent().getLongExtra("device_id", -1);
            }
            Device existingDevice = PluginManager.get().getDeviceForInternalId(deviceId);
            Product p = PluginManager.get().getProductForDevice(existingDevice);
            if (p != null) {
                BaseAddDeviceFragment addDeviceFragment = p.getAddDeviceRootFragment();
                addDeviceFragment.setTargetDevice(existingDevice);
                getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, addDeviceFragment)
                            .commit();
            } else {
                SelectProductFragment frag = (SelectProductFragment) Fragment.instantiate(this, SelectProductFragment.class.getName());
                getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, frag)
                            .commit();
            }
        }
    }

    @Override
    public void onAddDeviceFinished(Device info) {
        // Finishing first keeps the setup screen out of the back stack, so Back from the detail
        // screen does not return here. The activity can still start the next screen after
        // finish().
        finish();
        DeviceDetailActivity.doDeviceDetailFlow(this, info);
        // Records a PRODUCT_ADDED check-in event tagged with the new device's product name.
        CheckinManager.getInstance(this).logDeviceOp("PRODUCT_ADDED", info.productName, null, 0L);
    }

    @Override
    public Product getProduct(String productId) {
        return PluginManager.get().getProductForProductId(productId);
    }

    /**
     * Entry point used by other screens: passes the device's internal _id as the "device_id" extra
     * that onCreate reads, then swaps in the fade-out-top exit animation.
     */
    public static void doSetupDeviceFlow(Activity context, Device<?> selectedDevice) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        intent.putExtra("device_id", selectedDevice._id);
        context.startActivity(intent);
        context.overridePendingTransition(0, R.anim.fade_out_top);
    }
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
        return PermissionsUtils.MUST_PERMISSIONS;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set before the result is checked, so isResumingFromPermission reports true whether the
        // permissions were granted or denied. Only setResumingFromPermission clears it again.
        mResumingFromPermission = true;
        if (!PermissionsUtils.onRequestPermissionsResultUtils(requestCode, permissions, grantResults)) {
            // Permission denied:
            Bundle extras = new Bundle();
            extras.putBoolean("RAT", false);
            PermissionsUtils.showPermissionDialog(this, extras);
        }
    }
}
