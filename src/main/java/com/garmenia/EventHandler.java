/*
 * Callbacks through which the peripheral reports connection, message and adapter-state events.
 */
package com.garmenia;

interface EventHandler {
    void onConnected(String address);
    void onMessage(String address, byte[] data);
    void onDisconnected(String address);
    void onStateChange(boolean isOn);
}
