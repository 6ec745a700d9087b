package com.cynorix.bmw_evcharger.tool;

public class CRC16Util {

    // Modbus RTU CRC-16: initial value 0xFFFF, reflected polynomial 0xA001.
    public static int calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
