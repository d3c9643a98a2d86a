package com.facebook.react;

import com.garmenia.GarmeNiaPackage;
import com.quabeto.RNKataPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's autolinked packages, as React Native's CLI lists them in an app's build. The list is
 * a new mutable one each time, so that MainApplication can add to it.
 */
public class PackageList {

  /**
   * None of the listed packages needs the host.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new GarmeNiaPackage(),
      new RNKataPackage()
    ));
  }
}
