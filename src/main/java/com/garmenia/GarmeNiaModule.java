/*
 * Bridges the BLE peripheral to React Native JavaScript as the module "GarmeNia". Each exported
 * method forwards to VidaPeripheral and settles its promise: it resolves when the call returns and
 * rejects with any exception it throws. Message payloads cross the bridge as Base64 strings,
 * decoded before sending and encoded on arrival. Peripheral events come in through the
 * EventHandler field and are emitted as named device events carrying an address, message or state
 * field.
 */
package com.garmenia;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class GarmeNiaModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AtakamaBLE";

    private final ReactApplicationContext _reactContext;
    private VidaPeripheral _peripheral;

    private DeviceEventManagerModule.RCTDeviceEventEmitter _eventEmitter;

    public GarmeNiaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this._reactContext = reactContext;

        // Field initializers run before the constructor body, so _eventHandler is already set when
        // it is passed here. If construction throws, the error is only logged, _peripheral stays
        // null, and every exported call then rejects through its catch block.
        try {
            _peripheral = new VidaPeripheral(_reactContext, _eventHandler);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while initializing GarmeNiaModule", e);
        }
    }

    private String bytesToString(byte[] data) {
        // NO_WRAP keeps the encoded message on one line with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private byte[] stringToBytes(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    private DeviceEventManagerModule.RCTDeviceEventEmitter getEmitter() {
        // Looked up on the first event and cached for later ones.
        if (_eventEmitter == null) {
            _eventEmitter = _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        return _eventEmitter;
    }

    ////////// exported methods //////////

    @ReactMethod
    public void startAdvertising(String name, Promise promise) {
        try {
            // Resolves false when a central is already connected; a GATT setup failure throws and
            // rejects the promise instead.
            if (_peripheral.startAdvertising(name)) {
                promise.resolve(true);
            }
            else {
                promise.resolve(false);
            }
        }
        catch (Exception e) {
            promise.reject("Exception in startAdvertising:", e);
        }
    }

    @ReactMethod
    public void stopAdvertising(Promise promise) {
        try {
            _peripheral.stopAdvertising();
            promise.resolve(true);
        }
        catch (Exception e) {
            promise.reject("Exception in stopAdvertising:", e);
        }
    }

    @ReactMethod
    public void sendMessage(String address, String data, Promise promise) {
        try {
            byte[] asBytes = stringToBytes(data);
            // Throws, and so rejects, when the address is not the currently connected central.
            _peripheral.sendMessage(address, asBytes);
            promise.resolve(true);
        }
        catch (Exception e) {
            promise.reject("Exception in sendMessage:", e);
        }
    }

    @ReactMethod
    public void disconnect(String address, Promise promise) {
        try {
            _peripheral.disconnect(address);
            promise.resolve(true);
        }
        catch (Exception e) {
            promise.reject("Exception in disconnect:", e);
        }
    }

    @Override
    public String getName() {
        return "GarmeNia";
    }

    /**
     * Each event builds a fresh map, because a map is handed off to the emitter.
     */
    private EventHandler _eventHandler = new EventHandler() {
        @Override
        public void onConnected(String address) {
            WritableMap map = Arguments.createMap();
            map.putString("address", address);
            getEmitter().emit("onBleConnected", map);
        }

        @Override
        public void onDisconnected(String address) {
            WritableMap map = Arguments.createMap();
            map.putString("address", address);
            getEmitter().emit("onBleDisconnected", map);
        }

        @Override
        public void onMessage(String address, byte[] data) {
            WritableMap map = Arguments.createMap();
            map.putString("address", address);
            // The reassembled message bytes, Base64-encoded.
            map.putString("message", bytesToString(data));
            getEmitter().emit("onBleMessage", map);
        }

        @Override
        public void onStateChange(boolean isOn) {
            WritableMap map = Arguments.createMap();
            // True once the adapter is on and false as soon as it starts turning off.
            map.putBoolean("stateIsOn", isOn);
            getEmitter().emit("onBleStateChange", map);
        }
    };
}
