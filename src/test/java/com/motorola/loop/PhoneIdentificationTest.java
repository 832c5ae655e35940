/*
 * Tests how the watch identifies a connecting phone over Bluetooth GATT. gattPhone registers a
 * device as GATT-connected and captures each link the watch opens to it. phoneConnects joins a
 * phone peer and runs each PhoneIdentificationIntentService start by hand. The tests then offer
 * the ANCS service for discovery and signal the link as connected. The watch must then count as
 * connected to iOS, disable CustomActivity and close the link, even when a second phone's
 * discovery fails last.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.utils.AppUtil;
import com.motorola.transport.TransportHandlerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * When the phone connects, the watch identifies it: a GATT-connected phone whose GATT server
 * offers the ANCS service is an iPhone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneIdentificationTest {
    @After
    public void tearDown() throws Exception {
        // Resets the transport so the connected phone peer does not carry over into the next test.
        TransportHandlerTest.resetTransport();
    }

    /**
     * The ANCS service UUID; a phone whose GATT server offers it is the one to be taken as an
     * iPhone.
     */
    private static final UUID ANCS = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");

    /** A GATT-connected phone whose new link to the watch is handed to {@code links}. */
    private static BluetoothDevice gattPhone(Application app, String address, List<BluetoothGatt> links) {
        // The adapter hands back a device for the address, and the interceptor adds each
        // BluetoothGatt the watch opens to it to links.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(phone).setGattConnectionInterceptor(links::add);
        // Listed as connected under GATT, so a query for connected GATT devices finds this phone.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, phone);
        return phone;
    }

    private static void phoneConnects(Application app) throws Exception {
        // This peer has no callbacks, only the handheld_device capability; idling delivers its
        // connection to the watch.
        WearableNetwork.connectPeer(app, "phone-1", "Phone", "handheld_device");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Only PhoneIdentificationIntentService starts are run, via onHandleIntent on this thread;
        // all other starts are drained and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && PhoneIdentificationIntentService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PhoneIdentificationIntentService.class, intent)
                        .create().get().onHandleIntent(intent);
            }
        }
    }

    @Test
    public void phoneWithAncsIsIdentifiedAsIOS() throws Exception {
        Application app = TransportHandlerTest.watch();
        List<BluetoothGatt> links = new ArrayList<>();
        BluetoothDevice phone = gattPhone(app, "11:22:33:44:55:66", links);
        phoneConnects(app);
        // The phone's services can be discovered once the watch's own link to it is up.
        shadowOf(links.get(0)).addDiscoverableService(
                new BluetoothGattService(ANCS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // Reporting the link as up is expected to start discovery, which then finds the ANCS
        // service.
        shadowOf(links.get(0)).notifyConnection(phone.getAddress());

        assertTrue(AppUtil.isWatchConnectedToIOS(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, CustomActivity.class)));
        // The link must be closed once identification is done.
        assertTrue(shadowOf(links.get(0)).isClosed());
    }

    /** A phone whose discovery fails last still ends the identification with what was found. */
    @Test
    public void failedDiscoveryOfTheLastPhoneStillCompletes() throws Exception {
        Application app = TransportHandlerTest.watch();
        List<BluetoothGatt> iPhoneLinks = new ArrayList<>();
        List<BluetoothGatt> otherLinks = new ArrayList<>();
        BluetoothDevice iPhone = gattPhone(app, "11:22:33:44:55:66", iPhoneLinks);
        gattPhone(app, "11:22:33:44:55:77", otherLinks);
        phoneConnects(app);
        BluetoothGatt iPhoneLink = iPhoneLinks.get(0);
        BluetoothGatt otherLink = otherLinks.get(0);
        shadowOf(iPhoneLink).addDiscoverableService(
                new BluetoothGattService(ANCS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(iPhoneLink).notifyConnection(iPhone.getAddress());
        // The other phone's discovery fails with GATT_FAILURE after the iPhone's discovery
        // succeeded, making the failure the last result to come in.
        shadowOf(otherLink).getGattCallback().onServicesDiscovered(otherLink, BluetoothGatt.GATT_FAILURE);

        // The earlier ANCS result must still count, and the failed link must be closed as well.
        assertTrue(AppUtil.isWatchConnectedToIOS(app));
        assertTrue(shadowOf(otherLink).isClosed());
    }
}
