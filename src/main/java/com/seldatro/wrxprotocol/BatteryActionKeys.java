/*
 * Action byte codes that ProtocolMessageCoder checks only in its GSMBATTERY branches.
 */
package com.seldatro.wrxprotocol;

public interface BatteryActionKeys {
    byte READ                            = 6;
    byte WRITE                           = 1;
    byte READ_RESPONSE                   = 7;
    byte WRITE_RESPONSE                  = 2;
    byte ERROR                           = -1;
    byte SPORADIC                        = 3;
    byte SPORADIC_REPLY                  = 4;
    byte TRANSPARENT                     = 5;
    byte AUTH_WITHOUT_SPORADIC           = 8;
    byte TELEMETRY                       = 9;
    /**
     * The EX_ codes carry a 16-bit command: encode sends EX_PARAMETER_READ or EX_PARAMETER_WRITE
     * in place of READ or WRITE once the command exceeds 255, and decode reads two command bytes
     * for the two EX_ reply codes.
     */
    byte EX_PARAMETER_WRITE              = 10;
    byte EX_PARAMETER_WRITE_REPLY        = 11;
    byte EX_PARAMETER_READ               = 12;
    byte EX_PARAMETER_READ_REPLY         = 13;
    byte EX_TELEMETRY                    = 14;
}
