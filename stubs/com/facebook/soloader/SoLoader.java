/*
 * Stand-in for SoLoader (see README). The served one, com.facebook.soloader:soloader:0.10.5, fails
 * in init under Robolectric: its application source reads ApplicationInfo.nativeLibraryDir, which
 * Robolectric leaves null. On the JVM there are no Android native libraries to load, so init here
 * has nothing to do.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
