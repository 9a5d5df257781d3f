/*
 * Converts ProtocolMessage objects to and from byte frames. encode lays out a header chosen by
 * protocol version, appends the data, zero padding for GSMBATTERY and a little-endian CRC16, then
 * escapes marker bytes with stuff and wraps the result in 0xC0 and 0xC2. decode does not strip
 * those markers, so it is given the bytes between them; it runs unstuff, checks the trailing CRC
 * against Crc.crc16Block over the rest, and splits the header fields by version. Decoding returns
 * null on a CRC mismatch or when the input is shorter than its header or declared data length.
 */
package com.seldatro.wrxprotocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProtocolMessageCoder {
    /**
     * Reads the version from byte 0 and the action from byte 1; for a version matching no branch
     * below, command stays unset and every byte, header included, becomes the data.
     */
    public static ProtocolMessage decode(List<Byte> rawData){
        ProtocolMessage message = null;

        List<Byte> inData = unstuff(rawData);

        // Two bytes are needed for the CRC; shorter input skips the whole block and returns null.
        if (inData.size() >= 2) {
            // The CRC is stored low byte first: trailing bytes 0x34 0x12 give 0x1234.
            int crc1 = ((inData.get(inData.size() - 1) & 0xFF) << 8)
                    |   (inData.get(inData.size() - 2) & 0xFF);

            // subList is a view of inData; the CRC is computed over everything before the two CRC
            // bytes.
            inData = inData.subList(0, inData.size() - 2);
            int crc2 = Crc.crc16Block(inData);

            if (crc1 == crc2) {
                if (inData.size() < 2) {
                    return null;
                }
                // все хорошо, раскладываем по полям
                message = new ProtocolMessage();
                message.setProtocolVersion(inData.get(0));
                message.setAction(inData.get(1));
                if (message.getProtocolVersion() == IProtocolVersionKeys.CURRENT) {
                    // CURRENT is version, action, command, length; the length byte at index 3 is
                    // skipped and the data runs to the end whatever its value.
                    if (inData.size() < 4) {
                        return null;
                    }
                    message.setCommand(inData.get(2) & 0xFF);
                    inData = inData.subList(4, inData.size());
                }
                else if (message.getProtocolVersion() == IProtocolVersionKeys.OFFICEGATE) {
                    if (inData.size() < 5) {
                        return null;
                    }
                    // Two command bytes, low first: 0x2C 0x01 gives 0x012C, which is 300.
                    int command = ((inData.get(3) & 0xFF) << 8)
                            |   (inData.get(2) & 0xFF);

                    message.setCommand(command);
                    inData = inData.subList(5, inData.size());
                }
                else if (message.getProtocolVersion() == IProtocolVersionKeys.GSMBATTERY) {
                    if ((message.getAction() == BatteryActionKeys.EX_PARAMETER_READ_REPLY) || (message.getAction() == BatteryActionKeys.EX_PARAMETER_WRITE_REPLY)) {
                        if (inData.size() < 5) {
                            return null;
                        }
                        // After the action at index 0, indices 1 and 2 hold the command low byte
                        // first, 3 the result and 4 the data length.
                        int command = (inData.get(1) & 0xFF) + ((inData.get(2) & 0xFF) << 8);
                        message.setCommand(command);
                        message.setResult(inData.get(3));
                        byte dataSize = inData.get(4);
                        // Masking makes the length unsigned: 0x80 gives dataEnd 133, not -123.
                        int dataEnd = 5 + (dataSize & 0xFF);
                        // A length running past the end yields null instead of an exception from
                        // subList; bytes after dataEnd, such as encode's zero padding, are
                        // dropped.
                        if (dataEnd > inData.size()) {
                            return null;
                        }
                        inData = inData.subList(5, dataEnd);
                    }
                    else {
                        if (inData.size() < 4) {
                            return null;
                        }
                        // Short form: one command byte at index 1, result at 2, length at 3, data
                        // from 4.
                        message.setCommand(inData.get(1) & 0xFF);
                        message.setResult(inData.get(2));
                        byte dataSize = inData.get(3);
                        int dataEnd = 4 + (dataSize & 0xFF);
                        if (dataEnd > inData.size()) {
                            return null;
                        }
                        inData = inData.subList(4, dataEnd);
                    }
                }
                // Copies the remaining data view into a new primitive array.
                message.setData(ArrayUtils.toPrimitive(inData.toArray(new Byte[inData.size()])));
            }
        }

        return message;
    }

    /**
     * Same parsing as decode(rawData), except that GSMBATTERY frames are read with no version
     * byte, matching what encode writes; any other argument reads version and action from the
     * frame itself.
     */
    public static ProtocolMessage decode(List<Byte> rawData, byte protocolVersion){
        ProtocolMessage message = null;

        List<Byte> inData = unstuff(rawData);

        if (inData.size() >= 2) {
            int crc1 = ((inData.get(inData.size() - 1) & 0xFF) << 8)
                    |   (inData.get(inData.size() - 2) & 0xFF);

            inData = inData.subList(0, inData.size() - 2);
            int crc2 = Crc.crc16Block(inData);

            if (crc1 == crc2) {
                // все хорошо, раскладываем по полям
                if (inData.size() < 2) {
                    return null;
                }
                message = new ProtocolMessage();
                // The version comes from the argument, so byte 0 is the action and the GSMBATTERY
                // indices below line up with it.
                if (protocolVersion == IProtocolVersionKeys.GSMBATTERY) {
                    message.setProtocolVersion(protocolVersion);
                    message.setAction(inData.get(0));
                }
                else {
                    message.setProtocolVersion(inData.get(0));
                    message.setAction(inData.get(1));
                }

                if (message.getProtocolVersion() == IProtocolVersionKeys.CURRENT) {
                    if (inData.size() < 4) {
                        return null;
                    }
                    message.setCommand(inData.get(2) & 0xFF);
                    inData = inData.subList(4, inData.size());
                }
                else if (message.getProtocolVersion() == IProtocolVersionKeys.OFFICEGATE) {
                    if (inData.size() < 5) {
                        return null;
                    }
                    int command = ((inData.get(3) & 0xFF) << 8)
                            |   (inData.get(2) & 0xFF);

                    message.setCommand(command);
                    inData = inData.subList(5, inData.size());
                }
                else if (message.getProtocolVersion() == IProtocolVersionKeys.GSMBATTERY) {
                    // For example, action 13 followed by 0x2C 0x01 decodes command 300.
                    if ((message.getAction() == BatteryActionKeys.EX_PARAMETER_READ_REPLY) || (message.getAction() == BatteryActionKeys.EX_PARAMETER_WRITE_REPLY)) {
                        if (inData.size() < 5) {
                            return null;
                        }
                        int command = (inData.get(1) & 0xFF) + ((inData.get(2) & 0xFF) << 8);
                        message.setCommand(command);
                        message.setResult(inData.get(3));
                        byte dataSize = inData.get(4);
                        int dataEnd = 5 + (dataSize & 0xFF);
                        if (dataEnd > inData.size()) {
                            return null;
                        }
                        inData = inData.subList(5, dataEnd);
                    }
                    else {
                        if (inData.size() < 4) {
                            return null;
                        }
                        message.setCommand(inData.get(1) & 0xFF);
                        message.setResult(inData.get(2));
                        byte dataSize = inData.get(3);
                        int dataEnd = 4 + (dataSize & 0xFF);
                        if (dataEnd > inData.size()) {
                            return null;
                        }
                        inData = inData.subList(4, dataEnd);
                    }
                }
                message.setData(ArrayUtils.toPrimitive(inData.toArray(new Byte[inData.size()])));
            }
        }

        return message;
    }

    /**
     * The length byte comes from getDataLength, not from the data array, so the two must agree for
     * decode to slice the GSMBATTERY data correctly.
     */
    public static byte[] encode(ProtocolMessage message) {
        int headerSize = 0;
        List<Byte> outData = new ArrayList<>();
        byte padding = 0;

        // GSMBATTERY frames carry no version byte; the receiver has to know the version already,
        // as decode(rawData, GSMBATTERY) does.
        if (message.getProtocolVersion() != IProtocolVersionKeys.GSMBATTERY) {
            outData.add(message.getProtocolVersion());
        }

        if (message.getProtocolVersion() == IProtocolVersionKeys.CURRENT) {
            outData.add(message.getAction());
            outData.add((byte)(message.getCommand() & 0xFF));
        }
        else if (message.getProtocolVersion() == IProtocolVersionKeys.OFFICEGATE) {
            outData.add(message.getAction());
            outData.add((byte)(message.getCommand() & 0xFF));
            outData.add((byte)((message.getCommand() >> 8) & 0xFF));
        }
        else if (message.getProtocolVersion() == IProtocolVersionKeys.GSMBATTERY) {
            // A command above 255 does not fit one byte, so READ or WRITE is sent as its EX_
            // action with a two-byte command, low byte first.
            if (message.getCommand() > 255) {
                if (message.getAction() == BatteryActionKeys.READ) {
                    outData.add(BatteryActionKeys.EX_PARAMETER_READ);
                }
                else if (message.getAction() == BatteryActionKeys.WRITE) {
                    outData.add(BatteryActionKeys.EX_PARAMETER_WRITE);
                }
                outData.add((byte) (message.getCommand() & 0xFF));
                outData.add((byte) ((message.getCommand() >> 8) & 0xFF));
                // headerSize counts action, command bytes, length and the two CRC bytes: 1 + 2 + 1
                // + 2 = 6 here, and 1 + 1 + 1 + 2 = 5 below, so padding brings the unstuffed frame
                // length to a multiple of 8.
                headerSize = 6;
            }
            else {
                outData.add(message.getAction());
                outData.add((byte) (message.getCommand() & 0xFF));
                headerSize = 5;
            }
        }

        if (message.getProtocolVersion() == IProtocolVersionKeys.GSMBATTERY) {
            outData.add(message.getDataLength());

            // frame is zero-padded to a multiple of 8 bytes
            if ((message.getDataLength() + headerSize) % 8 != 0) {
                // For example, 10 data bytes with headerSize 5 give 15 % 8 = 7, so padding is 1
                // and the frame is 16 bytes.
                padding = (byte) (8 - ((message.getDataLength() + headerSize) % 8));
            }
        }
        else {
            outData.add(message.getDataLength());
        }

        for (byte b : message.getData())
            outData.add(b);

        // padding is between 0 and 7, so the byte counter reaches zero without wrapping.
        for(byte i = padding; i != 0; i--) {
            outData.add((byte) 0x00);
        }

        // The CRC covers header, data and padding and is taken before stuffing, just as decode
        // checks it after unstuffing.
        int crc16 = Crc.crc16Block(outData);
        outData.add((byte)(crc16 & 0xFF));
        outData.add((byte) ((crc16 >> 8) & 0xFF));

        // Stuffing after the CRC also escapes CRC bytes that happen to equal 0xC0, 0xC2 or 0xC4.
        outData = stuff(outData);

        // The markers are added after stuffing, so they are the only raw 0xC0 and 0xC2 bytes in
        // the output.
        outData.add(0, (byte) 0xC0); // start frame
        outData.add((byte) 0xC2);    // stop frame

        return ArrayUtils.toPrimitive(outData.toArray(new Byte[outData.size()]));
    }

    // escapes frame markers: 0xC0/0xC2 -> 0xC4, b+1; 0xC4 -> 0xC4, 0xC4
    private static List<Byte> stuff(List<Byte> data)
    {
        List<Byte> stuffedData = new ArrayList<>();

        for(byte b: data) {
            if (b == (byte)0xC0 || b == (byte)0xC2) {
                stuffedData.add((byte)0xC4);
                stuffedData.add((byte)(b + 1));
            }
            else if (b == (byte)0xC4) {
                // 0xC4 has to be escaped as well, or unstuff would read a literal 0xC4 as the
                // start of an escape and decrement the byte after it.
                stuffedData.add((byte)0xC4);
                stuffedData.add(b);
            }
            else {
                stuffedData.add(b);
            }
        }
        return stuffedData;
    }

    /**
     * Reverses stuff: after 0xC4, a second 0xC4 stands for itself and any other byte is
     * decremented, so 0xC4 0xC1 yields 0xC0.
     */
    private static List<Byte> unstuff(List<Byte> data)
    {
        List<Byte> unstuffedData = new ArrayList<>();
        boolean stuffed = false;

        for(byte b: data) {
            if (stuffed) {
                if (b == (byte) 0xC4)
                    unstuffedData.add(b);
                else
                    unstuffedData.add((byte) (b-1));
                // Only the single byte after an escape is affected; a lone 0xC4 at the very end
                // adds nothing.
                stuffed = false;
            } else {
                if (b == (byte) 0xC4) {
                    stuffed = true;
                }
                else
                    unstuffedData.add(b);
            }
        }
        return unstuffedData;
    }

}
