/*
 * Tests PermissionActivity, which is opened by an intent naming what to ask for. For a calendar
 * request it must ask the system, finish once granted, and make PermissionsDataProvider push one
 * PERMISSION update to a subscribed face. For a location request it must restart
 * LocationProviderService, then ask WeatherComplicationProvider to update the complication whose
 * id came in the intent. A refused location must lead only to that complication update.
 * startedServices drains the recorded service starts, leaving out BluetoothService.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.wearable.complications.ComplicationProviderService;

import com.motorola.loop.complications.WeatherComplicationProvider;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.permissions.PermissionsDataProvider;
import com.motorola.loop.location.LocationProviderService;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime-permission helper the faces and complications open: the permission is asked for,
 * and once granted the faces' permission data and the weather complication are refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
    }

    @Test
    public void grantedCalendarPermissionReachesTheFaces() {
        // Collects each update the provider pushes; exactly one is expected after the grant.
        final List<ComplicationData> faceGot = new ArrayList<>();
        PermissionsDataProvider provider = new PermissionsDataProvider(mApp);
        // The provider is started and subscribed before the activity opens, so it is listening
        // when the grant comes.
        provider.startDataProvider(mApp);
        // null goes in as the first argument; only the client's onUpdate matters here.
        provider.subscribeClient(null, new IDataProviderClient() {
            @Override
            public void onUpdate(ComplicationData data) {
                faceGot.add(data);
            }

            @Override
            public void onStart(int error_code, ComplicationData.Type type) {
            }

            @Override
            public void onStop(int error_code, ComplicationData.Type type) {
            }
        });

        Intent ask = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_PERMISSION")
                .putExtra("com.motorola.loop.permission", Manifest.permission.READ_CALENDAR);
        // setup() runs create, start and resume, so the permission request has been made by the
        // time the assertion reads it.
        PermissionActivity activity =
                Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // the user allows it
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The grant is recorded in the shadow before the result arrives, so a later permission
        // check agrees with the result array; these tests use request code 1 for calendar and 0
        // for location.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CALENDAR},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Idling lets an update posted to the main looper reach the face before it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, faceGot.size());
        assertEquals(ComplicationData.Type.PERMISSION, faceGot.get(0).getType());
    }

    @Test
    public void grantedLocationRestartsLocationAndRefreshesTheComplication() {
        // The complication id 7 travels in the intent and must come back in the update request's
        // id array.
        Intent ask = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_LOCATION_PERMISSION")
                .putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", 7);
        PermissionActivity activity =
                Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(0,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // Order matters: the location service must be started first (index 0), and the weather
        // complication update second (index 1).
        List<Intent> started = startedServices();
        assertEquals(LocationProviderService.class.getName(),
                started.get(0).getComponent().getClassName());
        Intent update = started.get(1);
        assertEquals(WeatherComplicationProvider.class.getName(),
                update.getComponent().getClassName());
        // EXTRA_COMPLICATION_IDS must hold 7 as its first id.
        assertEquals(7, update.getIntArrayExtra(
                ComplicationProviderService.EXTRA_COMPLICATION_IDS)[0]);
    }

    @Test
    public void refusedPermissionChangesNothing() {
        final List<ComplicationData> faceGot = new ArrayList<>();
        Intent ask = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_LOCATION_PERMISSION")
                .putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", 7);
        PermissionActivity activity =
                Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // No grant in the shadow and PERMISSION_DENIED in the result, so the location service must
        // not be started.
        activity.onRequestPermissionsResult(0,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = startedServices();
        // only the complication is asked to show its no-permission state again
        assertEquals(1, started.size());
        // The single start must be the weather complication's update request.
        assertEquals(WeatherComplicationProvider.class.getName(),
                started.get(0).getComponent().getClassName());
    }

    /** The watch-face services started, leaving out the phone role's Bluetooth service. */
    private List<Intent> startedServices() {
        // Draining empties Robolectric's record, so a later call returns only starts made after
        // this one.
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(mApp).getNextStartedService()) != null) {
            // Compared by class name; all other services are kept in the order they were started.
            if (!BluetoothService.class.getName().equals(i.getComponent().getClassName())) {
                started.add(i);
            }
        }
        return started;
    }
}
