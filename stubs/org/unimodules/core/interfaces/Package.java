/*
 * Stand-in for Expo unimodules' Package (see README): a unimodule package.
 */
package org.unimodules.core.interfaces;

public interface Package {
}
