package com.motorola.loop.ui.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.location.BestAvailableLocation;
import com.motorola.loop.location.LocationProviderManager;
import com.motorola.loop.plugin.Device;

import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.ui.signin.MotoIDAccountListener;
import com.motorola.loop.util.EulaHelper;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.PermissionsUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;

/**
 * Test set-up shared by the device tests: Bluetooth turned on and the permissions the user grants
 * (the host's phone has Bluetooth LE: PhoneHost), a welcomed user signed in with a Moto ID, and
 * fresh process-wide singletons (the launcher's one-time scan).
 */
public final class Devices {

    public static Context phoneWithBluetooth() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                PermissionsUtils.MUST_PERMISSIONS);
        resetStatic(LauncherActivity.class, "sPerformedSearch", false);
        resetStatic(LocationProviderManager.class, "sInstance", null);
        resetStatic(BestAvailableLocation.class, "sInstance", null);
        return ctx;
    }

    /** The state the sign-in screen leaves behind: welcomed, Moto ID account, accepted EULA. */
    public static Context signedIn() throws Exception {
        Context ctx = phoneWithBluetooth();
        ctx.getSharedPreferences("moto_account", Context.MODE_PRIVATE).edit()
                .putString("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
                        "ann@example.com").commit();
        LoopPreference.get().setupCfg(ctx, "WelcomeCfg", true);
        MotoIDAccountListener.signIn(ctx);
        EulaHelper.setEula(ctx, PluginManager.get().getEnabledProductPermissions());
        return ctx;
    }

    /** An accessory in radio range, as Robolectric's Bluetooth shadows present it. */
    public static BluetoothDevice accessory(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(type);
        return device;
    }

    /** A device of the given product as its registration stores it after a scan. */
    public static Device<?> stored(String productId, String address, String name, int type) {
        Bundle extras = new Bundle();
        extras.putParcelable("com.motorola.device.delegate.extra.DEVICE",
                new BluetoothDeviceDelegate(accessory(address, name, type)));
        return PluginManager.get().getProductForProductId(productId)
                .registerDeviceInfo(RuntimeEnvironment.getApplication(), address, extras);
    }

    private static void resetStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field f = clazz.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
