/*
 * Describes the nested callback module to the dagger runtime. Its only injectable key is
 * PersistentBleConnectCallback's members key, and it has no static injections or includes. The
 * three false flags mark it as not overriding, not complete and not a library, so the delegate
 * bindings come from other modules.
 */
package com.motorola.loop.bluetooth;

import dagger.internal.ModuleAdapter;

/**
 * Module adapter for {@code PersistentBleConnectCallback.AdaptableBluetoothGattCallbackModule}.
 */
public final class PersistentBleConnectCallback$AdaptableBluetoothGattCallbackModule$$ModuleAdapter extends ModuleAdapter<PersistentBleConnectCallback.AdaptableBluetoothGattCallbackModule> {
  private static final String[] INJECTS = { "members/com.motorola.loop.bluetooth.PersistentBleConnectCallback", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };
  
  public PersistentBleConnectCallback$AdaptableBluetoothGattCallbackModule$$ModuleAdapter() {
    super(PersistentBleConnectCallback.AdaptableBluetoothGattCallbackModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }
}
