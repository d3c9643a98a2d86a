package com.mivovo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/**
 * Plays JS for the tests: launches the app as Android does, listens to the events that native
 * modules emit, and calls their bridge methods with a Promise that keeps what it was given.
 */
public class JsSide {
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final ReactApplicationContext reactContext;

  public JsSide() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    reactContext = ((MainApplication) activity.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext();
    reactContext.setJSModule(RCTDeviceEventEmitter.class,
        (name, data) -> events.add(name + " " + new TreeMap<>(((ReadableMap) data).toHashMap())));
  }

  public NativeModule module(String name) {
    return reactContext.getNativeModule(name);
  }

  /**
   * Calls a module's bridge method as JS does, by names, with a Promise last; gives what the
   * promise resolved with, or the code it was rejected with.
   */
  public Object call(String moduleName, String methodName, Object... args) throws Exception {
    NativeModule module = module(moduleName);
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName)) {
        Result result = new Result();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = result;
        method.invoke(module, withPromise);
        return result.code != null ? result.code : result.value;
      }
    }
    throw new NoSuchMethodException(methodName);
  }

  private static class Result implements Promise {
    Object value;
    String code;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      this.code = code;
    }
  }
}
