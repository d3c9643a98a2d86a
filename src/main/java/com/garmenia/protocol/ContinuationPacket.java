/*
 * Encodes and decodes a packet carrying a further chunk of message bytes behind a one-byte header
 * that holds only the preamble. Packet.decode picks this class by opcode, then passes it the whole
 * packet.
 */
package com.garmenia.protocol;

import java.util.Arrays;

/**
 * Packet which is used to continue a message.
 */

public class ContinuationPacket extends Packet {
  // Size of Continuation packet header in bytes
  public static final int HEADER_SIZE = 1;

  public byte[] data;

  public ContinuationPacket() {
      type = PacketType.MSG_CONTINUATION;
  }

  public byte[] encoded() throws MalformedPacketException {
    if (this.data == null) {
      throw new MalformedPacketException("Continuation message packet data is null");
    }
    byte[] result = new byte[this.data.length + HEADER_SIZE];
    result[0] = preamble();
    System.arraycopy(this.data, 0, result, HEADER_SIZE, this.data.length);
    return result;
  }

  protected void decodeData(byte[] data) throws MalformedPacketException {
    // At least one payload byte is required, so a packet made of only the header byte is rejected.
    if (data.length < HEADER_SIZE+1) {
      throw new MalformedPacketException("Continuation message packet too short: "+
          data.length);
    }
    this.data = Arrays.copyOfRange(data, HEADER_SIZE, data.length);
  }
}
