package com.garmenia.protocol;

/**
 * Packet opcodes. Declaration order is the opcode: Packet.decode indexes values() with it.
 */
public enum PacketType {
  BEGIN_MSG,
  MSG_CONTINUATION,
  CONTINUE;

  /**
   * Returns the opcode that preamble() writes into the low bits of byte 0.
   */
  public int getValue() {
    return ordinal();
  }
}
