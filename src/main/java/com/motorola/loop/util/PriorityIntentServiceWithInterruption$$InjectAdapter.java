/*
 * Dagger binding that fills the AlarmManager and LocalBroadcastManager fields of
 * PriorityIntentServiceWithInterruption, then hands the rest to the InjectingService members
 * binding. The linker calls attach first to resolve the three bindings, then getDependencies to
 * learn them, and only after that can injectMembers fill an instance.
 */
package com.motorola.loop.util;

import android.app.AlarmManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PriorityIntentServiceWithInterruption$$InjectAdapter extends Binding<PriorityIntentServiceWithInterruption> implements MembersInjector<PriorityIntentServiceWithInterruption> {
  private Binding<AlarmManager> mAlarmManager;
  private Binding<LocalBroadcastManager> mBroadcastManager;
  /** @see com.fizzbuzz.android.dagger.InjectingService */
  private Binding<InjectingService> supertype;

  public PriorityIntentServiceWithInterruption$$InjectAdapter() {
    // A null provide key and false mean instances are never constructed or cached here; the
    // binding only injects members.
    super(null, "members/com.motorola.loop.util.PriorityIntentServiceWithInterruption", false, com.motorola.loop.util.PriorityIntentServiceWithInterruption.class);
  }

  @Override
  public void attach(Linker linker) {
    mAlarmManager = (Binding<AlarmManager>) linker.requestBinding("android.app.AlarmManager", com.motorola.loop.util.PriorityIntentServiceWithInterruption.class, getClass().getClassLoader());
    mBroadcastManager = (Binding<LocalBroadcastManager>) linker.requestBinding("android.support.v4.content.LocalBroadcastManager", com.motorola.loop.util.PriorityIntentServiceWithInterruption.class, getClass().getClassLoader());
    // The trailing flags let the supertype binding have no injections and treat it as a library
    // binding.
    supertype = (Binding<InjectingService>) linker.requestBinding("members/com.fizzbuzz.android.dagger.InjectingService", com.motorola.loop.util.PriorityIntentServiceWithInterruption.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into getBindings, since nothing is
    // passed to a constructor.
    injectMembersBindings.add(mAlarmManager);
    injectMembersBindings.add(mBroadcastManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PriorityIntentServiceWithInterruption object) {
    object.mAlarmManager = mAlarmManager.get();
    object.mBroadcastManager = mBroadcastManager.get();
    // This class's own fields are set before the supertype's fields are injected.
    supertype.injectMembers(object);
  }

}
