/*
 * Runs a BLE GATT peripheral that advertises, serves one central at a time and exchanges framed
 * messages with it. The central writes packets, which handleInboundData decodes into begin,
 * continuation or continue packets. Each inbound begin or continuation is answered with a continue
 * packet and appended until the announced size is reached, then delivered through the
 * EventHandler. Outbound messages are queued, cut into MTU-sized chunks and notified one chunk at
 * a time. Each chunk waits for a continue, and a 50 ms timer resends it after a timeout.
 * _outboundLock guards the send state and _inboundLock guards reassembly.
 */
package com.garmenia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garmenia.protocol.BeginPacket;
import com.garmenia.protocol.ContinuationPacket;
import com.garmenia.protocol.ContinuePacket;
import com.garmenia.protocol.MalformedPacketException;
import com.garmenia.protocol.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VidaPeripheral {

    private static final String TAG = "AtakamaBLE";

    private static final UUID SERVICE_UUID =
            UUID.fromString("89ac30c9-a008-4981-b6bc-3df6066a15eb");

    private static final UUID CHARACTERISTIC_RX_UUID =
    UUID.fromString("97060ea5-afb5-465e-9e80-71d03e2fa91f");

    private static final UUID CHARACTERISTIC_TX_UUID =
    UUID.fromString("73f01eda-c249-4983-a2a3-6262034d1b12");

    // 00002902-0000-1000-8000-00805F9B34FB
    private static final UUID CHARACTERISTIC_RX_DESC_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Passed to every notifyCharacteristicChanged call; false selects notifications, which the
     * client does not confirm, rather than indications.
     */
    private static final boolean USE_INDICATIONS = false;
    // notification payload at the BLE specification's default MTU of 23, less its 3-byte ATT header
    private static final int MIN_MTU = 20;

    /**
     * Milliseconds a sent chunk may wait for a continue before it is resent. Because checks run
     * every 50 ms, a resend happens between about 300 and 350 ms after the send.
     */
    private static final long DEFAULT_CONTINUE_TIMEOUT = 300;

    private BluetoothAdapter _bluetoothAdapter;
    private BluetoothManager _bluetoothManager;
    private Advertiser _advertiser;
    private BluetoothGattServer _bluetoothServer;
    private BluetoothGattCharacteristic _txCharacteristic; // we read
    private BluetoothGattCharacteristic _rxCharacteristic; // we write
    private BluetoothGattService _service;
    private BluetoothDevice _connectedDevice;
    private Timer _monitorTimer;

    /**
     * Set on connect and cleared on disconnect; sendMessage and disconnect accept only this
     * address.
     */
    private String _currentAddress;

    private EventHandler _eventHandler;

    private boolean _gattInitialized = false;
    /**
     * Largest packet size used for outbound chunks and the limit enforced by writeData. It grows
     * to the longest inbound write seen and is never lowered, not even on disconnect.
     */
    private int _mtu = MIN_MTU;

    private OutboundMessage _outbound;
    /**
     * Null when no inbound message is in progress; a begin packet creates it, and completion or a
     * new begin replaces it.
     */
    private ByteArrayOutputStream _inboundMsgData;
    /**
     * Total size announced by the current begin packet; reassembly completes once the buffer
     * reaches it.
     */
    private int _inboundMsgSize;

    private long _continueTimeout = DEFAULT_CONTINUE_TIMEOUT;

    // protects the inbound message members
    private Object _inboundLock = new Object();

    // protects the _outbound member
    private Object _outboundLock = new Object();

    private Context _context;

    // Stores byte arrays of outbound message data, ready to be sent
    private Queue<byte[]> _sendQueue = new ConcurrentLinkedQueue<>();

    // device side callback handler
    private final BluetoothGattServerCallback _serverCallback =
            new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Connections are handled only on success, but a disconnect is handled whatever the
            // status; other failed transitions are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    onConnected(device);
                } else {
                    onDisconnected(device);
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Returns the whole current value of the characteristic, echoing the requested offset.
            // This is why clearCharacteristics empties the values between connections.
            _bluetoothServer.sendResponse(
                    device,
                    requestId, BluetoothGatt.GATT_SUCCESS,
                    offset,
                    characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            // data comes in through the write request
            String address = device.getAddress();
            // Every characteristic write, whichever characteristic it targets, is treated as one
            // inbound packet. No response is sent, matching the write-without-response property of
            // the tx characteristic.
            handleInboundData(address, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] value) {
            // Echoes the written value back as the acknowledgement.
            if (responseNeeded) {
                _bluetoothServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            // A write to the rx client configuration descriptor is taken as a subscription, and
            // the current rx value is pushed once to that device.
            if (CHARACTERISTIC_RX_DESC_UUID.equals(descriptor.getUuid())) {
                _bluetoothServer.notifyCharacteristicChanged(device, _rxCharacteristic, USE_INDICATIONS);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
        }
    };


    private final BroadcastReceiver _bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the turning-off and on states are reported, so "off" is signalled early, at the
            // turning-off stage. The ERROR default and every other state fall through the switch
            // silently.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        onStateChange(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        onStateChange(true);
                        break;
                }
            }
        }
    };


    ////////////////////// exported methods //////////////////////
    
    public VidaPeripheral(Context context, EventHandler eventHandler) {
        _context = context;
        _eventHandler = eventHandler;

        // The receiver starts reporting adapter state changes from construction on, before any
        // advertising.
        _context.registerReceiver(_bReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    // android device making ad and waiting for connection
    public boolean startAdvertising(String name) throws RNBleException {

        // Returns false while a central is connected, so the peripheral is not advertised to a
        // second central.
        if (_connectedDevice != null) {
            return false;
        }
        // initialize must run first because it obtains the adapter that a new Advertiser needs.
        if (!initialize()) {
            throw new RNBleException("Failed to initialize GATT server");
        }

        // One Advertiser is created and then reused. A null name keeps the previous name, which is
        // how disconnect restarts advertising.
        if (_advertiser == null) {
            _advertiser = new Advertiser(_bluetoothAdapter);
        }
        if (name != null) {
            _advertiser.setName(name);
        }
        _advertiser.startAdvertising();
        Log.i(TAG, "Started advertising");
        return true;
    }

    public void stopAdvertising() {
        if (_advertiser != null) {
            _advertiser.stopAdvertising();
        }
        else {
            Log.w(TAG, "stopAdvertising but no advertiser");
        }
    }

    // init bluetooth server
    private boolean initialize() {
        // if we're already running, is ok
        if (_bluetoothManager == null) {
            Log.i(TAG, "Getting BT adapter");
            _bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (_bluetoothManager == null) {
                Log.w(TAG, "Could not retrieve bluetooth service");
                return false;
            }

            _bluetoothAdapter = _bluetoothManager.getAdapter();
            if (_bluetoothAdapter == null) {
                Log.w(TAG, "Could not get bluetooth adapter");
                return false;
            }
        }
        return setUpGattServer();
    }

    public void sendMessage(String address, byte[] data) throws RNBleException {
        // The data is queued first; checkPerformSend starts sending it only if no other message is
        // in flight, otherwise it waits its turn in the queue.
        if (_currentAddress != null && address.equals(_currentAddress)) {
            _sendQueue.add(data);
            checkPerformSend();
        }
        else {
            throw new RNBleException("sendMessage does not matched connected address");
        }
    }

    public void disconnect(String address) throws RNBleException {
        if (_currentAddress == null || !address.equals(_currentAddress)) {
            throw new RNBleException("disconnect: this address is  not connected");
        }
        // The advertising state is recorded before stopping so that it can be restored afterwards.
        // Closing the server and clearing _gattInitialized make the restart through
        // startAdvertising open a fresh GATT server.
        boolean wasAdvertising = _advertiser.advertising();
        _advertiser.stopAdvertising();
        onDisconnected(_connectedDevice);
        _bluetoothServer.close();
        _gattInitialized = false;
        if (wasAdvertising) {
            // restart if we were advertising before
            startAdvertising(null);
        }

    }

    ////////////////////// internal methods //////////////////////

    // android handshake and config with BLE
    private boolean setUpGattServer() {

        // Returns early on repeat calls; the flag is cleared only by disconnect after it closes
        // the server.
        if (_gattInitialized) {
            return true;
        }

        // With the adapter off this returns false, and startAdvertising then throws.
        if (!_bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Not setting up GATT because BT not enabled");
            return false;
        }

        Log.i(TAG, "Setting up GATT server");

        _bluetoothServer = _bluetoothManager.openGattServer(_context.getApplicationContext(), _serverCallback);
        if (_bluetoothServer == null) {
            Log.e(TAG, "Failed to open GATT server");
            return false;
        }

        // rx: readable and notifying, with a client configuration descriptor
        _rxCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor rxDescriptor = new BluetoothGattDescriptor(CHARACTERISTIC_RX_DESC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        rxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        _rxCharacteristic.addDescriptor(rxDescriptor);

        // tx: written by the client without response
        _txCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Both characteristics are added to the service before the service is registered with the
        // server.
        _service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        _service.addCharacteristic(_rxCharacteristic);
        _service.addCharacteristic(_txCharacteristic);
        _bluetoothServer.addService(_service);

        _gattInitialized = true;
        Log.i(TAG, "GATT server successfully initialized");
        return true;
    }

    private void onConnected(BluetoothDevice device) {
        Log.i(TAG, "Device connected");
        _connectedDevice = device;
        _currentAddress = device.getAddress();

        // Any earlier timer is cancelled so that only one monitor drives checkWaiting.
        if (_monitorTimer != null) {
            _monitorTimer.cancel();
        }
        _monitorTimer = new Timer();
        // The first check runs 50 ms after the connection and then every 50 ms on the timer's own
        // thread.
        _monitorTimer.scheduleAtFixedRate(new ConnectionMonitor(this), 50, 50); // check every 50ms

        _eventHandler.onConnected(_currentAddress);
    }

    private void onDisconnected(BluetoothDevice device) {
        Log.i(TAG, "Device disconnected");

        // A mismatch is only logged; the cleanup below runs regardless.
        if (_currentAddress == null || !device.getAddress().equals(_currentAddress)) {
            Log.w(TAG, "Disconnected device does not match known connected device");
        }
        _connectedDevice = null;
        // Dropping the in-flight message and replacing the queue discards every unsent message, so
        // nothing carries over to the next central.
        _outbound = null;
        _sendQueue = new ConcurrentLinkedQueue<>();

        clearCharacteristics();

        // stop monitor when disconnected
        _monitorTimer.cancel();
        _monitorTimer = null;

        // The address is reported before it is cleared so that listeners learn which central left.
        _eventHandler.onDisconnected(_currentAddress);
        _currentAddress = null;
    }

    private void onStateChange(boolean isOn) {
        Log.i(TAG, "State is now " + isOn);
        _eventHandler.onStateChange(isOn);
    }

    // will be called every 50ms
    protected void checkWaiting() {
        synchronized (_outboundLock) {
            // check if there's a timeout
            if (_outbound != null && _outbound.waiting) {
                long since = System.currentTimeMillis() - _outbound.waitingStart;
                // For example, with waitingStart at 1000 and a current time of 1350, since is 350,
                // which exceeds 300, so the last chunk is resent.
                if (since > _continueTimeout) {
                    resendLast();
                }
            }
        }
    }

    // set the waiting flag
    private void setWaiting(boolean waiting) {
        // Callers already hold _outboundLock, and Java monitors are reentrant, so nesting does not
        // block. _outbound must be non-null. waitingStart gives checkWaiting its reference time.
        synchronized (_outboundLock) {
            _outbound.waiting = waiting;
            if (waiting) {
                _outbound.waitingStart = System.currentTimeMillis();
            }
            else {
                _outbound.waitingStart = 0;
            }
        }
    }

    /**
     * call when we want to perhaps send something.
     * determines if there is something new to send, or not
     */
    private void checkPerformSend() {
        boolean doSend = false;

        synchronized (_outboundLock) {
            // With nothing in flight, the next queued message starts at offset 0 as a begin
            // packet. With a message in flight, the next chunk goes out only once the last one has
            // been acknowledged.
            if (_outbound == null) {

                byte[] nextData = _sendQueue.poll();
                if (nextData != null) {
                    _outbound = new OutboundMessage();
                    _outbound.data = nextData;
                    _outbound.sentTo = 0;
                    _outbound.sentToLast = 0;
                    setWaiting(false);
                    doSend = true;
                }
            }
            else {
                doSend = !_outbound.waiting;
            }
        }
        if (doSend) { // call this only when we unlocked outboundLock
            performSend();
        }
    }

    private void resendLast() {
        synchronized (_outboundLock) {
            // sentTo of at least 1 means at least one byte has gone out. An empty message sends
            // one begin packet, keeps sentTo at 0 and is therefore never resent.
            if (_outbound != null && _outbound.waiting && _outbound.sentTo >= 1) {
                setWaiting(false);
                // This rewinds to the start of the unacknowledged chunk, and performSend sends
                // that chunk again and overwrites the -1 with the offset. For example, after one
                // 17-byte chunk, sentTo is 17 and sentToLast is 0, so the begin packet is resent.
                _outbound.sentTo = _outbound.sentToLast;
                _outbound.sentToLast = -1;
                performSend();
            }
        }
    }

    private void performSend() {
        synchronized (_outboundLock) {
            if (_outbound == null || _outbound.waiting) {
                Log.e(TAG, "Outbound data unexpectedly null");
                return;
            }

            // Only the first chunk is a begin packet, which also carries the total length. The two
            // packet types have their own header sizes, so the payload room differs between them.
            boolean isBeginning = _outbound.sentTo == 0;
            int dataAmount = isBeginning ? _mtu - BeginPacket.HEADER_SIZE : _mtu - ContinuationPacket.HEADER_SIZE;
            // The final chunk is limited to whatever bytes remain, so it can be shorter than the
            // others or empty.
            dataAmount = Math.min(dataAmount, _outbound.data.length - _outbound.sentTo);
            byte[] data = Arrays.copyOfRange(_outbound.data, _outbound.sentTo, _outbound.sentTo + dataAmount);

            Packet packet;
            if (isBeginning) {
                packet = new BeginPacket();
                ((BeginPacket)packet).size = _outbound.data.length;
                ((BeginPacket)packet).data = data;
            }
            else {
                packet = new ContinuationPacket();
                ((ContinuationPacket)packet).data = data;
            }

            // writeData hands the packet to another thread and returns, so the notification is
            // sent after this method returns. Errors are only logged.
            try {
                writeData(packet.encoded(), 200);
            }
            catch (RNBleException e) {
                Log.e(TAG, "Error in sending packet " + e);
            }
            catch (MalformedPacketException e) {
                Log.e(TAG, "Error in encoding packet for send " + e);
            }
            // The offsets advance and the waiting flag is set even when the write failed, so the
            // timeout path resends the same chunk.
            _outbound.sentToLast = _outbound.sentTo;
            _outbound.sentTo += dataAmount;
            setWaiting(true);
        }
    }

    /**
     * checks if the current inbound message is complete, and delivers it if yes
     */
    private void checkInboundIsDone() {
        synchronized (_inboundLock) {
            // Because of the >= test, a begin packet whose data already covers the announced size,
            // including a size of 0, completes at once.
            if (_inboundMsgData != null && _inboundMsgData.size() >= _inboundMsgSize) {
                // Get a copy of the received data and immedately reset the reference
                byte[] msgDataCopy = _inboundMsgData.toByteArray();
                _inboundMsgData = null;
                _inboundMsgSize = 0;
                // The message is delivered on the calling thread while _inboundLock is held, after
                // the buffer has been reset, so the next begin starts fresh.
                _eventHandler.onMessage(_currentAddress, msgDataCopy);
            }
        }
    }

    private void handleBegin(BeginPacket bp) {
        synchronized (_inboundLock) {
            // Every begin is acknowledged before it is processed. A new begin discards any message
            // that was only partly received.
            sendContinue();
            // reset data and byte array
            _inboundMsgData = new ByteArrayOutputStream();
            _inboundMsgSize = bp.size;
            try {
                _inboundMsgData.write(bp.data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            checkInboundIsDone();
        }
    }

    private void handleContinuation(ContinuationPacket cp) {
        synchronized (_inboundLock) {
            // Acknowledged even when the chunk is then dropped, so the sender keeps advancing.
            sendContinue();
            if (_inboundMsgData == null) {
                // not initialized yet with a begin
                return;
            }
            // For example, with a size of 30, 20 bytes held and a 15-byte chunk, the total would
            // be 35, so the chunk is dropped and the buffer is kept.
            if (_inboundMsgData.size() + cp.data.length > _inboundMsgSize) {
                Log.e(TAG, "Continuation exceeded size");
                return;
            }
            try {
                _inboundMsgData.write(cp.data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            checkInboundIsDone();
        }
    }

    private void handleContinue(ContinuePacket cp) {
        boolean doSend = false;

        synchronized (_outboundLock) {
            // A continue counts only while a chunk is awaiting acknowledgement; a stray continue
            // is ignored.
            if (_outbound != null && _outbound.waiting) {
                    // When the whole message has gone out, clearing _outbound lets the next queued
                    // message start; otherwise clearing the flag releases the next chunk.
                    if (_outbound.sentTo == _outbound.data.length) {
                        _outbound = null;
                    } else {
                        setWaiting(false);
                    }
                doSend = true;
            }
        }

        if (doSend) { // send data
            // checkPerformSend takes _outboundLock itself, so it is called after the lock is
            // released.
            checkPerformSend();
        }

    }

    private void handleInboundData(String address, byte[] data) {

        // The MTU is inferred from the central's writes. For example, a 185-byte inbound packet
        // lets later outbound chunks be up to 185 bytes.
        _mtu = Math.max(_mtu, data.length);
        _mtu = Math.max(_mtu, MIN_MTU);

        Packet packet;

        try {
            // A malformed packet is dropped without a continue, and the sender then relies on its
            // own timeout.
            packet = Packet.decode(data);
        }
        catch (MalformedPacketException e) {
            Log.w(TAG, "Write request malformed = " + e);
            return;
        }

        // we have received a packet of data
        if (packet instanceof BeginPacket) {
            // this is the beginning of an inbound transmission
            Log.i(TAG, "Handle inbound begin");
            handleBegin((BeginPacket)packet);
        }
        else if (packet instanceof ContinuationPacket) {
            Log.i(TAG, "Handle inbound continuation");
            handleContinuation((ContinuationPacket)packet);
        }
        else if (packet instanceof ContinuePacket) {
            Log.i(TAG, "Handle inbound continue");
            handleContinue((ContinuePacket)packet);
        }

    }

    private void sendContinue() {
        ContinuePacket cp = new ContinuePacket();
        try {
            // Failures are logged and not thrown, so inbound handling goes on.
            writeData(cp.encoded(), 100);
        }
        catch (RNBleException e) {
            Log.e(TAG, "Failed to send continue: " + e);
        }

    }

    private void writeData(final byte[] data, final long timeout) throws RNBleException {
        int maxWrite = _mtu;
        // Packets are built from _mtu, so this rejects only data longer than the current limit.
        if (data.length > maxWrite) {
            throw new RNBleException("writeData length greater than maxWrite");
        }

        // Each write runs on a new thread, so callers holding a lock return immediately. The
        // connection is checked on that thread when it runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Write bytes: " + data.length);
                if (_connectedDevice != null) {
                    // one write at a time, so no other thread sets the value before it is notified
                    synchronized (_rxCharacteristic) {
                        if (_rxCharacteristic.setValue(data)) {
                            _bluetoothServer.notifyCharacteristicChanged(
                                    _connectedDevice, _rxCharacteristic, USE_INDICATIONS);
                        } else {
                            Log.e(TAG, "Failed to set value");
                        }
                    }
                }
                else {
                    Log.w(TAG, "Write data >> can't because not connected");
                }

            }
        });

        thread.start();
    }

    /**
     * empties the tx and rx characteristic values before another connection
     */
    private void clearCharacteristics() {

        // Emptied so that a later central reading a characteristic does not receive the previous
        // connection's last packet.
        _rxCharacteristic.setValue(new byte[]{});
        _txCharacteristic.setValue(new byte[]{});
    }

}
