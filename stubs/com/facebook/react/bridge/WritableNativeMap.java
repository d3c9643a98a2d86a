/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * A map that holds what is put in it.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements WritableMap {
  private final HashMap<String, Object> mValues = new HashMap<>();

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(mValues);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }
}
