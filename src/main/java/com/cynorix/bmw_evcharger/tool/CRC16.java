package com.cynorix.bmw_evcharger.tool;

public class CRC16 {

    // Pads s on the left with pad until it is len characters long.
    public static String strGetStringwithLength(String s, String pad, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    // Lowercase hex, two digits a byte, no separator.
    public static String strByteToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) bytesToLong(bytes);
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    // The bytes of a hex command followed by its Modbus CRC, low byte first.
    public static byte[] bStringToByteWithCRC(String hex) {
        return ChargerBTModbusUtil.appendCRC16(hexStringToByteArray(hex));
    }
}
