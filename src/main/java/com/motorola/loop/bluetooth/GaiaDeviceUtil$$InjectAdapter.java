/*
 * Dagger members-injection binding for GaiaDeviceUtil that fills its two Bluetooth delegates and
 * two named timeouts. The linker calls attach first to resolve each dependency by its string key,
 * then getDependencies to report them, and injectMembers copies each resolved value into the
 * target's package-visible fields. The two timeout keys must match the ones GaiaDeviceUtilModule's
 * adapter contributes, or linking fails.
 */
package com.motorola.loop.bluetooth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code GaiaDeviceUtil}'s {@code MembersInjector}.
 */
public final class GaiaDeviceUtil$$InjectAdapter extends Binding<GaiaDeviceUtil> implements MembersInjector<GaiaDeviceUtil> {
  private Binding<BluetoothManagerDelegate> mBluetoothManager;
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
  private Binding<Integer> mConnectTimeout;
  private Binding<Integer> mTransferTimeout;

  /**
   * The provide key is null, so this binding can only inject members of an existing
   * GaiaDeviceUtil, never construct one.
   */
  public GaiaDeviceUtil$$InjectAdapter() {
    super(null, "members/com.motorola.loop.bluetooth.GaiaDeviceUtil", false, GaiaDeviceUtil.class);
  }

  @Override
  public void attach(Linker linker) {
    mBluetoothManager = (Binding<BluetoothManagerDelegate>) linker.requestBinding("com.motorola.loop.bluetooth.BluetoothManagerDelegate", GaiaDeviceUtil.class, getClass().getClassLoader());
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", GaiaDeviceUtil.class, getClass().getClassLoader());
    // The key text must match the module adapter's key exactly, named qualifier included, so this
    // resolves to provideConnectTimeout.
    mConnectTimeout = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=GAIA_Connect_Timeout)/java.lang.Integer", GaiaDeviceUtil.class, getClass().getClassLoader());
    mTransferTimeout = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=GAIA_Transfer_Timeout)/java.lang.Integer", GaiaDeviceUtil.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into injectMembersBindings because they feed field injection rather than a
    // constructor.
    injectMembersBindings.add(mBluetoothManager);
    injectMembersBindings.add(mBluetoothAdapter);
    injectMembersBindings.add(mConnectTimeout);
    injectMembersBindings.add(mTransferTimeout);
  }

  @Override
  public void injectMembers( GaiaDeviceUtil object) {
    // Requires attach to have run first; the Integer timeouts are unboxed into int fields here.
    object.mBluetoothManager = mBluetoothManager.get();
    object.mBluetoothAdapter = mBluetoothAdapter.get();
    object.mConnectTimeout = mConnectTimeout.get();
    object.mTransferTimeout = mTransferTimeout.get();
  }
}
