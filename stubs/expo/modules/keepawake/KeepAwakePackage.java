/*
 * Stand-in for the Expo unimodule package KeepAwakePackage (see README).
 */
package expo.modules.keepawake;

import org.unimodules.core.interfaces.Package;

public class KeepAwakePackage implements Package {
}
