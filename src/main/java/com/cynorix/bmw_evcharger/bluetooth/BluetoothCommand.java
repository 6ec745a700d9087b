/*
 * Pairs an action string with a command string, carrying one Bluetooth command as a single value.
 */
package com.cynorix.bmw_evcharger.bluetooth;

/**
 * Bluetooth command structure
 */
public class BluetoothCommand {
    public String BTAction;
    public String BTCommand;
    public BluetoothCommand(String _BTAction,String _BTCommand)
    {
        BTAction=_BTAction;
        BTCommand=_BTCommand;
    }

}
