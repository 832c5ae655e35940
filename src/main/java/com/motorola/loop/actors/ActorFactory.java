/*
 * Process-wide registry that maps actor names to prototype actors and creates new actors by type.
 */
package com.motorola.loop.actors;

import com.motorola.loop.WatchFaceDescription;

import java.util.HashMap;
import java.util.Map;

public class ActorFactory {
  private static ActorFactory mInstance = new ActorFactory();

  private Map<String, Actor> mActorMap;

  private ActorFactory() {
    mActorMap = new HashMap<>();
  }

  public static ActorFactory getInstance() {
    return mInstance;
  }

  /**
   * Keyed by getName, so a second actor with the same name replaces the first.
   */
  public void registerActor(Actor a) {
    mActorMap.put(a.getName(), a);
  }

  /**
   * For an unregistered type, get returns null and the call throws NullPointerException, which
   * WatchFace.init catches.
   */
  public Actor createActor(String type, Actor.ActorParams params, WatchFaceDescription watchFaceType) {
    return mActorMap.get(type).createActor(params, watchFaceType);
  }
}
