/*
 * Action byte codes with ERROR as -1; ProtocolMessageCoder writes and reads the action byte as
 * given, without checking it against these values.
 */
package com.seldatro.wrxprotocol;

public interface IActionKeys {
    byte READ                   = 0;
    byte WRITE                  = 1;
    byte READ_RESPONSE          = 2;
    byte WRITE_RESPONSE         = 3;
    byte AUTH                   = 4;
    byte AUTH_RESPONSE          = 5;
    byte SERVICE_AUTH_REQUEST   = 6;
    byte SERVICE_AUTH_RESPONSE  = 7;
    byte ERROR                  = -1;
}
