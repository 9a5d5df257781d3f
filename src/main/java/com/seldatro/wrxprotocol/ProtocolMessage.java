/*
 * Mutable holder for one message's version, action, command, result code and payload, filled by
 * callers before encoding and returned by decoding. The payload starts as an empty array.
 */
package com.seldatro.wrxprotocol;

public class ProtocolMessage {
    private byte protocolVersion;
    private byte action;
    /**
     * An int rather than a byte, since commands such as 0x1234 span two bytes.
     */
    private int command;
    private byte result;
    private byte[] data = new byte[0];

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Narrows the array length to a byte, so a 200-byte payload reports -56 and a 256-byte one
     * reports 0.
     */
    public byte getDataLength() {
        return (byte) data.length;
    }
}
