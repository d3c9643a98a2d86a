/*
 * Checked exception for packet data failing encode or decode checks.
 */
package com.garmenia.protocol;

public class MalformedPacketException extends Exception {
  public MalformedPacketException(String msg) {
    super(msg);
  }
}
