/*
 * Stand-in for React Native (see README): its served builds need Android-ABI native libraries and a
 * JS engine, which do not load on the JVM.
 * The React context on the Application: it holds the native modules by the name JS finds them by,
 * and the JS side's modules, which the start or a test installs in place of JS.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return mNativeModules.values();
  }

  public <T extends JavaScriptModule> void setJSModule(Class<T> jsInterface, T jsModule) {
    mJSModules.put(jsInterface, jsModule);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    JavaScriptModule jsModule = mJSModules.get(jsInterface);
    if (jsModule == null) {
      throw new IllegalStateException("No JS side for " + jsInterface.getSimpleName());
    }
    return jsInterface.cast(jsModule);
  }
}
