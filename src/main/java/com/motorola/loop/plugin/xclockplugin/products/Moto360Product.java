/*
 * Product description for one watch family: its id, display name, onboard name, image choice, and
 * the test that decides whether a Bluetooth device found during setup belongs to it. Matching
 * checks the device name first and the advertised service UUIDs second.
 */
package com.motorola.loop.plugin.xclockplugin.products;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.transport.CommonConstants;

public class Moto360Product extends XClockProduct {

  static final ParcelUuid PRODUCT_UUID = ParcelUuid.fromString("f8385360-cc14-11e3-92c7-0002a5d5c51b");
  protected static String[] modelNames = new String[]{"Moto 360", "Smelt", "Carp", "Bowfin", "Dali"};

  @Override
  public String getId() {
    return "moto360";
  }

  @Override
  public String getFriendlyName(Context c) {
    return c.getString(R.string.watch_product_name);
  }

  @Override
  public int getImageId(Device<?> device) {
    // Starts from the parent's image and overrides it only when the bundle is an
    // XClockDeviceBundle whose productName resolves to a known product. For example, a name that
    // resolves to CARP picks moto360_dali_f.
    int resId = super.getImageId(device);
    if (device != null) {
      CommonConstants.Product product = null;
      if (device.productBundle instanceof XClockProduct.XClockDeviceBundle) {
        product = CommonConstants.getProductFromProductName(((XClockProduct.XClockDeviceBundle) device.productBundle).productName);
      }
      if (product != null) {
        switch (product) {
          case MOTO360:
            resId = R.drawable.xclock;
            break;
          case SMELT:
          case EEL:
            resId = R.drawable.moto360_dali_m;
            break;
          case CARP:
            resId = R.drawable.moto360_dali_f;
            break;
          case BOWFIN:
            resId = R.drawable.moto360_dali_s;
            break;
          default:
            resId = R.drawable.xclock;
            break;
        }
      }
    }
    return resId;
  }

  @Override
  public boolean isDeviceProductMatch(String deviceId, Bundle extras) {
    boolean matched = false;
    BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(extras);
    if (device != null) {
      String deviceName = device.getName();
      if (deviceName != null) {
        for (String modelName : modelNames) {
          // The prefix test is case-sensitive, so any name that begins with a listed model name
          // matches, whatever follows.
          if (deviceName.startsWith(modelName)) {
            return true;
          }
        }
      }
    } else {
      return false;
    }
    // Reached only with a non-null device whose name is null or matches no prefix; a UUID equal to
    // PRODUCT_UUID still makes it match.
    if (device.getUuids() != null) {
      for (ParcelUuid uuid : device.getUuids()) {
        if (PRODUCT_UUID.equals(uuid)) {
          return true;
        }
      }
    }
    return matched;
  }

  @Override
  public Product.OnboardBundle getOnboardBundle(Context c) {
    Product.OnboardBundle bundle = super.getOnboardBundle(c);
    bundle.name = c.getString(R.string.watch_product_name);
    return bundle;
  }
}
