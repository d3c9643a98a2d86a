/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
