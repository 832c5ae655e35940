/*
 * Fills the injectable fields of a BleDeviceUtil from a Dagger object graph. attach looks up one
 * binding per field by its key string, and getDependencies reports those bindings so the graph can
 * link and check them. injectMembers then copies each binding's value into the matching field.
 * attach must run before the other two methods, because until then every binding field is null.
 * The key strings must match the keys that providers publish, such as the named Integer key from
 * the module adapter.
 */
package com.motorola.loop.bluetooth;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.manager.PluginManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unchecked")
public final class BleDeviceUtil$$InjectAdapter extends Binding<BleDeviceUtil> implements MembersInjector<BleDeviceUtil> {
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
  private Binding<BluetoothManagerDelegate> mBluetoothManager;
  private Binding<PluginManager> mPluginManager;
  private Binding<CheckinManager> mCheckinManager;
  private Binding<Integer> mConnectTimeout;

  public BleDeviceUtil$$InjectAdapter() {
    // The provide key is null, so this binding only injects the members of an instance that
    // already exists and never constructs one. The false flag marks it as not a singleton.
    super(null, "members/com.motorola.loop.bluetooth.BleDeviceUtil", false, BleDeviceUtil.class);
  }

  @Override
  public void attach(Linker linker) {
    mBluetoothManager = (Binding<BluetoothManagerDelegate>) linker.requestBinding("com.motorola.loop.bluetooth.BluetoothManagerDelegate", BleDeviceUtil.class, getClass().getClassLoader());
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", BleDeviceUtil.class, getClass().getClassLoader());
    mPluginManager = (Binding<PluginManager>) linker.requestBinding("com.motorola.loop.plugin.manager.PluginManager", BleDeviceUtil.class, getClass().getClassLoader());
    mCheckinManager = (Binding<CheckinManager>) linker.requestBinding("com.motorola.loop.checkin.CheckinManager", BleDeviceUtil.class, getClass().getClassLoader());
    // The Named qualifier is part of the key string, so this must match the provider's key exactly
    // or the timeout dependency cannot be resolved.
    mConnectTimeout = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", BleDeviceUtil.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBluetoothManager);
    injectMembersBindings.add(mBluetoothAdapter);
    injectMembersBindings.add(mPluginManager);
    injectMembersBindings.add(mCheckinManager);
    injectMembersBindings.add(mConnectTimeout);
  }

  @Override
  public void injectMembers(BleDeviceUtil object) {
    // Each get returns the value from the linked binding, so the injected values depend on what
    // the graph supplies at injection time.
    object.mBluetoothManager = mBluetoothManager.get();
    object.mBluetoothAdapter = mBluetoothAdapter.get();
    object.mPluginManager = mPluginManager.get();
    object.mCheckinManager = mCheckinManager.get();
    object.mConnectTimeout = mConnectTimeout.get();
  }
}
