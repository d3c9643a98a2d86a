/*
 * Stand-in for the Expo unimodule package ConstantsPackage (see README).
 */
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
