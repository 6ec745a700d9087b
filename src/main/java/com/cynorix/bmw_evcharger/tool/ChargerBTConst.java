/*
 * Holds the broadcast action names and the Bluetooth LE service, characteristic and descriptor
 * UUIDs used for the charger link.
 */
package com.cynorix.bmw_evcharger.tool;

import java.util.UUID;

public class ChargerBTConst {
    /**
     * Each action string equals its constant's name, so senders and receivers must use these same
     * constants.
     */
    public static final String BROADCAST_SCAN_END = "BROADCAST_SCAN_END";
    public static final String BROADCAST_UNEXPECTED_DISCONNECT = "BROADCAST_UNEXPECTED_DISCONNECT";
    public static final String BROADCAST_WALLBOX_CANNOT_BE_PAIRED = "BROADCAST_WALLBOX_CANNOT_BE_PAIRED";
    public static final String BROADCAST_WALLBOX_CONNECT = "BROADCAST_WALLBOX_CONNECT";

    /**
     * The TX and RX characteristic UUIDs below match this service UUID except for their first
     * group.
     */
    public static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This UUID has the Bluetooth base UUID form, with 0x2902 as its 16-bit part.
     */
    public static UUID RX_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
