/*
 * Stand-in for the Expo unimodule package ImageLoaderPackage (see README).
 */
package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
