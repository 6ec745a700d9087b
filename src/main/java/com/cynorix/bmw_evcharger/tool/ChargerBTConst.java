package com.cynorix.bmw_evcharger.tool;

import java.util.UUID;

public class ChargerBTConst {
    public static final String BROADCAST_SCAN_END = "BROADCAST_SCAN_END";
    public static final String BROADCAST_UNEXPECTED_DISCONNECT = "BROADCAST_UNEXPECTED_DISCONNECT";
    public static final String BROADCAST_WALLBOX_CANNOT_BE_PAIRED = "BROADCAST_WALLBOX_CANNOT_BE_PAIRED";
    public static final String BROADCAST_WALLBOX_CONNECT = "BROADCAST_WALLBOX_CONNECT";

    public static UUID SERVICE_UUID = UUID.fromString("");
    public static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("");
    public static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("");
    public static UUID RX_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("");
}
