/*
 * Runs one Bluetooth LE discovery cycle at a time through a shared singleton. startScan tears down
 * the previous cycle, resets the maps and starts a scan filtered to ChargerBTConst.SERVICE_UUID,
 * and the scan callback records each named device once, keyed by address. A HandlerThread then
 * stops the scan and connects to the devices on the main looper, holding back new connects until
 * one of the latest three has its close flag set. A second runnable polls those flags,
 * force-closes open GATTs after six seconds, and broadcasts sorted results on
 * BROADCAST_SCAN_END.<id>, where id is the thread ID startScan returned.
 */
package com.cynorix.bmw_evcharger.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import com.cynorix.bmw_evcharger.tool.ChargerBTConst;
import com.cynorix.bmw_evcharger.tool.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChargerBTScanManager {
    private Activity m_oActivity;
    private HandlerThread m_oHandlerThread;
    /**
     * Holds the single shared instance; all scan state below belongs to it and is reset at the
     * start of each startScan.
     */
    private static ChargerBTScanManager instance = null;
    private Handler m_oWaitScanHandler;
    private Handler m_oCheckHandler;
    /**
     * Number of extra one-second waits already taken while no device was found; reset to 0 for
     * each cycle.
     */
    private int m_nWaitCount = 0;
    private BluetoothManager m_oBluetoothManager;
    private BluetoothAdapter m_oBluetoothAdapter;
    /**
     * Guards the check-then-put in onScanResult, so two results for the same address cannot both
     * insert an entry.
     */
    private Lock m_oBluetoothGattMapLock = new ReentrantLock(); //只給同步鎖鎖定時使用
    /**
     * Time startScan began; the six-second force-close cutoff and the logged run time are both
     * measured from here.
     */
    private Date m_oStartBTScanDate;

    //---Data---
    private volatile HashMap<String, ChargerBTScanGatt> m_oChargerBTGattMap; //Key: Address
    /**
     * A later device with the same name overwrites the earlier address, so getChargerBTScanGatt
     * finds only the last one.
     */
    private HashMap<String, String> m_oDeviceNameAddressMap; //Key: Device name, Value: Address

    private ChargerBTScanManager() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static ChargerBTScanManager getInstance() {
        if (instance == null) {
            instance = new ChargerBTScanManager();
        }
        return instance;
    }

    /**
     * Cancels the pending wait and check runnables of the previous run and quits its handler
     * threads. Every GATT not yet flagged closed is disconnected, closed and flagged, so the old
     * run neither broadcasts nor keeps connections. Must run before startScan replaces the maps,
     * because it iterates the old ones.
     */
    private void stopPreviousScan() {
        if (m_oWaitScanHandler != null) {
            Log.i("Alex", "======================== [STOP Previous scan]");
            m_oWaitScanHandler.removeCallbacksAndMessages(null);
        }
        if (m_oCheckHandler != null) {
            m_oCheckHandler.removeCallbacksAndMessages(null);
        }
        if (m_oHandlerThread != null) {
            m_oHandlerThread.quit();
        }
        if (m_oChargerBTGattMap != null && m_oChargerBTGattMap.keySet().size() > 0) {
            for (String strDeviceAddress : m_oChargerBTGattMap.keySet()) {
                ChargerBTScanGatt oChargerBTScanGatt = m_oChargerBTGattMap.get(strDeviceAddress);
                oChargerBTScanGatt.m_oHandlerThread.quit();
                if (!oChargerBTScanGatt.m_bGattClose && oChargerBTScanGatt.oBluetoothGatt != null) {
                    Log.i("Alex", String.format("====強制斷線並關閉Gatt:%s, m_bOnConnectionStateChange:%s", oChargerBTScanGatt.m_strDeviceName, oChargerBTScanGatt.m_bOnConnectionStateChange));
                    oChargerBTScanGatt.oBluetoothGatt.disconnect();
                    oChargerBTScanGatt.oBluetoothGatt.close();
                    oChargerBTScanGatt.m_bGattClose = true;
                }
            }
        }
    }

    /**
     * Polls the map once per second on the cycle's handler thread and hands over to
     * stopScanAndConnect. With no device found, the check at 1 s raises the count to 1 and the
     * check at 2 s raises it to 2. The check at 3 s then stops, so the scan lasts at most about
     * three seconds. If any device has been found, it stops at the first check, after about one
     * second.
     */
    private void waitScanAndStopScanAndConnect() {
        //---STEP 3: 每秒檢查一次掃描結果(最多3次)後Stop scan and connect---
        //Set wait count
        m_nWaitCount = 0;
        //Get new thread(handler) ID
        final long oID = m_oHandlerThread.getId();

        //Use handler thread
        m_oWaitScanHandler = new Handler(m_oHandlerThread.getLooper());
        m_oWaitScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_oChargerBTGattMap.keySet().size() > 0) {
                    stopScanAndConnect(oID);
                } else {
                    if (m_nWaitCount >= 2) {
                        stopScanAndConnect(oID);
                    } else {
                        ++m_nWaitCount;
                        m_oWaitScanHandler.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Adds each device that has a non-empty name and address to both maps, once per address;
     * results without a name are dropped.
     */
    private final ScanCallback m_oStartScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice oBluetoothDevice = result.getDevice();
            if (oBluetoothDevice != null) {
                String strDeviceName = oBluetoothDevice.getName();
                String strDeviceAddress = oBluetoothDevice.getAddress();
                if (strDeviceName != null && strDeviceName.length() > 0) {
                    if (strDeviceAddress != null && strDeviceAddress.length() > 0) {
                        // Lock-free early exit for addresses already seen; the repeat check inside
                        // the lock covers two callbacks racing past this point.
                        if (m_oChargerBTGattMap.containsKey(strDeviceAddress)) {
                            return;
                        }
                        //add lock
                        m_oBluetoothGattMapLock.lock();
                        if (!m_oChargerBTGattMap.containsKey(strDeviceAddress)) { //Double check inside the lock
                            //---STEP 1: 將所有掃描到的裝置加入map---
                            ChargerBTScanGatt oChargerBTScanGatt = new ChargerBTScanGatt(m_oActivity, strDeviceAddress, strDeviceName, oBluetoothDevice);
                            m_oChargerBTGattMap.put(strDeviceAddress, oChargerBTScanGatt);
                            Log.i("Alex", String.format("掃描到:%s  (%s)", strDeviceName, strDeviceAddress));

                            m_oDeviceNameAddressMap.put(strDeviceName, strDeviceAddress);
                        }
                        //add unlock
                        m_oBluetoothGattMapLock.unlock();
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    //---STEP 1: 開始藍牙掃描---
    public long startScan(Activity oActivity) {
        //---STEP 0: Stop previous work---
        stopPreviousScan();

        // stopPreviousScan must come before the maps are replaced below, because it walks the old
        // GATT map to close its connections.
        Log.i("Alex", "======================== [Starting BT scan]");

        //get these object
        BluetoothManager oBluetoothManager = (BluetoothManager) oActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        m_oActivity = oActivity;
        m_oBluetoothManager = oBluetoothManager;
        m_oBluetoothAdapter = m_oBluetoothManager.getAdapter();

        //Reset all data
        m_oChargerBTGattMap = new HashMap<>();
        // The new map object is what makes the old cycle's connect loop and pending connects see a
        // mismatch and stop.
        m_oDeviceNameAddressMap = new HashMap<>();
        m_oStartBTScanDate = Calendar.getInstance().getTime();

        // Without an adapter, or with Bluetooth off, no scan or thread is started. The user is
        // asked to enable Bluetooth, an end broadcast with suffix 0 and no extras is sent at once,
        // and 0 is returned.
        if (m_oBluetoothAdapter == null || !m_oBluetoothAdapter.isEnabled()) { //判斷有無藍牙和是否開啟藍牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            m_oActivity.startActivityForResult(enableBtIntent, 2); //必須重新打開藍牙
            m_oActivity.sendBroadcast(new Intent("BROADCAST_SCAN_END" + "." + 0)); //如果沒有藍牙, 發送掃描結束訊息
            return 0;
        } else { //開始掃描藍牙
            BluetoothLeScanner oBluetoothLeScanner = m_oBluetoothAdapter.getBluetoothLeScanner(); //Get BluetoothLeScanner object
            List<ScanFilter> m_listScanFilter = new ArrayList<>(); //filter list
            // Only advertisers of this service UUID are reported, so every map entry comes from
            // such a device.
            ScanFilter oScanFilter = new ScanFilter.Builder() //new ScanFilter. 只掃描有特定Service的裝置
                    .setServiceUuid(new ParcelUuid(ChargerBTConst.SERVICE_UUID))
                    .build();
            m_listScanFilter.add(oScanFilter);

            ScanSettings oScanSettings = new ScanSettings.Builder() //add setting
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) //低延遲模式
                    .build();

            //STEP 1: Start BT scan
            oBluetoothLeScanner.startScan(m_listScanFilter, oScanSettings, m_oStartScanCallback);

            //---STEP 2----
            //設置新的Thread執行後面的動作
            m_oHandlerThread = new HandlerThread("HandlerThread");
            // The thread must be started before waitScanAndStopScanAndConnect builds a Handler on
            // its looper.
            m_oHandlerThread.start();
            // Returned to the caller and used as the broadcast suffix, so a listener can tell
            // which cycle a BROADCAST_SCAN_END belongs to.
            final long oID = m_oHandlerThread.getId();

            //STEP 3:
            waitScanAndStopScanAndConnect();

            //return
            return oID;
        }
    }

    //---STEP 2: 停止掃描並連線---
    private void stopScanAndConnect(final long oID) {
        // Runs on the cycle's handler thread, about 1–3 s after startScan.
        Log.i("Alex", "Stop BT scan, ID: " + oID);
        BluetoothLeScanner oBluetoothLeScanner = m_oBluetoothAdapter.getBluetoothLeScanner(); //Get object
        oBluetoothLeScanner.stopScan(m_oStartScanCallback); //STEP 2: Stop scan

        // Nothing found: the end broadcast carries no WallboxList extra, and no GATT work starts.
        if (m_oChargerBTGattMap.keySet().size() == 0) {
            logExecutionTime();
            m_oActivity.sendBroadcast(new Intent("BROADCAST_SCAN_END" + "." + oID));
        } else {
            // This run's map. A later startScan replaces the field, and the loop below and its
            // pending connects then stop.
            final HashMap<String, ChargerBTScanGatt> oChargerBTGattMap = m_oChargerBTGattMap;
            // The connect loop and the check runnable share this one looper, so the check posted
            // below first runs only once this loop has returned.
            Handler oConnectLoopHandler = new Handler(m_oHandlerThread.getLooper());
            oConnectLoopHandler.postDelayed(new Runnable() { //using another thread to do connect
                public void run() {
                    // Copies the keys into a list so indices i, i-1 and i-2 refer to a fixed order
                    // for the wait below.
                    List<String> strDeviceAddresses = new ArrayList<>();
                    for (String strDeviceAddress : oChargerBTGattMap.keySet()) {
                        strDeviceAddresses.add(strDeviceAddress);
                    }
                    for (int i = 0; i < strDeviceAddresses.size() && oChargerBTGattMap == m_oChargerBTGattMap; i++) {
                        String strDeviceAddress = strDeviceAddresses.get(i);

                        //get data
                        final ChargerBTScanGatt oChargerBTScanGatt = oChargerBTGattMap.get(strDeviceAddress);
                        final BluetoothDevice oBluetoothDevice = oChargerBTScanGatt.m_oBluetoothDevice;
                        final String strDeviceName = oBluetoothDevice.getName();
                        final String strDeviceAddress2 = oBluetoothDevice.getAddress();

                        Log.i("Alex", String.format("找到藍牙裝置並將連線... (%s) (%s)", strDeviceName, strDeviceAddress2));

                        final BluetoothGattCallback oBluetoothGattCallback = oChargerBTScanGatt.m_oBluetoothGattCallback;
                        // Each connect is posted to the main looper after 10 ms, so it may run
                        // after this loop has already moved on or begun waiting.
                        Handler m_oConnectHandler = new Handler(m_oActivity.getMainLooper());
                        m_oConnectHandler.postDelayed(new Runnable() { //connect on main thread
                            @Override
                            public void run() {
                                // A cycle started after this post leaves the device unconnected.
                                if (oChargerBTGattMap != m_oChargerBTGattMap) {
                                    return;
                                }
                                BluetoothGatt oBluetoothGatt = null;
                                // From API 23 onward, the overload with TRANSPORT_LE makes the
                                // connection use LE transport; older versions lack that overload.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    oBluetoothGatt = oBluetoothDevice.connectGatt(m_oActivity, false, oBluetoothGattCallback);
                                } else {
                                    oBluetoothGatt = oBluetoothDevice.connectGatt(m_oActivity, false, oBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                                }

                                //---進行連線---
                                if (oBluetoothGatt != null) {
                                    Log.i("Alex", String.format("refreshDeviceCache..."));
                                    refreshDeviceCache(oBluetoothGatt);

                                    //Update Gatt obj
                                    oChargerBTScanGatt.oBluetoothGatt = oBluetoothGatt;
                                    oChargerBTGattMap.put(strDeviceAddress2, oChargerBTScanGatt);

                                    Log.i("Alex", String.format("連線 %s (SDK:%d)", strDeviceName, Build.VERSION.SDK_INT));
                                }
                            }
                        }, 10);

                        //寫一個較為醜陋的解法: 確保前續數台都連上Gatt(扣掉close和連線的), 後續才進行下一個連線動作
                        int nWaitQuantity = 3;
                        // From the third device (i = 2) on, the loop blocks until device i, i-1 or
                        // i-2 is flagged closed. For example, i = 3 waits on devices 3, 2 and 1,
                        // checking every 100 ms. Only after that does the next device's connect
                        // get posted.
                        if (i >= nWaitQuantity - 1) { //第3個(或以上)開始, 後面就要阻斷執行直到至少一個Gatt結束
                            List<ChargerBTScanGatt> oChargerBTScanGattList = new ArrayList<>();
                            for (int k = 0; k < nWaitQuantity; k++) {
                                oChargerBTScanGattList.add(oChargerBTGattMap.get(strDeviceAddresses.get(i - k)));
                            }

                            //Check if any current connected GATT is close
                            boolean bIsHasClose = false;
                            // The loop also ends when a newer cycle has replaced the map, so an
                            // old cycle does not keep waiting.
                            while (!bIsHasClose && oChargerBTGattMap == m_oChargerBTGattMap) {
                                for (ChargerBTScanGatt oWaitedChargerBTScanGatt : oChargerBTScanGattList) {
                                    if (oWaitedChargerBTScanGatt.m_bGattClose) {
                                        bIsHasClose = true;
                                        break;
                                    }
                                }
                                if (!bIsHasClose) {
                                    try {
                                        Log.i("Alex", String.format("等待已連線執行............"));
                                        // Sleeping blocks the handler thread itself; an interrupt
                                        // is swallowed and the loop simply checks again.
                                        Thread.currentThread().sleep(100);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }, 1); //end of oConnectLoopHandler

            //start monitor all ChargerBTScanGatt close flag
            m_oCheckHandler = new Handler(m_oHandlerThread.getLooper());
            // First check about 2 s after the scan stops, then every 200 ms; each check reads the
            // current map field.
            m_oCheckHandler.postDelayed(new Runnable() {
                public void run() {
                    List<String> strUnclosedList = new ArrayList<>();
                    boolean bIsAllClose = true;
                    ChargerBTScanGatt oChargerBTScanGatt = null;
                    for (String strDeviceAddress : m_oChargerBTGattMap.keySet()) {
                        oChargerBTScanGatt = m_oChargerBTGattMap.get(strDeviceAddress);
                        if (!oChargerBTScanGatt.m_bGattClose) {
                            bIsAllClose = false;
                            // Entries take the form name_state; they are only logged.
                            strUnclosedList.add(String.format("%s_%s", oChargerBTScanGatt.m_strDeviceName, oChargerBTScanGatt.getProcessState()));
                        }
                    }
                    if (bIsAllClose) {
                        Log.i("Alex", String.format("已結束所有連線,"));
                        sendBroadcastAfterEndScan(oID);
                    } else {
                        Log.i("Alex", String.format("未結束清單:%s,", strUnclosedList));

                        //計算目前執行時間(秒), 若超過6秒直接關閉所有Gatt
                        Date oEndDate = Calendar.getInstance().getTime();
                        // Counted from startScan, not from the first connect. If the scan stopped
                        // at about 1 s, the first check runs near 3 s, and roughly fifteen more
                        // 200 ms checks pass before the cutoff.
                        double dSecond = (oEndDate.getTime() - m_oStartBTScanDate.getTime()) / 1000.0;
                        if (dSecond > 6) {
                            for (String strDeviceAddress : m_oChargerBTGattMap.keySet()) {
                                oChargerBTScanGatt = m_oChargerBTGattMap.get(strDeviceAddress);
                                // Entries whose connect never produced a GATT are not flagged
                                // here; sendBroadcastAfterEndScan lists only flagged entries, so
                                // such entries are left out.
                                if (!oChargerBTScanGatt.m_bGattClose && oChargerBTScanGatt.oBluetoothGatt != null) {
                                    Log.i("Alex", String.format("====強制斷線並關閉Gatt:%s, m_bOnConnectionStateChange:%s", oChargerBTScanGatt.m_strDeviceName, oChargerBTScanGatt.m_bOnConnectionStateChange));
                                    oChargerBTScanGatt.oBluetoothGatt.disconnect();
                                    oChargerBTScanGatt.oBluetoothGatt.close();
                                    oChargerBTScanGatt.m_bGattClose = true;
                                }
                            }
                            // Broadcasting here ends the polling, because nothing is reposted on
                            // this branch.
                            sendBroadcastAfterEndScan(oID);
                        } else {
                            m_oCheckHandler.postDelayed(this, 200); //設置每0.2秒檢查一次
                        }
                    }
                }
            }, 2000); //首次檢查延遲2秒
        }
    }

    //---STEP 3: 結束全部連線後將訊息拉回UI介面---
    private void sendBroadcastAfterEndScan(final long oID) {
        // Built on the calling thread from closed entries only; the list is then handed to the
        // main looper for sorting and sending.
        final ArrayList<String> oWallboxList = new ArrayList<>();
        for (String strDeviceAddress : m_oChargerBTGattMap.keySet()) {
            ChargerBTScanGatt oChargerBTScanGatt = m_oChargerBTGattMap.get(strDeviceAddress);
            if (oChargerBTScanGatt.m_bGattClose) {
                // With a non-zero status byte and an account, an entry becomes name_[HEX]
                // [account] [address], with spaces stripped from the hex. Any other closed entry
                // becomes name-state.
                if (oChargerBTScanGatt.byteChargerStatus != 0 && oChargerBTScanGatt.m_strAccount != null) {
                    String strDeviceName = oChargerBTScanGatt.m_strDeviceName;
                    String strChargerStatus = StringUtil.bytesToHex(new byte[]{oChargerBTScanGatt.byteChargerStatus});
                    String strAccount = oChargerBTScanGatt.m_strAccount;
                    String strDeviceAddress2 = oChargerBTScanGatt.m_strDeviceAddress;
                    oWallboxList.add(String.format("%s_[%s] [%s] [%s]", strDeviceName, strChargerStatus.replace(" ", ""), strAccount, strDeviceAddress2));
                } else {
                    oWallboxList.add(String.format("%s-%s", oChargerBTScanGatt.m_strDeviceName, oChargerBTScanGatt.getProcessState()));
                }
            }
        }

        Handler m_oScanUIHandler = new Handler(m_oActivity.getMainLooper());
        m_oScanUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //End of process
                Log.i("Alex", String.format("更新畫面"));

                //---log execution time---
                logExecutionTime();

                //---update UI---
                Collections.sort(oWallboxList);
                Bundle oBundle = new Bundle();
                // Receivers read the list from the WallboxList extra of the
                // BROADCAST_SCAN_END.<id> intent.
                oBundle.putSerializable("WallboxList", oWallboxList);
                Intent oIntent = new Intent("BROADCAST_SCAN_END" + "." + oID);
                oIntent.putExtras(oBundle);
                m_oActivity.sendBroadcast(oIntent);
            }
        }, 1);
    }

    //---log execution time---
    private void logExecutionTime() {
        Date oEndDate = Calendar.getInstance().getTime();
        double dSecond = (oEndDate.getTime() - m_oStartBTScanDate.getTime()) / 1000.0;
        // Counts every entry found in the current cycle, closed or not.
        int nTotalGattCount = m_oChargerBTGattMap.size();
        Log.i("Alex", String.format("總執行時間:%s (掃描個數:%d)", dSecond, nTotalGattCount));
    }

    //---Clear the GATT cache through the hidden refresh() method---
    private boolean refreshDeviceCache(BluetoothGatt oBluetoothGatt) {
        // Calls BluetoothGatt's non-public refresh() by reflection. Returns its result, or false
        // when the GATT is null or the lookup or call throws.
        if (oBluetoothGatt != null) {
            try {
                Method oRefreshMethod = oBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (oRefreshMethod != null) {
                    return ((Boolean) oRefreshMethod.invoke(oBluetoothGatt, new Object[0])).booleanValue();
                }
            } catch (Exception e) {
                Log.e("[Error]", "An exception occured while refreshing device");
            }
        }
        return false;
    }

    ///--------------------------------------
    public ChargerBTScanGatt getChargerBTScanGatt(String strChargerName) {
        // Looks up by name through the address map; returns null before any startScan or for a
        // name not seen in the latest cycle.
        if (m_oDeviceNameAddressMap != null && m_oChargerBTGattMap != null) {
            if (m_oDeviceNameAddressMap.containsKey(strChargerName)) {
                String strDeviceAddress = m_oDeviceNameAddressMap.get(strChargerName);
                if (m_oChargerBTGattMap.containsKey(strDeviceAddress)) {
                    return m_oChargerBTGattMap.get(strDeviceAddress);
                }
            }
        }
        return null;
    }
}
