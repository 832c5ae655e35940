/*
 * Describes BleDeviceUtilModule to Dagger. It declares that the module injects BleDeviceUtil
 * members, lists no static injections or includes, and contributes a single provider for the named
 * connect-timeout Integer. That provider calls provideConnectTimeout on the module instance it was
 * given, and its binding is flagged as a singleton.
 */
package com.motorola.loop.bluetooth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class BleDeviceUtil$BleDeviceUtilModule$$ModuleAdapter extends ModuleAdapter<BleDeviceUtil.BleDeviceUtilModule> {
  private static final String[] INJECTS = { "members/com.motorola.loop.bluetooth.BleDeviceUtil" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public BleDeviceUtil$BleDeviceUtilModule$$ModuleAdapter() {
    // The final false flags mark the module as not overriding, not complete and not a library,
    // which matches complete = false on the module. The other dependencies of BleDeviceUtil must
    // therefore come from elsewhere.
    super(BleDeviceUtil.BleDeviceUtilModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override
  public void getBindings(BindingsGroup map, BleDeviceUtil.BleDeviceUtilModule module) {
    map.contributeProvidesBinding("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", new ProvideConnectTimeoutProvidesAdapter(module));
  }
  public static final class ProvideConnectTimeoutProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final BleDeviceUtil.BleDeviceUtilModule module;

    public ProvideConnectTimeoutProvidesAdapter(BleDeviceUtil.BleDeviceUtilModule module) {
      super("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", true, "com.motorola.loop.bluetooth.BleDeviceUtil.BleDeviceUtilModule", "provideConnectTimeout");
      this.module = module;
      // The binding is marked as not a library binding, so the graph counts it as part of the
      // application's own bindings.
      setLibrary(false);
    }

    @Override
    public Integer get() {
      return module.provideConnectTimeout();
    }
  }
}
