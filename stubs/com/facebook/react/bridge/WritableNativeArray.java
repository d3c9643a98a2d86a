/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * An array that holds what is put in it, in order.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> mValues = new ArrayList<>();

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public int getInt(int index) {
    return (Integer) mValues.get(index);
  }

  @Override
  public String getString(int index) {
    return (String) mValues.get(index);
  }

  @Override
  public ReadableArray getArray(int index) {
    return (ReadableArray) mValues.get(index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object value : mValues) {
      out.add(value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
    }
    return out;
  }

  @Override
  public void pushInt(int value) {
    mValues.add(value);
  }

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    mValues.add(array);
  }
}
