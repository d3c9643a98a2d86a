/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * The activity builds the React context from the application's host when there is none yet.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactInstanceManager manager =
        ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    if (manager.getCurrentReactContext() == null) {
      manager.createReactContextInBackground();
    }
    Log.i("ReactNative", "Running \"" + getMainComponentName() + "\"");
  }
}
