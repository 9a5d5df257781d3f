/*
 * Protocol version bytes that select which header layout ProtocolMessageCoder reads and writes.
 */
package com.seldatro.wrxprotocol;

public interface IProtocolVersionKeys {
    byte CURRENT                = 0;
    byte OFFICEGATE             = 1;
    byte GSMBATTERY             = 2;
}
