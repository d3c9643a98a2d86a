/*
 * Android Application class that sets up the React Native runtime for the app. It holds one
 * ReactNativeHost, whose package list puts together three groups: the autolinked PackageList, two
 * Firebase packages for messaging and notifications, and a ModuleRegistryAdapter. That adapter
 * wraps the unimodules registry built from BasePackageList. onCreate prepares SoLoader so React
 * Native can load its native libraries. As a ShareApplication it also supplies the FileProvider
 * authority used when sharing files.
 */
package com.mivovo;

import android.app.Application;
import android.content.Context;

import cl.json.ShareApplication;

import com.mivovo.generated.BasePackageList;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;
import io.invertase.firebase.notifications.RNFirebaseNotificationsPackage;

import java.util.Arrays;
import java.util.List;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;
import org.unimodules.core.interfaces.SingletonModule;

public class MainApplication extends Application implements ShareApplication, ReactApplication {

  /**
   * Built once per Application instance from BasePackageList's packages, with an empty
   * singleton-module list; getPackages hands this same provider to the ModuleRegistryAdapter.
   */
  private final ReactModuleRegistryProvider mModuleRegistryProvider
    = new ReactModuleRegistryProvider(new BasePackageList().getPackageList(), Arrays.<SingletonModule>asList());

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the host runs the JS bundle packaged with the app instead of
      // fetching one from a dev server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // `this` is the anonymous ReactNativeHost, not the Application. The order in the list is
      // autolinked packages first, then the two Firebase packages, then the unimodules adapter.
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();

      // Support for 3rd party libraries
      packages.addAll(Arrays.asList(new ReactPackage[] {
        new RNFirebaseMessagingPackage(), // FCM
        new RNFirebaseNotificationsPackage() // Local push notifications
      }));

      // Universal modules
      packages.addAll(Arrays.<ReactPackage>asList(new ModuleRegistryAdapter(mModuleRegistryProvider)));
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      // Names the JS entry module, so the bundle must be built from an entry called index.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run after super.onCreate and before React Native loads any native library. The false
    // argument turns native exopackage mode off.
    SoLoader.init(this, /* native exopackage */ false);
  }

  /**
   * Flipper is not initialized in this build.
   */
  private static void initializeFlipper(
          Context context, ReactInstanceManager reactInstanceManager) {
  }

  @Override
  public String getFileProviderAuthority() {
    // Must match the authorities value of the FileProvider declared for sharing, or file URIs
    // built with it will fail to resolve.
    return "com.mivovo.provider";
  }
}
