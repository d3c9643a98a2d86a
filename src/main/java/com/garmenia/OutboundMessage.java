/*
 * Progress of one outbound message: offsets sent and acknowledgement wait state.
 */
package com.garmenia;

class OutboundMessage {
    public byte[] data;
    int sentTo;
    int sentToLast;
    boolean waiting;
    long waitingStart;
}
