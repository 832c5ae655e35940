/*
 * Performs Dagger members injection for BtDeviceUtil. The constructor registers the binding under
 * the "members/" key. attach asks the linker for one binding per injected field. getDependencies
 * reports those bindings so the graph can link them. injectMembers copies each binding's value
 * into the matching package-visible field. attach must run first, because every binding field
 * stays null until it does.
 */
package com.motorola.loop.bluetooth;

import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.manager.PluginManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link BtDeviceUtil}'s members.
 */
@SuppressWarnings("ALL")
public final class BtDeviceUtil$$InjectAdapter extends Binding<BtDeviceUtil> implements MembersInjector<BtDeviceUtil> {
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;

  private Binding<CheckinManager> mCheckinManager;

  private Binding<PluginManager> mPluginManager;

  private Binding<LocalBroadcastManager> mLocalBroadcastManager;

  private Binding<Integer> mDiscoveryTimeout;

  private Binding<Integer> mDiscoveryGraceTimeout;

  public BtDeviceUtil$$InjectAdapter() {
    // A null provide key means this binding only serves members injection and never provides a
    // BtDeviceUtil instance. The false argument marks it as not a singleton.
    super(null, "members/com.motorola.loop.bluetooth.BtDeviceUtil", false, BtDeviceUtil.class);
  }

  @Override
  public void attach(Linker linker) {
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>)linker.requestBinding("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", BtDeviceUtil.class, getClass().getClassLoader());
    mCheckinManager = (Binding<CheckinManager>)linker.requestBinding("com.motorola.loop.checkin.CheckinManager", BtDeviceUtil.class, getClass().getClassLoader());
    mPluginManager = (Binding<PluginManager>)linker.requestBinding("com.motorola.loop.plugin.manager.PluginManager", BtDeviceUtil.class, getClass().getClassLoader());
    mLocalBroadcastManager = (Binding<LocalBroadcastManager>)linker.requestBinding("android.support.v4.content.LocalBroadcastManager", BtDeviceUtil.class, getClass().getClassLoader());
    // The two Integer lookups use qualifier keys that must match, character for character, the
    // keys the module adapter contributes. Otherwise these fields' bindings cannot be resolved.
    mDiscoveryTimeout = (Binding<Integer>)linker.requestBinding("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", BtDeviceUtil.class, getClass().getClassLoader());
    mDiscoveryGraceTimeout = (Binding<Integer>)linker.requestBinding("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", BtDeviceUtil.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the second set because all of them are used by injectMembers;
    // get() is never served here.
    injectMembersBindings.add(mBluetoothAdapter);
    injectMembersBindings.add(mCheckinManager);
    injectMembersBindings.add(mPluginManager);
    injectMembersBindings.add(mLocalBroadcastManager);
    injectMembersBindings.add(mDiscoveryTimeout);
    injectMembersBindings.add(mDiscoveryGraceTimeout);
  }

  @Override
  public void injectMembers(BtDeviceUtil object) {
    object.mBluetoothAdapter = mBluetoothAdapter.get();
    object.mCheckinManager = mCheckinManager.get();
    object.mPluginManager = mPluginManager.get();
    object.mLocalBroadcastManager = mLocalBroadcastManager.get();
    // The target fields are int, so each Integer is unboxed here. A null value would throw instead
    // of assigning.
    object.mDiscoveryTimeout = mDiscoveryTimeout.get();
    object.mDiscoveryGraceTimeout = mDiscoveryGraceTimeout.get();
  }
}
