package com.garmenia.protocol;

import org.junit.Test;

import static org.junit.Assert.*;

public class PacketTest {

  private static BeginPacket begin(int size, byte[] data) {
    BeginPacket packet = new BeginPacket();
    packet.size = size;
    packet.data = data;
    return packet;
  }

  private static void assertMalformed(String message, ThrowingRunnable action) {
    try {
      action.run();
      fail("no MalformedPacketException: " + message);
    } catch (MalformedPacketException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  private interface ThrowingRunnable {
    void run() throws MalformedPacketException;
  }

  @Test
  public void eachPacketTypeEncodesAndDecodesBack() throws Exception {
    BeginPacket begin = (BeginPacket) Packet.decode(begin(300, new byte[] {1, 2, 3}).encoded());
    assertEquals(PacketType.BEGIN_MSG, begin.type);
    assertEquals(300, begin.size);
    assertArrayEquals(new byte[] {1, 2, 3}, begin.data);

    ContinuationPacket continuation = new ContinuationPacket();
    continuation.data = new byte[] {-1, 0, 9};
    byte[] encoded = continuation.encoded();
    assertArrayEquals(new byte[] {1, -1, 0, 9}, encoded);
    assertArrayEquals(continuation.data, ((ContinuationPacket) Packet.decode(encoded)).data);

    assertArrayEquals(new byte[] {2}, new ContinuePacket().encoded());
    assertTrue(Packet.decode(new byte[] {2, 5, 5}) instanceof ContinuePacket);
  }

  @Test
  public void beginSizeUsesTwentyEightBitsWithTheTopNibbleInByteZero() throws Exception {
    byte[] encoded = begin(0x01234567, new byte[] {42}).encoded();
    assertArrayEquals(new byte[] {0x10, 0x67, 0x45, 0x23, 42}, encoded);
    assertEquals(0x01234567, ((BeginPacket) Packet.decode(encoded)).size);
    byte[] largest = begin(BeginPacket.MAX_SIZE, new byte[] {1}).encoded();
    assertEquals((byte) 0xF0, largest[0]);
    assertEquals(BeginPacket.MAX_SIZE, ((BeginPacket) Packet.decode(largest)).size);
  }

  @Test
  public void encodeAndDecodeRejectMalformedPackets() {
    assertMalformed("begin message packet data is null", () -> begin(1, null).encoded());
    assertMalformed("size is too big", () -> begin(BeginPacket.MAX_SIZE + 1, new byte[1]).encoded());
    assertMalformed("data is bigger than size", () -> begin(1, new byte[2]).encoded());
    assertMalformed("Continuation message packet data is null", () -> new ContinuationPacket().encoded());
    assertMalformed("Empty packet data", () -> Packet.decode(new byte[0]));
    assertMalformed("Bad packet opcode: 3", () -> Packet.decode(new byte[] {3}));
    assertMalformed("Begin message packet too short", () -> Packet.decode(new byte[] {0, 1, 0, 0}));
    assertMalformed("Size is invalid", () -> Packet.decode(new byte[] {0, 0, 0, 0, 1}));
    assertMalformed("Data length exceeds claimed message size", () -> Packet.decode(new byte[] {0, 1, 0, 0, 1, 2}));
    assertMalformed("Continuation message packet too short", () -> Packet.decode(new byte[] {1}));
  }
}
