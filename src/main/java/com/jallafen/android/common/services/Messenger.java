/*
 * Delivers named string messages to observers that registered for them, through one process-wide
 * instance. Each observer maps to the set of message names it wants. trigger walks every entry and
 * calls handleMessage, on the triggering thread, for each observer whose set holds the name.
 */
package com.jallafen.android.common.services;

import android.util.Log;

import com.google.common.collect.MapMaker;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class Messenger {
  private final static String TAG = "Messenger";

  private static Messenger instance;
  /**
   * Guava weak keys compare observers by identity, and an observer no longer referenced elsewhere
   * can drop out without calling unregister.
   */
  private final ConcurrentMap<Messenger.Observer, HashSet<String>> observers =
      new MapMaker().weakKeys().makeMap();

  public static synchronized Messenger getInstance() {
    if (instance == null) {
      instance = new Messenger();
      Log.i(TAG, "Messenger");
    }
    return instance;
  }

  private Messenger() {}

  public void register(String message, Observer observer) {
    if (message == null || observer == null) return;
    // An empty name is ignored, like null, so it can never be registered or matched.
    if (message.length() < 1) return;

    if (observers.get(observer) == null) {
      observers.put(observer, new HashSet<String>());
    }
    observers.get(observer).add(message);
  }

  public void unregister(String message, Observer observer) {
    if (message == null || observer == null) return;
    if (message.length() < 1) return;

    HashSet<String> map = observers.get(observer);
    if (map == null) return;
    map.remove(message);
  }

  public void unregister(Observer observer) {
    if (observer == null) return;
    observers.remove(observer);
  }

  public void trigger(String message) {
    trigger(message, null);
  }

  /**
   * param is passed through unchanged, and trigger(message) sends null. A name nobody registered
   * reaches no one.
   */
  public void trigger(String message, Map param) {
    for (Map.Entry<Observer, HashSet<String>> entry : observers.entrySet()) {
      HashSet<String> messages = entry.getValue();
      Observer object = entry.getKey();
      if (messages.contains(message)) {
        object.handleMessage(message, param);
      }
    }
  }

  public static interface Observer {
    void handleMessage(String message, Map<String, ?> param);
  }
}
