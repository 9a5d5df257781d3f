/*
 * Round-trips a battery write through BatteryProtocolMessageCoder, checking that the action and
 * command survive and the zero padding is kept in the data. It also checks that decoding returns
 * null once the first inner byte is altered.
 */
package com.seldatro.wrxprotocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class BatteryProtocolMessageCoderTest {
    @Test
    void encodePadsToEightBytesAndDecodesBack() {
        byte[] data = {0x01, (byte) 0xC0, 0x02};
        // The helper checks both markers and returns the inner bytes as a mutable list, which the
        // later set call relies on.
        List<Byte> received = ProtocolMessageCoderTest.between(BatteryProtocolMessageCoder.encode(
                ProtocolMessageCoderTest.message(IProtocolVersionKeys.GSMBATTERY, BatteryActionKeys.WRITE, 0xA1, data)));

        ProtocolMessage decoded = BatteryProtocolMessageCoder.decode(received);
        assertEquals(BatteryActionKeys.WRITE, decoded.getAction());
        assertEquals(0xA1, decoded.getCommand());
        // action, command, data, padding and CRC make 8 bytes; no size byte, so the padding stays in data
        assertArrayEquals(new byte[] {0x01, (byte) 0xC0, 0x02, 0}, decoded.getData());

        // Index 0 holds the action. Overwriting it leaves the trailing CRC unchanged, and the test
        // expects decode to reject the result with null.
        received.set(0, BatteryActionKeys.READ);
        assertNull(BatteryProtocolMessageCoder.decode(received));
    }
}
