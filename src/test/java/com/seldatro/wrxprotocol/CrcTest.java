/*
 * Feeds the ASCII digits 1 to 9 to Crc both as one block and byte by byte from 0xFFFF, and expects
 * 0x29B1 both ways.
 */
package com.seldatro.wrxprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CrcTest {
    @Test
    void blockAndBytewiseGiveTheCheckValue() {
        List<Byte> block = new ArrayList<>();
        int crc = 0xFFFF;
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII)) {
            block.add(b);
            // Each call folds one byte into the running value, so after the loop it covers all
            // nine bytes.
            crc = Crc.crc16(crc, b);
        }

        assertEquals(0x29B1, Crc.crc16Block(block));
        assertEquals(0x29B1, crc);
    }
}
