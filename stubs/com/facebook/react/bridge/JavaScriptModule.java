/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * A module of the JS side that native code calls.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
