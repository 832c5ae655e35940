/*
 * Tells the Dagger 1 graph what BluetoothService.BluetoothServiceModule contributes. getBindings
 * registers four provides bindings, keyed by the class names of BleDeviceUtil, BtDeviceUtil,
 * GaiaDeviceUtil and BleReconnectUtil. Each nested adapter keeps the module instance it was built
 * with, and its get calls the matching provide method on that instance. The module declares that
 * it injects the BluetoothService members key and is marked incomplete. The service's other
 * injected types, BluetoothAdapterDelegate, LoopPreference and PluginManager, therefore have to be
 * bound by other modules in the same graph.
 */
package com.motorola.loop;

import com.motorola.loop.bluetooth.BleDeviceUtil;
import com.motorola.loop.bluetooth.BtDeviceUtil;
import com.motorola.loop.bluetooth.GaiaDeviceUtil;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class BluetoothService$BluetoothServiceModule$$ModuleAdapter extends ModuleAdapter<BluetoothService.BluetoothServiceModule> {
  /**
   * This module is declared as an entry point for members-injecting BluetoothService, using the
   * same "members/" key the inject adapter uses.
   */
  private static final String[] INJECTS = { "members/com.motorola.loop.BluetoothService"};
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };


  public BluetoothService$BluetoothServiceModule$$ModuleAdapter() {
    // The flags are, in order: overrides false, complete false and library false. Because complete
    // is false, the graph does not require every dependency to be satisfied by this module alone.
    super(BluetoothService.BluetoothServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false /* complete */, false);
  }

  /**
   * The same module instance is handed to all four adapters, so every helper is built by one
   * BluetoothServiceModule.
   */
  @Override
  public void getBindings(BindingsGroup map, BluetoothService.BluetoothServiceModule module) {
    // Each key string must match exactly the key the service's inject adapter requests, or the
    // linker cannot join the two.
    map.contributeProvidesBinding("com.motorola.loop.bluetooth.BleDeviceUtil", new ProvideBleDeviceUtilProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.bluetooth.BtDeviceUtil", new ProvideBtDeviceUtilProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.bluetooth.GaiaDeviceUtil", new ProvideGaiaDeviceUtilProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.BleReconnectUtil", new ProvideBleReconnectUtilProvidesAdapter(module));
  }

  /**
   * The singleton flag passed below is false, so each get call runs provideBleReconnectUtil again.
   * That method builds a new BleReconnectUtil every time.
   */
  public static final class ProvideBleReconnectUtilProvidesAdapter extends ProvidesBinding<BleReconnectUtil> implements Provider<BleReconnectUtil> {
    private final BluetoothService.BluetoothServiceModule module;

    public ProvideBleReconnectUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
      // The last two arguments name the module class and the provide method; they identify the
      // binding's origin.
      super("com.motorola.loop.BleReconnectUtil", false, "com.motorola.loop.BluetoothService.BluetoothServiceModule", "provideBleReconnectUtil");
      this.module = module;
      // Marked as a non-library binding.
      setLibrary(false);
    }

    @Override
    public BleReconnectUtil get() {
      // Delegates to the module, which ties the new helper to the module's enclosing
      // BluetoothService.
      return module.provideBleReconnectUtil();
    }
  }

  public static final class ProvideGaiaDeviceUtilProvidesAdapter extends ProvidesBinding<GaiaDeviceUtil> implements Provider<GaiaDeviceUtil> {
    private final BluetoothService.BluetoothServiceModule module;

    public ProvideGaiaDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
      // Keyed by GaiaDeviceUtil's class name and not a singleton, so each get builds a new
      // GaiaDeviceUtil through the module.
      super("com.motorola.loop.bluetooth.GaiaDeviceUtil", false, "com.motorola.loop.BluetoothService.BluetoothServiceModule", "provideGaiaDeviceUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public GaiaDeviceUtil get() {
      return module.provideGaiaDeviceUtil();
    }
  }

  public static final class ProvideBtDeviceUtilProvidesAdapter extends ProvidesBinding<BtDeviceUtil> implements Provider<BtDeviceUtil> {
    private final BluetoothService.BluetoothServiceModule module;

    public ProvideBtDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
      // Keyed by BtDeviceUtil's class name and not a singleton, so each get builds a new
      // BtDeviceUtil through the module.
      super("com.motorola.loop.bluetooth.BtDeviceUtil", false, "com.motorola.loop.BluetoothService.BluetoothServiceModule", "provideBtDeviceUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public BtDeviceUtil get() {
      return module.provideBtDeviceUtil();
    }
  }

  public static final class ProvideBleDeviceUtilProvidesAdapter extends ProvidesBinding<BleDeviceUtil> implements Provider<BleDeviceUtil> {
    private final BluetoothService.BluetoothServiceModule module;

    public ProvideBleDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
      // Keyed by BleDeviceUtil's class name and not a singleton, so each get builds a new
      // BleDeviceUtil through the module.
      super("com.motorola.loop.bluetooth.BleDeviceUtil", false, "com.motorola.loop.BluetoothService.BluetoothServiceModule", "provideBleDeviceUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public BleDeviceUtil get() {
      return module.provideBleDeviceUtil();
    }
  }
}
