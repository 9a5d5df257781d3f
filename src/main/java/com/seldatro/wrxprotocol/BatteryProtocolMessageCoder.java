/*
 * Builds and parses battery protocol frames. encode writes action, command, data and zero padding,
 * appends a little-endian CRC-16, byte-stuffs everything and wraps it in 0xC0 and 0xC2 markers.
 * decode unstuffs, checks the trailing CRC and returns a message, or null on failure.
 */
package com.seldatro.wrxprotocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class BatteryProtocolMessageCoder
{
    public static ProtocolMessage decode(List<Byte> rawData)
    {
        ProtocolMessage message = null;
        List<Byte> inData = unstuff(rawData);
        if (inData.size() >= 2)
        {
            // The CRC is stored low byte first, so the last byte is the high half.
            int crc1 = (inData.get(inData.size() - 1) & 0xFF) << 8 | (inData.get(inData.size() - 2) & 0xFF);
            inData = inData.subList(0, inData.size() - 2);
            int crc2 = Crc.crc16Block(inData);

            // A mismatch leaves message null, so callers get null for a corrupt frame.
            if (crc1 == crc2)
            {
                message = new ProtocolMessage();
                message.setProtocolVersion(IProtocolVersionKeys.GSMBATTERY);
                message.setAction(inData.get(0));
                message.setCommand(inData.get(1) & 0xFF);
                inData = inData.subList(2, inData.size());
                // Zero padding added by encode stays in the decoded data.
                message.setData(ArrayUtils.toPrimitive(inData.toArray(new Byte[inData.size()])));
            }
        }

        return message;
    }

    public static byte[] encode(ProtocolMessage message)
    {
        List<Byte> outData = new ArrayList<>();
        byte paddingSize = 0;

        outData.add(message.getAction());
        outData.add((byte)(message.getCommand() & 0xFF));

        // Pads so that action, command, data and the two CRC bytes total a multiple of eight. With
        // 5 data bytes, 9 % 8 = 1 gives 7 zeros, for 16 in all.
        if ((message.getDataLength() + 4) % 8 != 0) paddingSize = (byte)(8 - (message.getDataLength() + 4) % 8);

        for (byte b : message.getData()) outData.add(b);
        for (; paddingSize != 0; paddingSize--) outData.add((byte) 0);

        // The CRC covers the padding and is taken before stuffing, which matches decode unstuffing
        // first.
        int crc = Crc.crc16Block(outData);
        outData.add((byte) (crc & 0xFF));
        outData.add((byte) ((crc >> 8) & 0xFF));
        // Stuffing runs before the markers are added, so the markers are the only raw 0xC0 and
        // 0xC2 bytes.
        outData = stuff(outData);

        // frame start and end markers
        outData.add(0, (byte) 0xC0);
        outData.add((byte) 0xC2);

        return ArrayUtils.toPrimitive(outData.toArray(new Byte[outData.size()]));
    }

    private static List<Byte> stuff(List<Byte> data)
    {
        List<Byte> stuffedData = new ArrayList<>();
        for (byte b : data)
        {
            switch (b)
            {
                // frame markers are escaped with 0xC4 and incremented by one
                case (byte) 0xC2:
                case (byte) 0xC0:
                    stuffedData.add((byte) 0xC4);
                    stuffedData.add((byte) (b + 1));
                    break;

                // the escape byte itself is doubled (falls through to add it again)
                case (byte) 0xC4:
                    stuffedData.add((byte) 0xC4);

                default:
                    stuffedData.add(b);
                    break;
            }
        }

        return stuffedData;
    }

    private static List<Byte> unstuff(List<Byte> data)
    {
        List<Byte> unstuffedData = new ArrayList<>();
        boolean stuffed = false;
        for (byte b : data)
        {
            if (stuffed)
            {
                // 0xC4 0xC4 yields 0xC4, 0xC4 0xC1 yields 0xC0, and 0xC4 0xC3 yields 0xC2.
                if (b != (byte) 0xC4) b--;
                unstuffedData.add(b);
                stuffed = false;
            }
            else
            {
                if (b == (byte) 0xC4) stuffed = true;
                else unstuffedData.add(b);
            }
        }

        return unstuffedData;
    }
}
