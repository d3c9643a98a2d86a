/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
