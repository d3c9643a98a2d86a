/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  int getInt(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  /**
   * The values in order, each nested array as an ArrayList of its own.
   */
  ArrayList<Object> toArrayList();
}
