/*
 * Builds fixed six-byte request frames and appends a two-byte CRC16 from CRC16Util, low byte
 * first, giving eight-byte frames.
 */
package com.cynorix.bmw_evcharger.tool;

public class ChargerBTModbusUtil {

    public static byte[] getChargerStatusCommand() {
        byte[] command = new byte[]{0x01, 0x03, 0x01, 0x18, 0x00, 0x01};
        return appendCRC16(command);
    }
    public static byte[] getCurrentLoginUserCommand() {
        byte[] command = new byte[]{0x01, 0x03, 0x01, 0x7D, 0x00, 0x03};
        return appendCRC16(command);
    }
    /**
     * Copies the command, then the CRC, into a new array, leaving the input unchanged. For
     * example, a CRC of 0x1234 adds trailing bytes 0x34, 0x12, and a 6-byte command becomes 8
     * bytes.
     */
    public static byte[] appendCRC16(byte[] command) {
        int crcValue = CRC16Util.calcCrc16(command);
        byte[] crcByte = new byte[2];
        crcByte[0] = (byte) (crcValue & 0xFF);//lower
        crcByte[1] = (byte) ((crcValue >> 8) & 0xFF);//higher

        byte[] commandWithCRC = new byte[command.length + crcByte.length];
        for (int i = 0 ; i < commandWithCRC.length ; i++) {
            commandWithCRC[i] = (i<command.length) ? command[i] : crcByte[i-command.length];
        }
        return commandWithCRC;
    }
}
