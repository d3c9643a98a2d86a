package com.garmenia.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Packet that marks the beginning of a message.
 */

public class BeginPacket extends Packet {
  // Size of Begin packet header in bytes
  public static final int HEADER_SIZE = 4;
  // Max message size is 28 bits:
  public static final int MAX_SIZE = (int) (Math.pow(2,28) - 1);

  /**
   * Total message length in bytes, at most MAX_SIZE; data may carry only its first part.
   */
  public int size;
  public byte[] data;

  public BeginPacket() {
      type = PacketType.BEGIN_MSG;
  }

  public byte[] encoded() throws MalformedPacketException {
    if (this.data == null) {
      throw new MalformedPacketException("begin message packet data is null");
    }
    if (this.size > MAX_SIZE) {
      throw new MalformedPacketException("size is too big: " + this.size);
    }
    // data may be shorter than size, since the rest can follow in later packets, but never longer.
    if (this.data.length > this.size) {
      throw new MalformedPacketException("data is bigger than size");
    }

    // Size is encoded as 28 bit int in little endian
    byte[] result = new byte[this.data.length + HEADER_SIZE];
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(size);
    byte[] sizeBytes = buffer.array();
    // Note: result[0] is partially filled by preamble with opcode (type)
    System.arraycopy(sizeBytes, 0, result, 1, HEADER_SIZE-1);
    // Bits 24-27 of size go into the high nibble of byte 0 and the preamble fills the low nibble.
    // Example: size 0x01234567 gives bytes 0x10 plus preamble, 0x67, 0x45, 0x23.
    result[0] = (byte)(sizeBytes[HEADER_SIZE-1] << PREAMBLE_SIZE_BITS);
    result[0] += preamble();

    System.arraycopy(this.data, 0, result, HEADER_SIZE, this.data.length);
    return result;
  }

  protected void decodeData(byte[] data) throws MalformedPacketException {
    // At least one payload byte must follow the 4-byte header.
    if (data.length < HEADER_SIZE+1) {
      throw new MalformedPacketException("Begin message packet too short: "+
          data.length);
    }

    // Size is encoded as 28 bit int in little endian
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(data[1]);
    buffer.put(data[2]);
    buffer.put(data[3]);
    // The top four bits of this.size are in the upper four bits of data[0]
    buffer.put((byte)((data[0] & 0xFF) >>> PREAMBLE_SIZE_BITS));
    size = buffer.getInt(0);
    // A size of zero is rejected.
    if ((size > MAX_SIZE) || (size <= 0)) {
      throw new MalformedPacketException("Size is invalid " + size);
    }

    if (data.length - HEADER_SIZE > size) {
      throw new MalformedPacketException(
          "Data length exceeds claimed message size");
    }
    this.data = Arrays.copyOfRange(data, HEADER_SIZE, data.length);
  }

  // Formats the bytes as space-separated 8-bit binary strings.
  public static String toBitString(byte[] bytes) {
    String ans = "";
    for (int i = 0; i < bytes.length; ++i) {
      // toBinaryString of a negative byte gives 32 sign-extended bits, so only the last 8 are
      // kept. Each byte is followed by a space.
      String byteStr = String.format("%8s", Integer.toBinaryString(bytes[i])).replace(' ', '0');
      String byteStrLast8Bits = byteStr.substring(byteStr.length()-8, byteStr.length());
      ans += byteStrLast8Bits + " ";
    }
    return ans;
  }
}
