package com.garmenia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.garmenia.protocol.BeginPacket;
import com.garmenia.protocol.ContinuationPacket;
import com.garmenia.protocol.ContinuePacket;
import com.mivovo.JsSide;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GarmeNiaModuleTest.RecordingGattServer.class)
public class GarmeNiaModuleTest {
  private static final UUID SERVICE = UUID.fromString("89ac30c9-a008-4981-b6bc-3df6066a15eb");
  private static final String ADDRESS = "00:11:22:33:44:55";

  /**
   * Robolectric does not record notifications; this keeps each value notified, in order, read
   * once the notification has taken the radio a moment.
   */
  @Implements(BluetoothGattServer.class)
  public static class RecordingGattServer extends ShadowBluetoothGattServer {
    static RecordingGattServer last;
    final List<byte[]> notified = new CopyOnWriteArrayList<>();
    BluetoothGattService service;

    @Implementation
    protected boolean addService(BluetoothGattService added) {
      last = this;
      service = added;
      return super.addService(added);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
        BluetoothGattCharacteristic characteristic, boolean confirm) {
      LockSupport.parkNanos(50_000_000);
      notified.add(characteristic.getValue());
      return true;
    }
  }

  private JsSide js;
  private BluetoothAdapter adapter;
  private BluetoothDevice central;

  @Before
  public void setUp() {
    js = new JsSide();
    adapter = js.reactContext.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    central = adapter.getRemoteDevice(ADDRESS);
  }

  private Object call(String method, Object... args) throws Exception {
    return js.call("GarmeNia", method, args);
  }

  private RecordingGattServer connect() throws Exception {
    assertEquals(true, call("startAdvertising", "vida"));
    RecordingGattServer server = RecordingGattServer.last;
    server.notifyConnection(central);
    return server;
  }

  private void write(RecordingGattServer server, byte[] packet) {
    BluetoothGattCharacteristic tx = server.service.getCharacteristics().get(1);
    server.notifyOnCharacteristicWriteRequest(central, 1, tx, false, false, 0, packet);
  }

  private static byte[] awaitNotified(RecordingGattServer server, int count) {
    long end = System.currentTimeMillis() + 3000;
    while (server.notified.size() < count && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    assertTrue("notified " + server.notified.size() + " of " + count, server.notified.size() >= count);
    return server.notified.get(count - 1);
  }

  private static byte[] begin(int size, byte[] data) throws Exception {
    BeginPacket packet = new BeginPacket();
    packet.size = size;
    packet.data = data;
    return packet.encoded();
  }

  @Test
  public void startAdvertisingOpensTheServiceAndAdvertises() throws Exception {
    RecordingGattServer server = connect();
    List<BluetoothGattCharacteristic> characteristics = server.service.getCharacteristics();
    assertEquals(SERVICE, server.service.getUuid());
    assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        characteristics.get(0).getProperties());
    assertNotNull(characteristics.get(0).getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")));
    assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, characteristics.get(1).getProperties());
    assertEquals("vida", adapter.getName());
    ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
    assertEquals(1, advertiser.getAdvertisementRequestCount());
    assertEquals("[onBleConnected {address=" + ADDRESS + "}]", js.events.toString());
  }

  @Test
  public void startAdvertisingFailsWithBluetoothOffAndIsRefusedWhileConnected() throws Exception {
    shadowOf(adapter).setEnabled(false);
    assertEquals("Exception in startAdvertising:", call("startAdvertising", "vida"));
    shadowOf(adapter).setEnabled(true);
    connect();
    assertEquals(false, call("startAdvertising", "vida"));
  }

  @Test
  public void connectionEventsCarryTheCentralsAddress() throws Exception {
    RecordingGattServer server = connect();
    server.notifyDisconnection(central);
    assertEquals("[onBleConnected {address=" + ADDRESS + "}, onBleDisconnected {address=" + ADDRESS + "}]",
        js.events.toString());
    server.notifyConnection(central);
    server.getGattServerCallback().onConnectionStateChange(central, BluetoothGatt.GATT_FAILURE,
        BluetoothGatt.STATE_DISCONNECTED);
    assertEquals("onBleDisconnected {address=" + ADDRESS + "}", js.events.get(3));
    assertEquals(true, call("startAdvertising", "vida"));
  }

  @Test
  public void receivesAMessageInPacketsAndAnswersEachWithContinue() throws Exception {
    RecordingGattServer server = connect();
    byte[] message = "hello, peripheral".getBytes();
    write(server, begin(message.length, Arrays.copyOf(message, 10)));
    ContinuationPacket rest = new ContinuationPacket();
    rest.data = Arrays.copyOfRange(message, 10, message.length);
    write(server, rest.encoded());
    byte[] continuePacket = new ContinuePacket().encoded();
    assertArrayEquals(continuePacket, awaitNotified(server, 1));
    assertArrayEquals(continuePacket, awaitNotified(server, 2));
    write(server, begin(2, new byte[] {7, 8}));
    assertEquals("onBleMessage {address=" + ADDRESS + ", message=" + Base64.encodeToString(message, Base64.NO_WRAP) + "}",
        js.events.get(1));
    assertEquals("onBleMessage {address=" + ADDRESS + ", message=Bwg=}", js.events.get(2));
  }

