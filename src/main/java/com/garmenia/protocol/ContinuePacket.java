package com.garmenia.protocol;

/**
 * Packet which is used in flow control.
 */

public class ContinuePacket extends Packet {
  // Size of Continue packet header in bytes
  public static final int HEADER_SIZE = 1;

  public ContinuePacket() {
      type = PacketType.CONTINUE;
  }

  public byte[] encoded() {
    // Continue is just one byte, the preamble, so set it and return.
    byte[] result = new byte[HEADER_SIZE];
    result[0] = preamble();
    return result;
  }

  /**
   * Any bytes after the preamble are ignored rather than rejected.
   */
  protected void decodeData(byte[] data) {
    // Just one byte, no data to decode.
  }
}
