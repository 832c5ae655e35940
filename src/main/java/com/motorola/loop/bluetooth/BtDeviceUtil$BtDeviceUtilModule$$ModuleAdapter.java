/*
 * Registers BtDeviceUtilModule's two @Provides methods with Dagger. getBindings contributes one
 * adapter per named Integer key, and each adapter keeps the module instance and calls its provide
 * method from get(). INJECTS names the BtDeviceUtil members key, which ties this module to that
 * injection. complete=false lets the module's graph take the other four dependencies from bindings
 * outside this module.
 */
package com.motorola.loop.bluetooth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manager of modules. It constructs exactly the minimum number of module instances necessary to
 * implement a binding.
 */
@SuppressWarnings("ALL")
public final class BtDeviceUtil$BtDeviceUtilModule$$ModuleAdapter extends ModuleAdapter<BtDeviceUtil.BtDeviceUtilModule> {
  private static final String[] INJECTS = new String[] {
    "members/com.motorola.loop.bluetooth.BtDeviceUtil",
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public BtDeviceUtil$BtDeviceUtilModule$$ModuleAdapter() {
    super(BtDeviceUtil.BtDeviceUtilModule.class, INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, false /* complete */, false /* library */);
  }

  @Override
  public void getBindings(BindingsGroup map, BtDeviceUtil.BtDeviceUtilModule module) {
    // These key strings are the ones BtDeviceUtil's inject adapter requests. Both sides must spell
    // the @Named value identically for the timeouts to resolve.
    map.contributeProvidesBinding("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", new ProvideDiscoveryTimeoutProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", new ProvideDiscoveryGraceTimeoutProvidesAdapter(module));
  }

  /**
   * A provides-method binding for {@link BtDeviceUtil.BtDeviceUtilModule#provideDiscoveryGraceTimeout()}.
   */
  public static final class ProvideDiscoveryGraceTimeoutProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final BtDeviceUtil.BtDeviceUtilModule module;

    public ProvideDiscoveryGraceTimeoutProvidesAdapter(BtDeviceUtil.BtDeviceUtilModule module) {
      // The true argument marks the binding as a singleton. The linker then keeps the first value,
      // so the provide method runs once per graph.
      super("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", true, "com.motorola.loop.bluetooth.BtDeviceUtil.BtDeviceUtilModule", "provideDiscoveryGraceTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      return module.provideDiscoveryGraceTimeout();
    }
  }

  /**
   * A provides-method binding for {@link BtDeviceUtil.BtDeviceUtilModule#provideDiscoveryTimeout()}.
   */
  public static final class ProvideDiscoveryTimeoutProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final BtDeviceUtil.BtDeviceUtilModule module;

    public ProvideDiscoveryTimeoutProvidesAdapter(BtDeviceUtil.BtDeviceUtilModule module) {
      // The method name and module class name given here are descriptive data for diagnostics. The
      // call itself is made directly in get().
      super("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", true, "com.motorola.loop.bluetooth.BtDeviceUtil.BtDeviceUtilModule", "provideDiscoveryTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      return module.provideDiscoveryTimeout();
    }
  }
}
