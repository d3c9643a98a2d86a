/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * The host that an Application hands to React Native: its packages and settings.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  /**
   * Created once, on first use, from this host's packages and JS main module.
   */
  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager =
          new ReactInstanceManager(mApplication, getJSMainModuleName(), getPackages());
    }
    return mReactInstanceManager;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();
}
