/*
 * Adapts the Sogou client to LocationClient, turning each LocationInfo into an android Location,
 * saving its latitude and longitude in Preferences and passing it to the current callback. Updates
 * start at a 30-second interval; the first fix after that switches the subscription to a 30-minute
 * interval, and a later startLocationUpdates call switches back to 30 seconds.
 */
package com.motorola.loop.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.clockwork.sogou.LocationInfo;
import com.google.android.clockwork.sogou.LocationRequest;
import com.google.android.clockwork.sogou.SgLocationClient;
import com.google.android.clockwork.sogou.SgLocationListener;
import com.motorola.loop.dataProviders.Preferences;

public class SogouLocationClient extends LocationClient implements SgLocationListener {

  private static final String TAG = "SogouLocationClient";
  private final SgLocationClient client;

  private final Context mContext;
  /**
   * True while the 30-second subscription waits for its first fix; onLocationChanged clears it
   * when it moves to the slow interval.
   */
  private boolean mNeedFastLocation = false;
  private boolean mListenerAdded = false;

  public SogouLocationClient(Context context) {
    super();
    client = SgLocationClient.create(context);
    mContext = context;
  }

  @Override
  public void startLocationUpdates(LocationCallback callback) {
    if (mLocationCallback != callback) {
      mLocationCallback = callback;
    }

    // The listener is added once; later calls replace the callback and, if the subscription has
    // moved to the slow interval, re-subscribe at the fast interval for another fast fix.
    if (!mListenerAdded || !mNeedFastLocation) {
      if (mListenerAdded) {
        client.removeListener(this);
      }
      mListenerAdded = true;
      //every 30 seconds
      LocationRequest request = LocationRequest.create().setIntervalMillis(30000);
      client.addListener(request, this);
    }
    mNeedFastLocation = true;
  }

  @Override
  public void close() {
    client.removeListener(this);
    client.close();
  }

  @Override
  public void onLocationChanged(LocationInfo locationInfo) {
    Log.d(TAG, "onLocationChanged LocationInfo =" + locationInfo);
    // Re-subscribes at 1800000 ms, 30 minutes, removing first so only one subscription exists for
    // this listener. Sequence: startLocationUpdates sets the flag, the first fix clears it here,
    // and later fixes skip this block.
    if (mNeedFastLocation) {
      //every 30 mins
      Log.d(TAG, "onLocationChanged Update LocationInfo period");
      client.removeListener(this);
      LocationRequest request = LocationRequest.create().setIntervalMillis(1800000);
      client.addListener(request, this);
      mNeedFastLocation = false;
    }

    // Uses the WGS84 degree fields rather than the GCJ02 ones; the time comes from getCreateTime,
    // which reads 0 when the service omits it.
    double lat = locationInfo.getLatitudeDegrees();
    double lon = locationInfo.getLongitudeDegrees();
    Location location = new Location("Sogou");
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(locationInfo.getAltitude());
    location.setAccuracy(locationInfo.getAccuracy());
    location.setBearing(locationInfo.getBearing());
    location.setSpeed(locationInfo.getSpeed());
    location.setTime(locationInfo.getCreateTime());

    Preferences.setLastLocation(mContext.getApplicationContext(), lat, lon);

    if (mLocationCallback != null) {
      mLocationCallback.onLocationChanged(location);
    }
  }

  @Override
  public void onLocationError(int i, String s) {
    // Errors are only logged; mLocationCallback is not notified.
    Log.e(TAG, "Locatoin error: " + i + ", " + s);
  }
}