  @Test
  public void sendsAMessageSizedByTheMtuAfterEachContinueAndResendsWithoutOne() throws Exception {
    RecordingGattServer server = connect();
    byte[] mtuProbe = new byte[30];
    mtuProbe[0] = new ContinuePacket().encoded()[0];
    write(server, mtuProbe);
    byte[] message = new byte[60];
    for (int i = 0; i < message.length; i++) message[i] = (byte) (i * 7);
    assertEquals("Exception in sendMessage:", call("sendMessage", "AA:BB:CC:DD:EE:FF", "AAE="));
    assertEquals("Exception in sendMessage:", call("sendMessage", ADDRESS, "not base64!"));
    assertEquals(true, call("sendMessage", ADDRESS, Base64.encodeToString(message, Base64.NO_WRAP)));
    assertArrayEquals(begin(60, Arrays.copyOf(message, 26)), awaitNotified(server, 1));
    Thread.sleep(100);
    assertEquals(1, server.notified.size());
    write(server, new ContinuePacket().encoded());
    ContinuationPacket second = new ContinuationPacket();
    second.data = Arrays.copyOfRange(message, 26, 55);
    assertArrayEquals(second.encoded(), awaitNotified(server, 2));
    assertArrayEquals(second.encoded(), awaitNotified(server, 3));
    write(server, new ContinuePacket().encoded());
    ContinuationPacket last = new ContinuationPacket();
    last.data = Arrays.copyOfRange(message, 55, 60);
    assertArrayEquals(last.encoded(), awaitNotified(server, 4));
  }

  @Test
  public void packetsFitANotificationAtTheDefaultMtu() throws Exception {
    RecordingGattServer server = connect();
    assertEquals(true, call("sendMessage", ADDRESS, Base64.encodeToString(new byte[30], Base64.NO_WRAP)));
    assertArrayEquals(begin(30, new byte[16]), awaitNotified(server, 1));
  }

  @Test
  public void aDataPacketAndAContinueWrittenTogetherAreEachSentOnce() throws Exception {
    RecordingGattServer server = connect();
    assertEquals(true, call("sendMessage", ADDRESS, "AAE="));
    write(server, begin(2, new byte[] {7, 8}));
    awaitNotified(server, 2);
    List<String> sent = Arrays.asList(Arrays.toString(server.notified.get(0)), Arrays.toString(server.notified.get(1)));
    assertTrue(sent.toString(), sent.contains(Arrays.toString(begin(2, new byte[] {0, 1}))));
    assertTrue(sent.toString(), sent.contains(Arrays.toString(new ContinuePacket().encoded())));
  }

  @Test
  public void advertisingThatFailedToStartIsNotRestartedByDisconnect() throws Exception {
    assertEquals(true, call("startAdvertising", "a name far too long to fit in one advertisement"));
    shadowOf(Looper.getMainLooper()).idle();
    RecordingGattServer server = RecordingGattServer.last;
    server.notifyConnection(central);
    assertEquals(true, call("disconnect", ADDRESS));
    assertSame(server, RecordingGattServer.last);
  }

  @Test
  public void disconnectClosesAndAdvertisesAgainOnlyWhenItWasAdvertising() throws Exception {
    RecordingGattServer server = connect();
    ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
    assertEquals("Exception in disconnect:", call("disconnect", "AA:BB:CC:DD:EE:FF"));
    assertEquals(true, call("disconnect", ADDRESS));
    assertTrue(server.isClosed());
    RecordingGattServer reopened = RecordingGattServer.last;
    assertNotSame(server, reopened);
    assertEquals(1, advertiser.getAdvertisementRequestCount());
    reopened.notifyConnection(central);
    assertEquals(true, call("stopAdvertising"));
    assertEquals(0, advertiser.getAdvertisementRequestCount());
    assertEquals(true, call("disconnect", ADDRESS));
    assertSame(reopened, RecordingGattServer.last);
    assertEquals(0, advertiser.getAdvertisementRequestCount());
    assertEquals("[onBleConnected {address=" + ADDRESS + "}, onBleDisconnected {address=" + ADDRESS + "}, "
        + "onBleConnected {address=" + ADDRESS + "}, onBleDisconnected {address=" + ADDRESS + "}]", js.events.toString());
  }

  @Test
  public void bluetoothStateChangesReachJs() {
    for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
      js.reactContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[onBleStateChange {stateIsOn=true}, onBleStateChange {stateIsOn=false}]", js.events.toString());
  }
}
