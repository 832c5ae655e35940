/*
 * Fills the injected fields of BluetoothService for a Dagger 1 object graph. attach asks the
 * linker for one binding per field, keyed by the field type's class name. It also asks for a
 * members binding for the PriorityIntentServiceWithInterruption superclass. getDependencies
 * reports all eight bindings so the graph can check them. get builds a fresh service and passes it
 * to injectMembers. attach must run before get or injectMembers, because each binding field is
 * null until then.
 */
package com.motorola.loop;

import com.motorola.loop.bluetooth.BleDeviceUtil;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BtDeviceUtil;
import com.motorola.loop.bluetooth.GaiaDeviceUtil;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.PriorityIntentServiceWithInterruption;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BluetoothService$$InjectAdapter extends Binding<BluetoothService>
  implements MembersInjector<BluetoothService>, Provider<BluetoothService> {
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
  private Binding<BleDeviceUtil> mBleUtil;
  private Binding<BtDeviceUtil> mBtUtil;
  private Binding<GaiaDeviceUtil> mGaiaUtil;
  private Binding<BleReconnectUtil> mBleReconnectUtil;
  private Binding<LoopPreference> mLoopPrefs;
  private Binding<PluginManager> mPluginManager;
  private Binding<PriorityIntentServiceWithInterruption> supertype;

  public BluetoothService$$InjectAdapter() {
    // The arguments are the provide key, the members key (marked by the "members/" prefix), a
    // singleton flag of false and the class that requires the binding. Because the flag is false,
    // each get call returns a new BluetoothService.
    super("com.motorola.loop.BluetoothService", "members/com.motorola.loop.BluetoothService", false, BluetoothService.class);
  }

  @Override public void attach(Linker linker) {
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding("com.motorola.loop.bluetooth.BluetoothAdapterDelegate", BluetoothService.class, getClass().getClassLoader());
    mBleUtil = (Binding<BleDeviceUtil>) linker.requestBinding("com.motorola.loop.bluetooth.BleDeviceUtil", BluetoothService.class, getClass().getClassLoader());
    mBtUtil = (Binding<BtDeviceUtil>) linker.requestBinding("com.motorola.loop.bluetooth.BtDeviceUtil", BluetoothService.class, getClass().getClassLoader());
    mGaiaUtil = (Binding<GaiaDeviceUtil>) linker.requestBinding("com.motorola.loop.bluetooth.GaiaDeviceUtil", BluetoothService.class, getClass().getClassLoader());
    mBleReconnectUtil = (Binding<BleReconnectUtil>) linker.requestBinding("com.motorola.loop.BleReconnectUtil", BluetoothService.class, getClass().getClassLoader());
    mLoopPrefs = (Binding<LoopPreference>) linker.requestBinding("com.motorola.loop.util.LoopPreference", BluetoothService.class, getClass().getClassLoader());
    mPluginManager = (Binding<PluginManager>) linker.requestBinding("com.motorola.loop.plugin.manager.PluginManager", BluetoothService.class, getClass().getClassLoader());
    // The two extra flags ask for a members-injection binding that is not required to have
    // injectable members and is treated as a library binding. This lets the superclass have no
    // injected fields without failing the link.
    supertype = (Binding<PriorityIntentServiceWithInterruption>) linker.requestBinding("members/com.motorola.loop.util.PriorityIntentServiceWithInterruption", BluetoothService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because the
   * service is built with its no-argument constructor and only needs these bindings for field
   * injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBluetoothAdapter);
    injectMembersBindings.add(mBleUtil);
    injectMembersBindings.add(mBtUtil);
    injectMembersBindings.add(mGaiaUtil);
    injectMembersBindings.add(mBleReconnectUtil);
    injectMembersBindings.add(mLoopPrefs);
    injectMembersBindings.add(mPluginManager);
    injectMembersBindings.add(supertype);
  }

  @Override public BluetoothService get() {
    BluetoothService result = new BluetoothService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(BluetoothService object) {
    // The fields are package-private on BluetoothService, which is what lets this class assign
    // them directly. Each get() resolves through the graph at injection time.
    object.mBluetoothAdapter = mBluetoothAdapter.get();
    object.mBleUtil = mBleUtil.get();
    object.mBtUtil = mBtUtil.get();
    object.mGaiaUtil = mGaiaUtil.get();
    object.mBleReconnectUtil = mBleReconnectUtil.get();
    object.mLoopPrefs = mLoopPrefs.get();
    object.mPluginManager = mPluginManager.get();
    // The subclass fields are set first, then the superclass members are injected into the same
    // object.
    supertype.injectMembers(object);
  }
}
