/*
 * Returns a fixed-size list of five Expo unimodule packages, which MainApplication passes to
 * ReactModuleRegistryProvider; adding to the returned list throws UnsupportedOperationException.
 */
package com.mivovo.generated;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  public List<org.unimodules.core.interfaces.Package> getPackageList() {
    return Arrays.<org.unimodules.core.interfaces.Package>asList(
        new expo.modules.constants.ConstantsPackage(),
        new expo.modules.filesystem.FileSystemPackage(),
        new expo.modules.imageloader.ImageLoaderPackage(),
        new expo.modules.keepawake.KeepAwakePackage(),
        new expo.modules.permissions.PermissionsPackage()
    );
  }
}
