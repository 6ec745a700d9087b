/*
 * Connects to a charger over BLE GATT, turns on notifications for the RX characteristic, then
 * sends two Modbus request frames over TX and reads each reply from a notification. The replies
 * give the charger status byte and the logged-in account. The GATT callback drives the sequence:
 * connection state, then discoverServices, then the descriptor write, then a runnable posted to
 * the background looper that polls volatile reply fields. Those fields are filled by
 * onDescriptorWrite and onCharacteristicChanged. Progress flags set in each callback let
 * getProcessState report how far a run got, and closeGatt raises m_bGattClose once the connection
 * is closed.
 */
package com.cynorix.bmw_evcharger.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.cynorix.bmw_evcharger.model.WriteReponse;
import com.cynorix.bmw_evcharger.tool.ChargerBTConst;
import com.cynorix.bmw_evcharger.tool.ChargerBTModbusUtil;
import com.cynorix.bmw_evcharger.tool.StringUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChargerBTScanGatt {

    public Activity m_oActivity;
    public String m_strDeviceAddress;
    public String m_strDeviceName;
    public BluetoothDevice m_oBluetoothDevice;
    private int m_nDisConnectCount;
    public BluetoothGatt oBluetoothGatt;

    /**
     * Each flag is set the first time its stage is reached and is never reset, so getProcessState
     * can tell which stage stalled.
     */
    public boolean m_bOnConnectionStateChange = false;
    public boolean m_bOnServicesDiscovered = false;
    public boolean m_bOnServicesDiscoveredGetService = false;
    /**
     * Volatile because closeGatt sets it from the callback thread or the handler thread, while
     * other threads may read it.
     */
    public volatile boolean m_bGattClose = false;

    /**
     * Byte 4 of the 7-byte status reply, which is the low byte of the single returned register; it
     * stays 0 if the exchange never succeeds.
     */
    public byte byteChargerStatus;
    /**
     * Holds "admin" or the decimal value of the six account bytes, and stays null until the
     * account reply is parsed.
     */
    public String m_strAccount;

    /**
     * Handoff slots between the callback threads and the polling loops: each is cleared before a
     * request, set by a callback, and polled until it is non-null or the wait times out.
     */
    private volatile byte m_oWriteCharacteristicResponseData[];
    private volatile String m_oWriteDescriptorResponseData;

    private ChargerBTScanGatt() {
    }

    public ChargerBTScanGatt(Activity oActivity, String strDeviceAddress, String strDeviceName, BluetoothDevice oBluetoothDevice) {
        m_oActivity = oActivity;
        m_strDeviceAddress = strDeviceAddress;
        m_strDeviceName = strDeviceName;
        m_oBluetoothDevice = oBluetoothDevice;

        // Started here and quit by ChargerBTScanManager when the next scan replaces this run. The
        // post-discovery exchange runs on its looper.
        m_oHandlerThread = new HandlerThread("HandlerThread");
        m_oHandlerThread.start(); // 開始
    }

    public final BluetoothGattCallback m_oBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            m_bOnConnectionStateChange = true;

            handleConnectionStateChange(gatt, status, newState);
        }


        // Checks status before newState. Only a success status can lead to discovery, and most
        // other outcomes close the connection.
        private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String strStatus = "";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                strStatus = "GATT_SUCCESS";
            }

            String strConnectionState = StringUtil.getConnectionStateString(newState);

            Log.i(String.format("[Info][%s]", m_strDeviceName),
                    String.format("1號method onConnectionStateChange, state=%d (%s) , newState=%d (%s)",
                            status,
                            strStatus,
                            newState,
                            strConnectionState));

            if (gatt != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // 1-1 連線
                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("discoverServices..."));
                        // The discovery result arrives in onServicesDiscovered; if
                        // discoverServices returns false the code only logs and the connection
                        // stays open.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        if (!gatt.discoverServices()) {
                            Log.e(String.format("[Error][%s]", m_strDeviceName), String.format("discoverServices"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("DISCONNECTED"));
                    } else {
                        // Others
                        Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("未定義TODO:"));

                        // Any success-status state other than connected or disconnected, such as a
                        // transitional state, closes the connection.
                        closeGatt(gatt);

                    }
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                        Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("發生錯誤:BluetoothGatt.GATT_FAILURE"));
                        closeGatt(gatt);
                } else if (status == 133) {

                    Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("重新連線"));
                    gatt.disconnect();
                    gatt.connect();
                } else {
                    Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("未定義錯誤x"));
                    closeGatt(gatt);

                }
            } else {
                Log.w(String.format("[Warn][%s]", m_strDeviceName), "Gatt is NULL");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            m_bOnServicesDiscovered = true;

            handleServicesDiscovered(gatt, status);
        }

        public void handleServicesDiscovered(BluetoothGatt gatt, int status) {

            String strStatus = status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "";

            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("2號method onServicesDiscovered, status=%d %s", status, strStatus));

            if (gatt != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService oBluetoothGattService = gatt.getService(ChargerBTConst.SERVICE_UUID);
                    if (oBluetoothGattService != null) {
                        m_bOnServicesDiscoveredGetService = true;

                        BluetoothGattCharacteristic oTxBluetoothGattCharacteristic = oBluetoothGattService.getCharacteristic(ChargerBTConst.TX_CHARACTERISTIC_UUID);
                        BluetoothGattCharacteristic oRxBluetoothGattCharacteristic = oBluetoothGattService.getCharacteristic(ChargerBTConst.RX_CHARACTERISTIC_UUID);

                        boolean bDescriptorWriteStarted = false;
                        // Both characteristics are required; if either is missing,
                        // bDescriptorWriteStarted stays false and the connection is closed further
                        // down.
                        if ((oTxBluetoothGattCharacteristic != null) && (oRxBluetoothGattCharacteristic != null)) {
                            oTxBluetoothGattCharacteristic.getProperties();
                            oRxBluetoothGattCharacteristic.getProperties();

                            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("setCharacteristicNotification"));
                            // The local notification flag and the ENABLE_NOTIFICATION_VALUE write
                            // to the config descriptor together let the charger's replies arrive
                            // through onCharacteristicChanged.
                            gatt.setCharacteristicNotification(oRxBluetoothGattCharacteristic, true);
                            BluetoothGattDescriptor oBluetoothGattDescriptor = oRxBluetoothGattCharacteristic.getDescriptor(ChargerBTConst.RX_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                            if (oBluetoothGattDescriptor != null) {
                                Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("descriptor.setValue..."));
                                oBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // Cleared before the write so a leftover value cannot end the wait
                                // below early.
                                m_oWriteDescriptorResponseData = null;
                                bDescriptorWriteStarted = gatt.writeDescriptor(oBluetoothGattDescriptor);
                            }
                            else {
                                bDescriptorWriteStarted = false;
                            }
                        }

                        if (bDescriptorWriteStarted) {
                            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("特徵值設定完畢, 等待 onDescriptorWrite 回應 ...."));
                            // Runs the blocking waits on the handler thread rather than the thread
                            // running this callback, which also delivers the onDescriptorWrite and
                            // onCharacteristicChanged results the loops wait for.
                            Handler oHandler = new Handler(m_oHandlerThread.getLooper());    // 取得Looper物件
                            oHandler.postDelayed(new Runnable() {
                                public void run() {

                                    int nTimerCount = 0;

                                    // Sleeps 1 ms per pass for up to 1000 passes, so the wait
                                    // lasts at least about one second; on timeout nTimerCount ends
                                    // at 1001.
                                    while ((m_oWriteDescriptorResponseData == null) && (++nTimerCount <= 1000)) {
                                        try {
                                            Thread.currentThread().sleep(1);
                                        } catch (InterruptedException oEx) {
                                            Log.e(String.format("[Error][%s]", m_strDeviceName), oEx.getMessage());
                                        }
                                    }

                                    Log.i("[Info]", String.format("nTimerCount:%d, ResponseData:%s", nTimerCount, m_oWriteDescriptorResponseData));
                                    if (m_oWriteDescriptorResponseData == null) {
                                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("無回應"));
                                    }else{
                                        byte abyteTxData[] = ChargerBTModbusUtil.getChargerStatusCommand();
                                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("Tx:%s", StringUtil.bytesToHex(abyteTxData)));
                                        oTxBluetoothGattCharacteristic.setValue(abyteTxData);
                                        // Blocks for up to about two seconds waiting for the
                                        // notification that answers the status request.
                                        WriteReponse oWriteReponse = syncWriteCharacteristic(gatt, oTxBluetoothGattCharacteristic);
                                        if (oWriteReponse.result){
                                            byte abyteRxData[] = oWriteReponse.responseData;
                                            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("Rx:%s", StringUtil.bytesToHex(abyteRxData)));
                                            // Accepts a Modbus read reply: address 0x01, function
                                            // 0x03, byte count 2, two data bytes and two trailing
                                            // bytes, 7 in all; index 4 is the low data byte.
                                            if ((abyteRxData.length == 7) && (abyteRxData[0] == 0x01) && (abyteRxData[1] == 0x03) && (abyteRxData[2] == 0x02)){
                                                byteChargerStatus = abyteRxData[4];

                                                abyteTxData = ChargerBTModbusUtil.getCurrentLoginUserCommand();
                                                Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("Tx:%s", StringUtil.bytesToHex(abyteTxData)));
                                                oTxBluetoothGattCharacteristic.setValue(abyteTxData);
                                                oWriteReponse = syncWriteCharacteristic(gatt, oTxBluetoothGattCharacteristic);
                                                if (oWriteReponse.result){
                                                    abyteRxData = oWriteReponse.responseData;
                                                    Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("Rx:%s", StringUtil.bytesToHex(abyteRxData)));
                                                    // A byte count of 6 gives 3 + 6 + 2 = 11 bytes, and
                                                    // bytes 3 to 8 form the account field.
                                                    if ((abyteRxData.length == 11) && (abyteRxData[0] == 0x01) && (abyteRxData[1] == 0x03) && (abyteRxData[2] == 0x06)) {
                                                        // Compare the 6-byte account field with "admin" packed into a long
                                                        byte[] abyteAccountByteArray = new byte[]{0x00, 0x00, abyteRxData[3], abyteRxData[4], abyteRxData[5], abyteRxData[6], abyteRxData[7], abyteRxData[8]};
                                                        byte abyteAdmin[] = "admin".getBytes(Charset.forName("UTF-8"));
                                                        byte[] abyteAdminByteArray = {0x00, 0x00, 0x00, abyteAdmin[0], abyteAdmin[1], abyteAdmin[2], abyteAdmin[3], abyteAdmin[4]};

                                                        long longAccount = ByteBuffer.wrap(abyteAccountByteArray).getLong();
                                                        long longAdmin = ByteBuffer.wrap(abyteAdminByteArray).getLong();
                                                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("longAccount:%s", StringUtil.bytesToHex(abyteAdminByteArray)));
                                                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("oAccountByteArray:%s", StringUtil.bytesToHex(abyteAccountByteArray)));

                                                        if (longAccount == longAdmin){
                                                            m_strAccount = "admin";
                                                        }
                                                        else {
                                                            // Any other account is printed as the decimal value
                                                            // of the six bytes read as one big-endian number;
                                                            // for example, bytes 00 00 00 00 01 02 give "258".
                                                            m_strAccount = String.format("%s", longAccount);
                                                        }
                                                        Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("取值成功"));
                                                        // The connection is closed here once both replies
                                                        // have been parsed.
                                                        closeGatt(gatt);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 10);
                        } else {
                            Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("特徵值未設定完畢"));
                            // Reached when a characteristic or the descriptor is missing, or when
                            // writeDescriptor returned false.
                            closeGatt(gatt);
                        }
                    } else {
                        Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("沒找到服務"));
                        closeGatt(gatt);
                    }
                } else {
                    Log.w(String.format("[Warn][%s]", m_strDeviceName), String.format("狀態非成功"));
                    closeGatt(gatt);
                }
            }
        }

        // Closes the gatt and raises m_bGattClose; a null gatt is ignored and leaves the flag
        // unchanged.
        private void closeGatt(BluetoothGatt gatt){
            if (gatt != null) {
                Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("關閉Gatt"));
                gatt.close();
                m_bGattClose = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // Any notification, from any characteristic, is taken as the reply to the pending
            // write.
            m_oWriteCharacteristicResponseData = value;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("[Func] onDescriptorWrite"));
            // The status is not checked here. Any completion releases the wait in
            // handleServicesDiscovered.
            m_oWriteDescriptorResponseData = "Response";
        }


    };

    /**
     * Background looper created and started in the constructor; handleServicesDiscovered needs it
     * running to post its exchange.
     */
    HandlerThread m_oHandlerThread;

    /**
     * Uses the same wait as the inline one in handleServicesDiscovered: false if writeDescriptor
     * refuses to start or if no onDescriptorWrite arrives within about 1000 polls of 1 ms.
     */
    private boolean syncWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor oBluetoothGattDescriptor){
        m_oWriteDescriptorResponseData = null;

        boolean bResult = gatt.writeDescriptor(oBluetoothGattDescriptor);
        if (bResult){
            int nTimerCount = 0;

            while ((m_oWriteDescriptorResponseData == null) && (++nTimerCount <= 1000)) {
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException oEx) {
                    Log.e("[Error]", oEx.getMessage());
                }
            }

            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("nTimerCount:%d, ResponseData:%s", nTimerCount, m_oWriteDescriptorResponseData));
            bResult = (m_oWriteDescriptorResponseData != null) ? true : false;
        }

        return bResult;
    }

    public Lock m_oWriteCharacteristicLock = new ReentrantLock();

    private WriteReponse syncWriteCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic txCharacteristic){
        WriteReponse oWriteReponse = new WriteReponse();
        // Cleared before writing so that only a notification arriving after this point can satisfy
        // the wait.
        m_oWriteCharacteristicResponseData = null;

        boolean bResult = gatt.writeCharacteristic(txCharacteristic);
        if (bResult){
            int nTimerCount = 0;

            // Sleeps 10 ms per pass for up to 200 passes, so it gives up after at least about two
            // seconds.
            while ((m_oWriteCharacteristicResponseData == null) && (++nTimerCount <= 200)) {
                try {
                    Thread.currentThread().sleep(10);
                } catch (InterruptedException oEx) {
                    Log.e("[Error]", oEx.getMessage());
                }
            }

            Log.i(String.format("[Info][%s]", m_strDeviceName), String.format("nTimerCount:%d", nTimerCount));
            bResult = (m_oWriteCharacteristicResponseData != null) ? true : false;
        }

        oWriteReponse.result = bResult;
        // On success this holds the notification bytes; on failure it is null, so callers check
        // result before indexing into it.
        oWriteReponse.responseData = m_oWriteCharacteristicResponseData;

        return oWriteReponse;
    }

    /**
     * Reports the first stage whose flag is still false; once the service has been found it
     * reports that status and account reading is under way, even after the reading has finished.
     */
    public String getProcessState() {
        String strProcess = "";

        if (!m_bOnConnectionStateChange)
            strProcess = "onConnectionStateChange 無回應 ";
        else if (!m_bOnServicesDiscovered)
            strProcess = "onServicesDiscovered 無回應";
        else if (!m_bOnServicesDiscoveredGetService)
            strProcess = "OnServicesDiscovered 取不到服務";
        else
            strProcess = "取狀態和帳號中";

        return strProcess;
    }
}
