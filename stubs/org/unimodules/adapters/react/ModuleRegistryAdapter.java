/*
 * Stand-in for Expo unimodules' ModuleRegistryAdapter (see README): the React package over a
 * registry of unimodule packages. It creates no native modules.
 */
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
  private final ReactModuleRegistryProvider mModuleRegistryProvider;

  public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
    mModuleRegistryProvider = moduleRegistryProvider;
  }

  public ReactModuleRegistryProvider getModuleRegistryProvider() {
    return mModuleRegistryProvider;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
