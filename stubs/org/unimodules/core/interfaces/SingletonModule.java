/*
 * Stand-in for Expo unimodules' SingletonModule (see README).
 */
package org.unimodules.core.interfaces;

public interface SingletonModule {
}
