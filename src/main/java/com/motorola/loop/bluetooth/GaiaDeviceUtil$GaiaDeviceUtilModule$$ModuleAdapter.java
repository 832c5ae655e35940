/*
 * Dagger 1 module adapter that exposes GaiaDeviceUtilModule's two @Provides timeout methods to the
 * object graph. getBindings registers one provider binding per method under its named Integer key.
 * Each nested binding holds the module instance and calls its method when asked for a value. The
 * module allows injecting only GaiaDeviceUtil's members, and it has no static injections or
 * included modules.
 */
package com.motorola.loop.bluetooth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A {@code ModuleAdapter} for {@code GaiaDeviceUtil$GaiaDeviceUtilModule}.
 */
public final class GaiaDeviceUtil$GaiaDeviceUtilModule$$ModuleAdapter extends ModuleAdapter<GaiaDeviceUtil.GaiaDeviceUtilModule> {
  /**
   * The only entry point this module allows is members injection of GaiaDeviceUtil, matching the
   * module's injects list.
   */
  private static final String[] INJECTS = {
      "members/com.motorola.loop.bluetooth.GaiaDeviceUtil",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  private static final Class<?>[] INCLUDES = {
  };

  public GaiaDeviceUtil$GaiaDeviceUtilModule$$ModuleAdapter() {
    // The two false flags follow the annotation's defaults for overrides and library, while the
    // complete flag is false because the module does not provide the Bluetooth delegates
    // GaiaDeviceUtil also needs.
    super(GaiaDeviceUtil.GaiaDeviceUtilModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override
  public void getBindings(BindingsGroup map, GaiaDeviceUtil.GaiaDeviceUtilModule module) {
    // These keys are the same strings GaiaDeviceUtil's inject adapter requests, so each named
    // timeout resolves to one of these bindings.
    map.contributeProvidesBinding("@javax.inject.Named(value=GAIA_Connect_Timeout)/java.lang.Integer", new ProvideConnectTimeoutProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=GAIA_Transfer_Timeout)/java.lang.Integer", new ProvideTransferTimeoutProvidesAdapter(module));
  }

  /**
   * A {@code Binding<Integer>} which implements {@code Provider<Integer>}
   * to provide a value for
   * {@code @Provides @Named(GAIA_Transfer_Timeout) @Singleton int .provideTransferTimeout()}
   * and inject the resulting object.
   */
  public static final class ProvideTransferTimeoutProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final GaiaDeviceUtil.GaiaDeviceUtilModule module;

    public ProvideTransferTimeoutProvidesAdapter(GaiaDeviceUtil.GaiaDeviceUtilModule module) {
      // The true flag marks the binding as singleton to match the @Singleton annotation, and the
      // class and method names identify the provider in graph errors.
      super("@javax.inject.Named(value=GAIA_Transfer_Timeout)/java.lang.Integer", true, "com.motorola.loop.bluetooth.GaiaDeviceUtil.GaiaDeviceUtilModule", "provideTransferTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      // Calls the module method directly, which currently yields 600 seconds.
      return module.provideTransferTimeout();
    }
  }

  /**
   * A {@code Binding<Integer>} which implements {@code Provider<Integer>}
   * to provide a value for
   * {@code @Provides @Named(GAIA_Connect_Timeout) @Singleton int .provideConnectTimeout()}
   * and inject the resulting object.
   */
  public static final class ProvideConnectTimeoutProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final GaiaDeviceUtil.GaiaDeviceUtilModule module;

    public ProvideConnectTimeoutProvidesAdapter(GaiaDeviceUtil.GaiaDeviceUtilModule module) {
      super("@javax.inject.Named(value=GAIA_Connect_Timeout)/java.lang.Integer", true, "com.motorola.loop.bluetooth.GaiaDeviceUtil.GaiaDeviceUtilModule", "provideConnectTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      // Calls the module method directly, which currently yields 45 seconds.
      return module.provideConnectTimeout();
    }
  }
}
