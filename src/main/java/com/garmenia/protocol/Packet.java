package com.garmenia.protocol;

/**
 * An abstract base class for message packets.
 */
public abstract class Packet {
  // Size of preamble in bits
  protected final static int PREAMBLE_SIZE_BITS = 4;
  // Mask used to strip data size from the one byte preamble
  protected final static byte MASK_PREAMBLE_OPCODE = (byte)((Math.pow(2,2) - 1));
  

  // Packet type member is filled in by subclass
  public PacketType type;

  /**
   * Returns the one byte preamble for the packet.
   */
  protected byte preamble() {
    // This fills the low nibble of byte 0, and BeginPacket puts size bits in the high nibble.
    return (byte)type.getValue();
  }
  
  /**
   * Returns the encoded form of the packet.
   */
  public abstract byte[] encoded() throws MalformedPacketException;


  /**
   * Abstract method for subclasses to implement data decoding.
   * 
   * Sub class implementations must set the appropriate data members.
   */
  protected abstract void decodeData(byte[] data) throws MalformedPacketException;

  /**
   * Outer-most decoding function, filters off packet type and decodes
   * appropriately.
   */
  public static Packet decode(byte[] data) throws MalformedPacketException {
    if (data.length < 1) {
      throw new MalformedPacketException("Empty packet data");
    }

    Packet result = null;
    // Strip data size from the one byte preamble
    int opcode = data[0] & MASK_PREAMBLE_OPCODE;
    if (opcode >= PacketType.values().length) {
      throw new MalformedPacketException("Bad packet opcode: " + opcode);
    }

    // The opcode indexes PacketType by declaration order, so that order must match the values
    // preamble() writes.
    PacketType type = PacketType.values()[opcode];
    if (type == PacketType.BEGIN_MSG) {
      result = new BeginPacket();
    } else if (type == PacketType.MSG_CONTINUATION) {
      result = new ContinuationPacket();
    } else if (type == PacketType.CONTINUE) {
      result = new ContinuePacket();
    }
    // Subclasses receive the whole packet, preamble included, and skip their own header.
    result.decodeData(data);
    return result;
  }
}
