/*
 * Picks the location backend: when the TransportHandler instance reports side wear as available it
 * returns a SogouLocationClient, otherwise a GmsLocationClient, building a new instance on every
 * call.
 */
package com.motorola.loop.location;

import android.content.Context;
import android.util.Log;

import com.motorola.transport.TransportHandler;

public class LocationClientFactory {

  private static final String TAG = LocationClientFactory.class.getName();

  public static LocationClient getNewLocationClient(Context context) {
    LocationClient locationClient;

    if (TransportHandler.getInstance(context).isSideWearAvailable(context)) {
      Log.d(TAG, "Using SogouLocationClient");
      locationClient = new SogouLocationClient(context);
    } else {
      Log.d(TAG, "Using GmsLocationClient");
      locationClient = new GmsLocationClient(context);
    }

    return locationClient;
  }

}
