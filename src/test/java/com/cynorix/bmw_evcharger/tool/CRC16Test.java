/*
 * Pins the Modbus CRC-16 of two request frames, and the hex, padding and byte-order helpers that
 * command strings are built from.
 */
package com.cynorix.bmw_evcharger.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC16Test {

    @Test
    public void modbusCrcOfTheTwoKnownFrames() {
        assertEquals(0xF105, CRC16Util.calcCrc16(CRC16.hexStringToByteArray("010301180001")));
        assertEquals(0x04C4, CRC16Util.calcCrc16(CRC16.hexStringToByteArray("020301040001")));
        // The CRC is appended low byte first, so 0xF105 becomes 05 F1 after the six frame bytes.
        assertArrayEquals(new byte[]{0x01, 0x03, 0x01, 0x18, 0x00, 0x01, 0x05, (byte) 0xF1},
                CRC16.bStringToByteWithCRC("010301180001"));
    }

    @Test
    public void conversionsTheCommandStringsRestOn() {
        assertEquals("0020", CRC16.strGetStringwithLength("20", "0", 4));
        // Padding only widens, so a longer input comes back whole.
        assertEquals("12345", CRC16.strGetStringwithLength("12345", "0", 4));
        assertEquals("00ff7f", CRC16.strByteToString(new byte[]{0, (byte) 0xFF, 0x7F}));
        assertEquals("", CRC16.strByteToString(null));
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x0C}, CRC16.hexStringToByteArray("aB0c"));
        assertArrayEquals(new byte[]{0x01, 0x02}, CRC16.shortToBytes((short) 0x0102));
        // Two bytes are read big-endian as a signed short, so FF FE is 0xFFFE, which is -2.
        assertEquals((short) -2, CRC16.bytesToShort(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        assertEquals(0x61646d696eL, CRC16.bytesToLong(new byte[]{0, 0, 0, 0x61, 0x64, 0x6d, 0x69, 0x6e}));
    }
}
