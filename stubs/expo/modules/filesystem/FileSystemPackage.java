/*
 * Stand-in for the Expo unimodule package FileSystemPackage (see README).
 */
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
