/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * What a bridge method answers JS with.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
