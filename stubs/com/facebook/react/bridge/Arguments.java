/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
