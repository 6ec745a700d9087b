/*
 * Turns low-level values into readable text: byte arrays become space-separated upper-case hex,
 * and Bluetooth profile states become their names.
 */
package com.cynorix.bmw_evcharger.tool;

import android.bluetooth.BluetoothProfile;

public class StringUtil
{
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes)
    {
        // Each byte is masked to 0..255 and split into two nibbles; for example byte -1 gives 255
        // and "FF ". The result keeps a trailing space, and an empty array gives "".
        char[] hexChars = new char[bytes.length * 2];
        StringBuilder sb = new StringBuilder();
        for ( int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            sb.append(hexArray[v >>> 4]);
            sb.append(hexArray[v & 0x0F]);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * translate connection state to string
     * @param state Integer, 0: Disconnected, 1: Connecting, 2: Connected, 3: Disconnecting
     * @return: string value
     */
    public static String getConnectionStateString(int state)
    {
        String retString = "";
        // Any value other than the four profile states falls through and returns "".
        switch (state)
        {
            case BluetoothProfile.STATE_DISCONNECTED:
                retString = "DISCONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                retString = "CONNECTING";
                break;
            case BluetoothProfile.STATE_CONNECTED:
                retString = "CONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                retString = "DISCONNECTING";
                break;
        }
        return retString;
    }
}
