/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * It builds one React context on the Application and creates every package's native modules in
 * it; with no JS engine, it does so at once on the calling thread.
 */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final String mJSMainModulePath;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, String jsMainModulePath, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mJSMainModulePath = jsMainModulePath;
    mPackages = packages;
  }

  public void createReactContextInBackground() {
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
    mCurrentReactContext = reactContext;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }

  public String getJSMainModulePath() {
    return mJSMainModulePath;
  }
}
