package com.mivovo;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (an example, not a test): Robolectric, the app's Android host here, boots
 * MainApplication from the manifest and launches MainActivity, which has React Native's stand-in
 * build its context; then it prints what started, and an event that reaches the JS side.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainApplication application = (MainApplication) activity.getApplication();
    ReactNativeHost host = application.getReactNativeHost();
    ReactInstanceManager manager = host.getReactInstanceManager();
    ReactApplicationContext reactContext = manager.getCurrentReactContext();

    System.out.println("Started " + application.getClass().getName() + " with " + activity.getClass().getName());
    System.out.println("JS main module: " + manager.getJSMainModulePath());
    System.out.println("Developer support: " + (host.getUseDeveloperSupport() ? "on" : "off"));
    for (ReactPackage reactPackage : manager.getPackages()) {
      System.out.println("Package: " + reactPackage.getClass().getName());
    }
    for (NativeModule module : reactContext.getNativeModules()) {
      System.out.println("Native module: " + module.getName());
    }
    String authority = application.getFileProviderAuthority();
    System.out.println("FileProvider authority: " + authority + " -> "
        + application.getPackageManager().resolveContentProvider(authority, 0).name);

    reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (eventName, data) -> System.out.println("JS event: " + eventName + " " + ((ReadableMap) data).toHashMap()));
    application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
