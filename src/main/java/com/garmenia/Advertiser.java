/*
 * Wraps the adapter's BLE advertiser for a connectable peripheral. Settings are fixed at
 * construction, service data accumulates in one builder, and the built AdvertiseData is cached
 * until setName or addService clears it, so startAdvertising rebuilds it only after a change. The
 * advertising flag is set when a start is requested, cleared on stop, and corrected by the
 * callback if the start fails.
 */
package com.garmenia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.ArrayList;

public class Advertiser {

    private BluetoothLeAdvertiser _advertiser;
    private AdvertiseSettings _settings;
    private AdvertiseData _advertiseData;
    private BluetoothAdapter _adapter;

    private ArrayList<BluetoothGattService> _services = new ArrayList<>();
    private AdvertiseData.Builder _advertiseDataBuilder = new AdvertiseData.Builder();
    private boolean _isAdvertising;
    private String _name;

    /**
     * True only when the adapter supplied an LE advertiser; startAdvertising and stopAdvertising
     * use it directly, so this is their precondition.
     */
    public boolean canAdvertise() {
        return _advertiser != null;
    }

    public Advertiser(BluetoothAdapter adapter) {
        this._adapter = adapter;
        this._advertiser = adapter.getBluetoothLeAdvertiser();
        initializeSettings();
    }

    /**
     * Built once and reused for every start: low-latency mode and high power, connectable so that
     * a central can open a GATT connection.
     */
    private void initializeSettings() {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(true);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        _settings = builder.build();
    }

    /**
     * Clearing the cached data makes the next start recompute whether the device name is included;
     * the advertised name comes from the adapter, which is renamed here.
     */
    public void setName(String name) {
        _advertiseData = null;
        _name = name;
        this._adapter.setName(name);
    }

    private AdvertiseCallback _advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        // Any other failure code clears the flag that startAdvertising set before asking to start.
        @Override
        public void onStartFailure(int errorCode) {
            // already started: the advertising that runs goes on
            _isAdvertising = errorCode == ADVERTISE_FAILED_ALREADY_STARTED;

            super.onStartFailure(errorCode);
        }
    };

    /**
     * Entries accumulate in the shared builder across calls; clearing the cache makes the next
     * start include them.
     */
    public void addService(ParcelUuid uuid, byte[] data) {
        _advertiseData = null;
        _advertiseDataBuilder.addServiceData(uuid, data);
    }

    public void addService(ParcelUuid uuid) {
        addService(uuid, new byte[0]);
    }

    public void startAdvertising() {
        if (_advertiseData == null) {
            // The device name is advertised only once setName has been called.
            _advertiseDataBuilder.setIncludeDeviceName(_name != null);
            _advertiseData = _advertiseDataBuilder.build();
        }
        _isAdvertising = true;
        _advertiser.startAdvertising(_settings, _advertiseData, _advertiseCallback);
    }

    public void stopAdvertising() {
        _advertiser.stopAdvertising(_advertiseCallback);
        _isAdvertising = false;
    }

    public boolean advertising() {
        return _isAdvertising;
    }

}
