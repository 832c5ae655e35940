/*
 * Registers how seven services are built for a Dagger 1 object graph that injects LoopApplication.
 * getBindings hands each type-name key to a small binding whose get() forwards to the matching
 * provide method of the LoopApplication.AndroidModule instance passed in, so every binding calls
 * that one module object. Five bindings are marked singleton and two are built on each request,
 * matching which provide methods carry @Singleton. The graph looks bindings up by the exact key
 * strings, so a renamed or moved type needs its key changed here too.
 */
package com.motorola.loop;

import android.app.AlarmManager;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothManagerDelegate;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.LoopPreference;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class LoopApplication$AndroidModule$$ModuleAdapter extends ModuleAdapter<LoopApplication.AndroidModule> {
  /**
   * Members-injection key for LoopApplication: the graph built from this module is expected to
   * inject fields into that class.
   */
  private static final String[] INJECTS = { "members/com.motorola.loop.LoopApplication" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public LoopApplication$AndroidModule$$ModuleAdapter() {
    // In Dagger 1's argument order this says the module does not override other bindings, is
    // complete, and is a library module, so bindings that no class consumes are not reported as
    // errors.
    super(LoopApplication.AndroidModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, LoopApplication.AndroidModule module) {
    // Each key is the fully qualified type name an injection site asks for; a mismatch here would
    // leave that type unbound.
    map.contributeProvidesBinding("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", new ProvideBluetoothAdapterProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.bluetooth.BluetoothManagerDelegate", new ProvideBluetoothManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.AlarmManager", new ProvideAlarmManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.support.v4.content.LocalBroadcastManager", new ProvideLocalBroadcastManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.util.LoopPreference", new ProvideLoopPrefsProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.checkin.CheckinManager", new ProvideCheckinManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.motorola.loop.plugin.manager.PluginManager", new ProvidePluginManagerProvidesAdapter(module));
  }

  /**
   * Binding for the Bluetooth adapter wrapper; the same pattern of module field, constructor and
   * forwarding get() repeats in each nested class below.
   */
  public static final class ProvideBluetoothAdapterProvidesAdapter extends ProvidesBinding<BluetoothAdapterDelegate>
      implements Provider<BluetoothAdapterDelegate> {
    private final LoopApplication.AndroidModule module;

    public ProvideBluetoothAdapterProvidesAdapter(LoopApplication.AndroidModule module) {
      // Arguments are the provided key, the singleton flag (true, so the graph keeps one
      // instance), the module class name and the provide method name used in error messages.
      super("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", true, "com.motorola.loop.LoopApplication.AndroidModule", "provideBluetoothAdapter");
      this.module = module;
      // Marks the binding as library so it is not flagged if nothing injects it.
      setLibrary(true);
    }

    @Override
    public BluetoothAdapterDelegate get() {
      // Calls the module whenever the graph asks; with the singleton flag set, the graph caches
      // the first result.
      return module.provideBluetoothAdapter();
    }
  }

  public static final class ProvideBluetoothManagerProvidesAdapter extends ProvidesBinding<BluetoothManagerDelegate>
      implements Provider<BluetoothManagerDelegate> {
    private final LoopApplication.AndroidModule module;

    public ProvideBluetoothManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      super("com.motorola.loop.bluetooth.BluetoothManagerDelegate", true, "com.motorola.loop.LoopApplication.AndroidModule", "provideBluetoothManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public BluetoothManagerDelegate get() {
      return module.provideBluetoothManager();
    }
  }

  public static final class ProvideAlarmManagerProvidesAdapter extends ProvidesBinding<AlarmManager>
      implements Provider<AlarmManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideAlarmManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      super("android.app.AlarmManager", true, "com.motorola.loop.LoopApplication.AndroidModule", "provideAlarmManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AlarmManager get() {
      return module.provideAlarmManager();
    }
  }

  public static final class ProvideLocalBroadcastManagerProvidesAdapter extends ProvidesBinding<LocalBroadcastManager>
      implements Provider<LocalBroadcastManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideLocalBroadcastManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      super("android.support.v4.content.LocalBroadcastManager", true, "com.motorola.loop.LoopApplication.AndroidModule", "provideLocalBroadcastManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LocalBroadcastManager get() {
      return module.provideLocalBroadcastManager();
    }
  }

  public static final class ProvideLoopPrefsProvidesAdapter extends ProvidesBinding<LoopPreference>
      implements Provider<LoopPreference> {
    private final LoopApplication.AndroidModule module;

    public ProvideLoopPrefsProvidesAdapter(LoopApplication.AndroidModule module) {
      super("com.motorola.loop.util.LoopPreference", true, "com.motorola.loop.LoopApplication.AndroidModule", "provideLoopPrefs");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LoopPreference get() {
      return module.provideLoopPrefs();
    }
  }

  public static final class ProvideCheckinManagerProvidesAdapter extends ProvidesBinding<CheckinManager>
      implements Provider<CheckinManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideCheckinManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      // The singleton flag is false here, so every injection of CheckinManager calls
      // provideCheckinManager again; any reuse of one instance depends only on
      // CheckinManager.getInstance.
      super("com.motorola.loop.checkin.CheckinManager", false, "com.motorola.loop.LoopApplication.AndroidModule", "provideCheckinManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public CheckinManager get() {
      return module.provideCheckinManager();
    }
  }

  public static final class ProvidePluginManagerProvidesAdapter extends ProvidesBinding<PluginManager>
      implements Provider<PluginManager> {
    private final LoopApplication.AndroidModule module;

    public ProvidePluginManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      // Also not singleton: each request goes through providePluginManager, which returns
      // PluginManager.get().
      super("com.motorola.loop.plugin.manager.PluginManager", false, "com.motorola.loop.LoopApplication.AndroidModule", "providePluginManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PluginManager get() {
      return module.providePluginManager();
    }
  }
}
