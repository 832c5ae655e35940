/*
 * Supplies the injection wiring for the two injected fields of PersistentBleConnectCallback. The
 * linker first calls attach, which looks up bindings for the manager and adapter delegates.
 * getDependencies then reports both as members-injection dependencies, and injectMembers copies
 * each binding's current value into the target's package-visible fields. attach must run before
 * the other two methods, because both read the bindings it stores.
 */
package com.motorola.loop.bluetooth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@code PersistentBleConnectCallback}.
 */
public final class PersistentBleConnectCallback$$InjectAdapter extends Binding<PersistentBleConnectCallback>
    implements MembersInjector<PersistentBleConnectCallback> {
  private Binding<BluetoothManagerDelegate> mBluetoothManager;
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;

  /** Creates a binding which injects members into objects of type {@code PersistentBleConnectCallback}. */
  public PersistentBleConnectCallback$$InjectAdapter() {
    // The null provide key and the false singleton flag mean this binding only injects members
    // into an existing object and never constructs one. The members key matches the single entry
    // in the module adapter's INJECTS.
    super(null, "members/com.motorola.loop.bluetooth.PersistentBleConnectCallback", false,
        PersistentBleConnectCallback.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mBluetoothManager = (Binding<BluetoothManagerDelegate>) linker.requestBinding(
        "com.motorola.loop.bluetooth.BluetoothManagerDelegate",
        PersistentBleConnectCallback.class,
        getClass().getClassLoader());
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding(
        "com.motorola.loop.bluetooth.BluetoothAdapterDelegate",
        PersistentBleConnectCallback.class,
        getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBluetoothManager);
    injectMembersBindings.add(mBluetoothAdapter);
  }

  @Override public void injectMembers(PersistentBleConnectCallback object) {
    object.mBluetoothManager = mBluetoothManager.get();
    object.mBluetoothAdapter = mBluetoothAdapter.get();
  }
}
