/*
 * Tests ProtocolMessageCoder for CURRENT and OFFICEGATE round trips with escaped marker bytes, and
 * for GSMBATTERY encoding and reply decoding. It also checks that empty, altered or short frames
 * decode to null. The static helpers build messages, strip frame markers and append a CRC, and
 * BatteryProtocolMessageCoderTest reuses them.
 */
package com.seldatro.wrxprotocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolMessageCoderTest {
    /**
     * Result stays at its default 0, and the varargs data yields an empty array when no payload is
     * given.
     */
    static ProtocolMessage message(byte version, byte action, int command, byte... data) {
        ProtocolMessage message = new ProtocolMessage();
        message.setProtocolVersion(version);
        message.setAction(action);
        message.setCommand(command);
        message.setData(data);
        return message;
    }

    // the bytes between the 0xC0 and 0xC2 markers, as a receiver collects them
    static List<Byte> between(byte[] frame) {
        // The cast is needed because an uncast 0xC0 is the int 192, while frame[0] widens to -64,
        // so the check would fail.
        assertEquals((byte) 0xC0, frame[0]);
        assertEquals((byte) 0xC2, frame[frame.length - 1]);
        List<Byte> bytes = new ArrayList<>();
        for (int i = 1; i < frame.length - 1; i++) {
            bytes.add(frame[i]);
        }
        return bytes;
    }

    /**
     * Keeps only the low eight bits of each value, so 0xA1 becomes the byte -95 and the lists
     * compare equal to the coder's bytes.
     */
    static List<Byte> bytes(int... values) {
        List<Byte> bytes = new ArrayList<>();
        for (int value : values) {
            bytes.add((byte) value);
        }
        return bytes;
    }

    // a frame body followed by its CRC, low byte first
    static List<Byte> withCrc(int... body) {
        List<Byte> frame = bytes(body);
        // The CRC covers the body only and is taken before its two bytes are appended; for 0x29B1
        // the list gains 0xB1 and then 0x29.
        int crc = Crc.crc16Block(frame);
        frame.add((byte) (crc & 0xFF));
        frame.add((byte) (crc >> 8));
        return frame;
    }

    @Test
    void versionsZeroAndOneRoundTripWithEscapedMarkers() {
        assertRoundTrip(IProtocolVersionKeys.CURRENT, 0xA5);
        assertRoundTrip(IProtocolVersionKeys.OFFICEGATE, 0x1234);
    }

    private static void assertRoundTrip(byte version, int command) {
        // The payload holds the start marker, the end marker and 0xC4, all of which must be
        // escaped.
        byte[] data = {(byte) 0xC0, (byte) 0xC2, (byte) 0xC4};
        List<Byte> received = between(ProtocolMessageCoder.encode(message(version, IActionKeys.WRITE, command, data)));

        // The three data bytes must appear in a row as C4 C1, C4 C3, C4 C4, so no raw marker value
        // is left in the body.
        assertTrue(Collections.indexOfSubList(received, bytes(0xC4, 0xC1, 0xC4, 0xC3, 0xC4, 0xC4)) >= 0);
        ProtocolMessage decoded = ProtocolMessageCoder.decode(received);
        assertEquals(version, decoded.getProtocolVersion());
        assertEquals(IActionKeys.WRITE, decoded.getAction());
        assertEquals(command, decoded.getCommand());
        assertArrayEquals(data, decoded.getData());
        // Decoding with the version passed in must give the same command as reading the version
        // from the frame.
        assertEquals(command, ProtocolMessageCoder.decode(received, version).getCommand());
    }

    @Test
    void versionTwoEncodesWithoutVersionBytePaddedToEightBytes() {
        List<Byte> write = between(ProtocolMessageCoder.encode(
                message(IProtocolVersionKeys.GSMBATTERY, BatteryActionKeys.WRITE, 0x21, (byte) 0x55)));
        // Expects six body bytes plus two CRC bytes, eight in all, with no version byte: the
        // action, 0x21, a 1, the data byte 0x55 and two zero pad bytes.
        assertEquals(withCrc(BatteryActionKeys.WRITE, 0x21, 1, 0x55, 0, 0), write);

        List<Byte> read = between(ProtocolMessageCoder.encode(
                message(IProtocolVersionKeys.GSMBATTERY, BatteryActionKeys.READ, 0x1234)));
        // A READ goes out as EX_PARAMETER_READ with 0x1234 split low byte first (0x34, 0x12), then
        // three zeros to fill eight bytes.
        assertEquals(withCrc(BatteryActionKeys.EX_PARAMETER_READ, 0x34, 0x12, 0, 0, 0), read);
    }

    @Test
    void versionTwoRepliesDecodeCommandResultAndDataWithoutPadding() {
        ProtocolMessage reply = ProtocolMessageCoder.decode(
                withCrc(BatteryActionKeys.READ_RESPONSE, 0xA1, 3, 2, 0x11, 0x22, 0, 0), IProtocolVersionKeys.GSMBATTERY);
        assertEquals(BatteryActionKeys.READ_RESPONSE, reply.getAction());
        assertEquals(0xA1, reply.getCommand());
        assertEquals(3, reply.getResult());
        assertArrayEquals(new byte[] {0x11, 0x22}, reply.getData());

        ProtocolMessage exReply = ProtocolMessageCoder.decode(
                withCrc(BatteryActionKeys.EX_PARAMETER_READ_REPLY, 0x34, 0x12, 1, 1, 0x55, 0, 0), IProtocolVersionKeys.GSMBATTERY);
        assertEquals(0x1234, exReply.getCommand());
        assertEquals(1, exReply.getResult());
        assertArrayEquals(new byte[] {0x55}, exReply.getData());
    }

    @Test
    void decodeReturnsNullForEmptyCorruptOrShortFrames() {
        // An empty list must give null rather than an exception.
        assertNull(ProtocolMessageCoder.decode(new ArrayList<>()));

        List<Byte> corrupt = between(ProtocolMessageCoder.encode(
                message(IProtocolVersionKeys.CURRENT, IActionKeys.READ, 0x42, (byte) 0x01)));
        assertNotNull(ProtocolMessageCoder.decode(corrupt));
        // Changing one inner byte without updating the CRC must make decode return null.
        corrupt.set(1, IActionKeys.WRITE);
        assertNull(ProtocolMessageCoder.decode(corrupt));

        // Even with a valid CRC, a body holding only the version, action and two command bytes
        // must be rejected.
        assertNull(ProtocolMessageCoder.decode(withCrc(IProtocolVersionKeys.OFFICEGATE, IActionKeys.READ, 0x34, 0x12)));
        // The count says 5 data bytes but only one follows, so decode must return null.
        assertNull(ProtocolMessageCoder.decode(
                withCrc(BatteryActionKeys.READ_RESPONSE, 0x21, 0, 5, 0x11), IProtocolVersionKeys.GSMBATTERY));
    }
}
