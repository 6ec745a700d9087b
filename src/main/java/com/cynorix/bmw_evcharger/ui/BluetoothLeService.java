/*
 * Runs a bound Android service that holds one BLE GATT connection to the device whose address
 * equals SETTING.CUR_CONNECT_ADDRESS, sets that link up step by step, and exchanges CRC-framed
 * commands over one write and one notify characteristic. connect() opens the link; the GATT
 * callback and MyHandler then chain connection priority, MTU request, service discovery with one
 * resend and a timeout, and notification enabling, and the final descriptor write marks the link
 * connected and broadcasts ACTION_LOGIN_READY_FOR_AUTO_LOGIN. Callers then use executeCommand,
 * which serialises commands with a lock, writes each one and polls the shared BTCommandReturn slot
 * that onCharacteristicChanged fills. Teardown paths close the gatt, null both characteristics and
 * broadcast a per-device disconnected or cant-pair action built from the device name. initialize()
 * must succeed before connect(), since connect needs the adapter and close() needs the manager.
 */
package com.cynorix.bmw_evcharger.ui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cynorix.bmw_evcharger.bluetooth.BluetoothCommand;
import com.cynorix.bmw_evcharger.tool.CRC16;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Of these fixed actions, this class itself broadcasts only ACTION_LOGIN_READY_FOR_AUTO_LOGIN,
     * once notifications are set up; the rest are plain string constants here.
     */
    public static final String ACTION_LOGIN_SEND_COMMAND = "com.cynorix.bmw_evcharger.bluetooth.le.login.send.command";
    public static final String ACTION_LOGIN_READY_FOR_AUTO_LOGIN = "com.cynorix.bmw_evcharger.bluetooth.le.login.ready.for.auto.login";
    public static final String ACTION_LOGIN_LOGIN_RESULT = "com.cynorix.bmw_evcharger.bluetooth.le.login.login.result";
    public static final String ACTION_LOGIN_CLEAR_LOGIN = "com.cynorix.bmw_evcharger.bluetooth.le.login.clear.login";
    public static final String ACTION_LOGIN_LOGIN_ROLE = "com.cynorix.bmw_evcharger.bluetooth.le.login.login.role";
    public static final String ACTION_LOGIN_CUR_USER = "com.cynorix.bmw_evcharger.bluetooth.le.login.current.user";
    public static final String ACTION_ALARM_GET_CHARGER_ALARM = "com.cynorix.bmw_evcharger.bluetooth.le.alarm.get.charger.alarm";
    public static final String ACTION_CHARGE_GET_TOTAL_ENERGY = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.total.energy";
    public static final String ACTION_CHARGE_GET_TOTAL_TIME = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.total.time";
    public static final String ACTION_BLE_GET_FW_VERSION = "com.cynorix.bmw_evcharger.bluetooth.le.ble.get.fw.version";
    public static final String ACTION_CHARGE_GET_FW_VERSION = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.fw.version";
    public static final String ACTION_CHARGE_GET_STATUS = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.status";
    public static final String ACTION_CHARGE_REMOTE_START = "com.cynorix.bmw_evcharger.bluetooth.le.charge.remote.start";
    public static final String ACTION_CHARGE_REMOTE_STOP = "com.cynorix.bmw_evcharger.bluetooth.le.charge.remote.end";
    public static final String ACTION_CHARGE_SET_CURRENT = "com.cynorix.bmw_evcharger.bluetooth.le.charge.set.current";
    public static final String ACTION_CHARGE_GET_VOLTAGE = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.voltage";
    public static final String ACTION_CHARGE_GET_CURRENT = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.current";
    public static final String ACTION_CHARGE_SET_TIME = "com.cynorix.bmw_evcharger.bluetooth.le.charge.set.time";
    public static final String ACTION_CHARGE_GET_TIME = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.time";
    public static final String ACTION_CHARGE_GET_DIAGNOSTIC = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.diagnostic";
    public static final String ACTION_CHARGE_GET_CURRENT_MAX = "com.cynorix.bmw_evcharger.bluetooth.le.charge.get.current.max";
    public static final String ACTION_CHARGE_SET_DIAGNOSTIC_INDEX = "com.cynorix.bmw_evcharger.bluetooth.le.charge.set.diagnostic.index";
    public static final String ACTION_FW_0_GET_BLE_STATUS = "com.cynorix.bmw_evcharger.bluetooth.le.fw.0.get.ble.status";
    public static final String ACTION_HISTORY_GET_HISTORY = "com.cynorix.bmw_evcharger.bluetooth.le.history.get.history";
    public static final String ACTION_HISTORY_SET_HISTORY_INDEX = "com.cynorix.bmw_evcharger.bluetooth.le.history.set.history.index";
    public static final String ACTION_USER_MANAGEMENT_SET_INDEX = "com.cynorix.bmw_evcharger.bluetooth.le.user.management.set.index";
    public static final String ACTION_USER_MANAGEMENT_GET_ACCOUNTS = "com.cynorix.bmw_evcharger.bluetooth.le.user.management.get.accounts";
    public static final String ACTION_USER_MANAGEMENT_DELETE_ACCOUNT = "com.cynorix.bmw_evcharger.bluetooth.le.user.management.delete.accounts";
    public static final String ACTION_USER_MANAGEMENT_RESET_ACCOUNT = "com.cynorix.bmw_evcharger.bluetooth.le.user.management.reset.accounts";
    public static final String ACTION_GENERAL_GET_STATE = "com.cynorix.bmw_evcharger.bluetooth.le.general.get.state";
    /**
     * Name of the current device, set when the link comes up and reset to an empty string by the
     * disconnect paths of the GATT callback. It is static, so every instance shares it, and the
     * cant-pair paths read it to build their action and leave it set.
     */
    public static String DeviceName;
    /**
     * The broadcast action is this prefix plus "." plus the device name, so a device named
     * Charger01 yields "...gatt.cant.pair.Charger01", and a receiver must register for the full
     * per-device string. A null name becomes the suffix "null" through string concatenation.
     */
    public static final String ACTION_GATT_CANT_PAIR_PREFIX = "com.cynorix.bmw_evcharger.bluetooth.le.gatt.cant.pair";
    /**
     * Same per-device scheme as the cant-pair action; it is sent when the link drops, when the
     * connection fails, or when MTU or discovery setup fails.
     */
    public static final String ACTION_GATT_DISCONNECTED_PREFIX = "com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected";
    /**
     * Key under which the two-argument broadcastUpdate overloads attach their payload text.
     */
    public static final String EXTRA_DATA = "com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA";
    /**
     * Message codes dispatched by MyHandler; each GATT setup step is posted to the handler instead
     * of being run inside the callback that triggered it.
     */
    public static final int MessageRequestMTU = 1;
    public static final int MessageSetNotification = 2;
    public static final int MessageDiscoverService = 4;
    public static final int MessageReadPhy = 5;
    public static final int MessageReadRemoteRssi = 6;
    public static final int MessageResendDiscovryService = 7;
    public static final int MessageResendDiscovryServiceTimeout = 8;
    /**
     * mConnectionState moves from DISCONNECTED to CONNECTING in connect(), to CONNECTED only in
     * onDescriptorWrite, and back to DISCONNECTED in close() and on teardown; bIsConnected()
     * reports only the CONNECTED state.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Built with the no-argument Handler constructor while the service object is constructed, so
     * its messages run on the thread that constructs the service, the main thread for an Android
     * service.
     */
    private MyHandler mHandler = new MyHandler();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private BluetoothDevice BTdevice;

    /**
     * Commands go out on the write characteristic of this service and replies come back as
     * notifications on the notify characteristic. The descriptor UUID 0x2902 is the standard
     * Client Characteristic Configuration Descriptor, which is written to make the peripheral send
     * notifications.
     */
    private UUID targetServiceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID NotifyCharacteristicUUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private BluetoothGattCharacteristic NotifyCharacteristic = null;
    private UUID WriteCharacteristicUUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * volatile because the executeCommand loop reads it on the caller's thread while teardown code
     * on other threads sets it to null; a null here ends the untimed wait.
     */
    private volatile BluetoothGattCharacteristic WriteCharacteristic = null;
    private UUID NotifyCharacteristicConfigDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private boolean bGetCharacteristic = false;
    private boolean bPHYSuccess = false;
    private boolean bRSSISuccess = false;

    /**
     * Single reply slot: onCharacteristicChanged stores each notification value here, and
     * executeCommand clears it before writing and polls until it turns non-null. volatile makes
     * the value written on the callback thread visible to the polling thread.
     */
    public volatile byte[] BTCommandReturn = null;

    public CountDownLatch latchInService = new CountDownLatch(1);

    /**
     * Held by each single-attempt executeCommand for its whole write and wait, so two commands
     * never wait on the one reply slot at once; the retry overload takes it again for each
     * attempt.
     */
    private Lock lockBT = new ReentrantLock();

    /**
     * Runs each GATT setup step on the handler's thread; handleMessage dispatches on msg.what to
     * request the MTU, enable notifications, start or resend discovery, give up after the
     * discovery timeout, or read PHY and RSSI.
     */
    private class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Posted once the link connects. A true return only means the request was queued;
                // the outcome arrives in onMtuChanged, which posts the discovery step.
                case MessageRequestMTU:
                    if (mBluetoothGatt != null) {
                        boolean ret = mBluetoothGatt.requestMtu(SETTING.BLUETOOTH_MTU);
                        Log.d("Alex", "BluetoothLeService, requestMTU " + SETTING.BLUETOOTH_MTU + " ret=" + ret);
                    } else {
                        Log.d("Alex", "BluetoothLeService, MessageRequestMTU, mBluetoothGatt == null");
                    }
                    break;
                // Enabling notification locally is not enough on its own; the peripheral sends
                // notifications only once its 0x2902 descriptor holds ENABLE_NOTIFICATION_VALUE.
                // If the descriptor is missing no write happens, so onDescriptorWrite never runs
                // and the link never reaches STATE_CONNECTED.
                case MessageSetNotification:
                    if ((NotifyCharacteristic != null) && (WriteCharacteristic != null)) {
                        Log.d("Alex", "BluetoothLeService, get target Characteristic (write & notify), try to register notify");
                        mBluetoothGatt.setCharacteristicNotification(NotifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = NotifyCharacteristic.getDescriptor(NotifyCharacteristicConfigDescriptorUUID);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                            Log.d("Alex", "BluetoothLeService, set descriptor value, return: " + ret);
                        }
                    } else {
                        Log.d("Alex", "Try to set notify but NotifyCharacteristic or WriteCharacteristic is null");
                    }
                    break;
                case MessageDiscoverService:
                    // One resend is scheduled 3 s after a discovery request that was sent. If no
                    // successful onServicesDiscovered arrives, the timeout fires 3 s after that,
                    // so the cant-pair broadcast comes about 6 s after discovery starts. A link
                    // torn down since the MTU change has no gatt left to discover.
                    if (mBluetoothGatt == null) {
                        break;
                    }
                    boolean ret = mBluetoothGatt.discoverServices();
                    Log.d("Alex", "BluetoothLeService, attempting to start service discovery, send result: " + ret);
                    // A refused request skips the resend and goes straight to the cant-pair
                    // teardown, with the action built from DeviceName before the gatt is closed.
                    if ( ret == false) {
                        Log.e("Alex", "BluetoothLeService, discover service failed....");

                        String intentAction = ACTION_GATT_CANT_PAIR_PREFIX + "." + DeviceName;
                        Log.e("Alex", "BluetoothLeService, intentAction: " + intentAction);
                        disconnect();
                        close();
                        mConnectionState = STATE_DISCONNECTED;
                        // Nulling the characteristics also ends any untimed executeCommand wait,
                        // which stops polling as soon as WriteCharacteristic is null.
                        WriteCharacteristic = null;
                        NotifyCharacteristic = null;
                        broadcastUpdate(intentAction);
                        break;
                    }
                    // A fresh Message is built for each send. onServicesDiscovered removes this
                    // resend and the later timeout whether its status is success or failure.
                    Message msgResend = new Message();
                    msgResend.what = MessageResendDiscovryService;
                    mHandler.sendMessageDelayed(msgResend, 3000);
                    break;
                // The timeout is scheduled even when no gatt is left, so the cant-pair teardown
                // still runs 3 s later.
                case MessageResendDiscovryService:
                    if (mBluetoothGatt != null) {
                        boolean retResend = mBluetoothGatt.discoverServices();
                        Log.d("Alex", "BluetoothLeService, resend service discovery, send result: " + retResend);
                    } else {
                        Log.d("Alex", "BluetoothLeService, resend service discovery but mBluetoothGatt == null ");
                    }
                    Message msgTimeout = new Message();
                    msgTimeout.what = MessageResendDiscovryServiceTimeout;
                    mHandler.sendMessageDelayed(msgTimeout, 3000);
                    break;
                // Reached only when no onServicesDiscovered removed this message within 3 s of the
                // resend; it tears the link down, reports it as cant-pair rather than
                // disconnected, and leaves DeviceName set.
                case MessageResendDiscovryServiceTimeout:
                    Log.d("Alex", "BluetoothLeService, resend service discovery timeout");
                    String intentAction = ACTION_GATT_CANT_PAIR_PREFIX + "." + DeviceName;
                    Log.e("Alex", "BluetoothLeService, intentAction: " + intentAction);
                    disconnect();
                    close();
                    mConnectionState = STATE_DISCONNECTED;
                    WriteCharacteristic = null;
                    NotifyCharacteristic = null;
                    broadcastUpdate(intentAction);
                    break;
                // readPhy exists only from API 26 (Android O), so below that the PHY step is
                // marked done and the RSSI read is issued straight away. Both reads report back
                // through onPhyRead and onReadRemoteRssi, which only record success flags.
                case MessageReadPhy:
                    Log.d("Alex", "BluetoothLeService, try to read PHY");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        mBluetoothGatt.readPhy();
                    } else {
                        bPHYSuccess = true;
                        mBluetoothGatt.readRemoteRssi();
                    }
                    break;
                case MessageReadRemoteRssi:
                    Log.d("Alex", "BluetoothLeService, try to read remote RSSI");
                    mBluetoothGatt.readRemoteRssi();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Receives GATT events on a Bluetooth binder thread; follow-up GATT calls are handed to
     * mHandler, while teardown is done directly in the callback.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // Routes each state change for the chosen device: a successful connect starts
                // setup, status 133, and status 22 with a disconnect, retry on the same gatt, and
                // the other combinations tear down and broadcast the disconnected action.
                @SuppressLint("MissingPermission")
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    String intentAction;

                    Log.d("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", status (0=BluetoothGatt.GATT_SUCCESS): " + status + ", newState (2=BluetoothProfile.STATE_CONNECTED): " + newState);
                    // Events for any address other than SETTING.CUR_CONNECT_ADDRESS return here,
                    // so only the device currently chosen in SETTING can change this service's
                    // state.
                    if (!gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                        return;
                    }
                    if (gatt != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                // DeviceName is captured here because the cant-pair actions are
                                // built from it later. High connection priority asks for a
                                // low-latency link for the command traffic that follows, and the
                                // MTU request is posted to the handler instead of issued inside
                                // this callback.
                                DeviceName = gatt.getDevice().getName();
                                Log.d("Alex", "BluetoothLeService, onConnectionStateChange, set priority CONNECTION_PRIORITY_HIGH");
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                Log.i("Alex", TAG + " 1: Connected to GATT server. wait 2: RequestMTU");

                                Message msg = new Message();
                                msg.what = MessageRequestMTU;
                                mHandler.sendMessage(msg);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState=Disconnected from GATT, status: " + status + " (0=BluetoothGatt.GATT_SUCCESS), 關閉藍芽或程式斷，THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                                if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                                    intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                                    Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                                    DeviceName = "";
                                    // This disconnect path closes without calling disconnect()
                                    // first; close() disconnects only if the manager still lists
                                    // the device as connected.
                                    close();
                                    mConnectionState = STATE_DISCONNECTED;
                                    WriteCharacteristic = null;
                                    NotifyCharacteristic = null;
                                    broadcastUpdate(intentAction);
                                }
                            } else {
                                Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState: (unknown) " + newState + ", status: " + status + " (0=BluetoothGatt.GATT_SUCCESS), THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                                if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                                    intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                                    Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                                    DeviceName = "";
                                    close();
                                    mConnectionState = STATE_DISCONNECTED;
                                    WriteCharacteristic = null;
                                    NotifyCharacteristic = null;
                                    broadcastUpdate(intentAction);
                                }
                            }
                        } else if (status == BluetoothGatt.GATT_FAILURE) {
                            Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState: " + newState + ", status: BluetoothGatt.GATT_FAILURE, THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                            if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                                intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                                Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                                DeviceName = "";
                                close();
                                mConnectionState = STATE_DISCONNECTED;
                                WriteCharacteristic = null;
                                NotifyCharacteristic = null;
                                broadcastUpdate(intentAction);
                            }
                        } else if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState: BluetoothProfile.STATE_DISCONNECTED, status: 8 (距離太遠? 意外斷線?), THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                            if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                                intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                                Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                                DeviceName = "";
                                close();
                                mConnectionState = STATE_DISCONNECTED;
                                WriteCharacteristic = null;
                                NotifyCharacteristic = null;
                                broadcastUpdate(intentAction);
                            }
                        } else if (status == 133) {
                            Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, status: 133, try to reconnect, THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                            gatt.disconnect();
                            gatt.connect();
                        } else if (status == 22 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, status: 22, try to reconnect, THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                            gatt.disconnect();
                            gatt.connect();
                        } else {
                            Log.e("Alex", "BluetoothLeService, onConnectionStateChange, " + gatt.getDevice().getName() + ", address: " + gatt.getDevice().getAddress() + ", SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState: (unknown) " + newState + ", status: (unknown) " + status + ", THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                            if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                                intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                                Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                                DeviceName = "";
                                close();
                                mConnectionState = STATE_DISCONNECTED;
                                WriteCharacteristic = null;
                                NotifyCharacteristic = null;
                                broadcastUpdate(intentAction);
                            }
                        }
                    } else {
                        Log.e("Alex", "BluetoothLeService, onConnectionStateChange, gatt is null, SETTING.CUR_CONNECT_ADDRESS: " + SETTING.CUR_CONNECT_ADDRESS + ", get status, newState: " + newState + ", status: " + status + ", THREAD ID: " + Long.toString(Thread.currentThread().getId()));
                        if (gatt.getDevice().getAddress().equals(SETTING.CUR_CONNECT_ADDRESS)) {
                            intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                            Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                            DeviceName = "";
                            close();
                            mConnectionState = STATE_DISCONNECTED;
                            WriteCharacteristic = null;
                            NotifyCharacteristic = null;
                            broadcastUpdate(intentAction);
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    String intentAction;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("Alex", TAG + " Success reset MTU to: " + mtu + " with status: (0=success,4=twice) " + status);
                        Message msg = new Message();
                        msg.what = MessageDiscoverService;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.e("Alex", TAG + " onMtuChanged, 2: Failed to reset MTU to " + mtu + " because status: (0=success,4=twice) " + status + ", if success: " + BluetoothGatt.GATT_SUCCESS);
                        if (mtu != SETTING.BLUETOOTH_MTU) {
                            intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                            Log.e("Alex", TAG + " Disconnected from GATT server, action: " + intentAction);
                            DeviceName = "";
                            close();
                            mConnectionState = STATE_DISCONNECTED;
                            WriteCharacteristic = null;
                            NotifyCharacteristic = null;
                            broadcastUpdate(intentAction);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    String intentAction;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Removing both pending messages first keeps the cant-pair timeout from
                        // tearing down a link whose discovery has just succeeded.
                        mHandler.removeMessages(MessageResendDiscovryService);
                        mHandler.removeMessages(MessageResendDiscovryServiceTimeout);
                        Log.d("Alex", TAG + " 2: onServicesDiscovered, try to get target service, status: " + status);
                        // The service is looked up on mBluetoothGatt rather than on the gatt
                        // argument. If the service is absent, the characteristics keep their
                        // earlier values, null after connect(), and the check below tears the link
                        // down.
                        BluetoothGattService targetService = mBluetoothGatt.getService(targetServiceUUID);
                        if (targetService != null) {
                            Log.d("Alex", "BluetoothGattCallback, get target service, try to find Characteristic");
                            bGetCharacteristic = true;
                            WriteCharacteristic = targetService.getCharacteristic(WriteCharacteristicUUID);
                            NotifyCharacteristic = targetService.getCharacteristic(NotifyCharacteristicUUID);
                        } else {
                            Log.e("Alex", "BluetoothGattCallback, get target service but targetService null");
                        }

                        // Both characteristics are required: commands are written to one and
                        // replies arrive on the other. The teardown in the else branch broadcasts
                        // disconnected but leaves DeviceName set.
                        if ((WriteCharacteristic != null) && (NotifyCharacteristic != null)) {
                            Log.d("Alex", TAG + ", state: connected, try to 3. sendNotify");
                            Message msg = new Message();
                            msg.what = MessageSetNotification;
                            mHandler.sendMessage(msg);
                        } else {
                            Log.d("Alex", "BluetoothGattCallback, get target Characteristic failed, return disconnect");
                            intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                            disconnect();
                            close();
                            mConnectionState = STATE_DISCONNECTED;
                            WriteCharacteristic = null;
                            NotifyCharacteristic = null;
                            broadcastUpdate(intentAction);
                        }
                    } else {
                        // A failed discovery ends the link too, so the pending resend and timeout
                        // are cancelled, and close() also drops mBluetoothGatt.
                        mHandler.removeMessages(MessageResendDiscovryService);
                        mHandler.removeMessages(MessageResendDiscovryServiceTimeout);
                        intentAction = ACTION_GATT_DISCONNECTED_PREFIX + "." + gatt.getDevice().getName();
                        Log.e("Alex", TAG + " Discover service status failed: " + status + ", try to disconnect, action: " + intentAction);
                        DeviceName = "";
                        disconnect();
                        close();
                        mConnectionState = STATE_DISCONNECTED;
                        WriteCharacteristic = null;
                        NotifyCharacteristic = null;
                        broadcastUpdate(intentAction);
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    Log.d("Alex", "BluetoothLeService, onDescriptorWrite, status: " + status);
                    mConnectionState = STATE_CONNECTED;

                    broadcastUpdate(ACTION_LOGIN_READY_FOR_AUTO_LOGIN);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Reads started by readCharacteristic end here; a successful read is only
                    // logged, and its value is neither stored nor broadcast.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("Alex", "BluetoothLeService, onCharacteristicRead");
                    }
                }

                @Override
                // Characteristic notification
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Each notification overwrites the reply slot. A notification that arrives
                    // while no command is waiting stays there until the next executeCommand or
                    // writeCharacteristic clears the slot before its write.
                    BTCommandReturn = characteristic.getValue();
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    Log.d("Alex", "BluetoothLeService, onPhyRead, txPhy: " + txPhy + ", rxPhy: " + rxPhy + ", status: " + status + ", try to read remote RSSI");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bPHYSuccess = true;
                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    Log.d("Alex", "BluetoothLeService, onReadRemoteRssi, rssi: " + rssi + ", status: " + status + ", try to request MTU");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bRSSISuccess = true;
                    }
                }
            };

    /**
     * Sends the action as a broadcast with no extras, so receivers get only the action string.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Attaches the characteristic's value, turned into text by CRC16.strByteToString, under
     * EXTRA_DATA; a null or empty value sends the action without an extra.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, CRC16.strByteToString(data));
        }
        sendBroadcast(intent);
    }

    /**
     * Attaches the given text under EXTRA_DATA as it is, a null included.
     */
    private void broadcastUpdate(final String action, final String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Hands the service object itself to clients bound in the same process; getService is
     * package-private, so only classes in this package can call it.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Alex", "BluetoothLeService, onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("Alex","BluetoothLeService, onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Alex", "BluetoothLeService, onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.e(TAG,"BluetoothLeService onCreate~~~");
        super.onCreate();
    }

    /**
     * One binder per service instance, returned by every onBind call.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Must succeed before connect(), which refuses to run without an adapter, and before close()
     * scans connected devices through the manager. The manager is cached after its first
     * successful lookup, while the adapter is fetched again on every call. Returns false when the
     * system gives no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("Alex", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("Alex", "Unable to obtain a BluetoothAdapter.");
            return false;
        }else{
            Log.d("Alex", "initialize BluetoothLeService");
        }

        return true;
    }

    @SuppressLint("MissingPermission")
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w("Alex", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The previous gatt is disconnected and closed before the field is replaced, so this
        // method leaves only one gatt open at a time.
        if (mBluetoothGatt != null) {
            Log.e("Alex", "BluetoothLeService, previous mBluetoothGatt exist");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }

        BTdevice = null;
        BTdevice = mBluetoothAdapter.getRemoteDevice(address);
        if (BTdevice == null) {
            Log.e("Alex", "BluetoothLeService, Device not found.  Unable to connect.");
            return false;
        }else{
            Log.d("Alex", "BluetoothLeService, Create Bluetooth Device from : " + address + ", try to get Gatt");
        }

        // Cleared so setup starts with no characteristics, and writeCharacteristic returns null
        // without writing until discovery finds the new ones.
        WriteCharacteristic = null;
        NotifyCharacteristic = null;

        Log.d("Alex", "BluetoothLeService, Trying to create a new gatt connection from device...");
        // autoConnect false makes a direct connection attempt instead of waiting in the background
        // for the device. The overload with a transport argument exists only from API 23 (Android
        // M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mBluetoothGatt = BTdevice.connectGatt(this, false, mGattCallback);
        } else {
            // Connect over the LE transport
            mBluetoothGatt = BTdevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        Log.d("Alex", "BluetoothLeService, got gatt connection from device, wait for call-back: onConnectionStateChange");

        // The address is kept for strGetCurAddress and is not cleared on teardown; the state stays
        // CONNECTING until setup completes or is torn down.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("Alex", "BluetoothAdapter not initialized");
            return;
        }
        if (mBluetoothGatt != null) {
            Log.e("Alex", "BluetoothLeService, disconnect");
            mBluetoothGatt.disconnect();
        } else {
            Log.e("Alex", "BluetoothLeService, disconnect but mBluetoothGatt == null");
        }
        NotifyCharacteristic = null;
        WriteCharacteristic = null;
    }

    @SuppressLint("MissingPermission")
    public void close() {
        Log.e("Alex", "bluetoothLeService close(), close GATT and set status disconnect");
        NotifyCharacteristic = null;
        WriteCharacteristic = null;
        if (mBluetoothGatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            return;
        }

        // Needs mBluetoothManager from initialize(). compareTo returning 0 means the two address
        // strings are equal.
        List<BluetoothDevice> deviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        Iterator<BluetoothDevice> iterator = deviceList.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice pairedDevice = iterator.next();
            Log.e("Alex", "bluetoothLeService before closing GATT, cur connected device: " + pairedDevice.getName());
            if (pairedDevice.getAddress().compareTo(BTdevice.getAddress()) == 0) {
                Log.e("Alex", "bluetoothLeService before closing GATT, try to disconnect: " + pairedDevice.getName());
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                break;
            }
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Queues a read on the current gatt; the result comes back through onCharacteristicRead.
     * Nothing happens without an adapter or gatt.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("Alex", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);

    }

    @SuppressLint("MissingPermission")
    public byte[] writeCharacteristic(byte[] bySendCommand) {
        if (WriteCharacteristic != null) {
            WriteCharacteristic.setValue(bySendCommand);
            // Cleared before the write so an older notification is not taken as the reply to this
            // write.
            BTCommandReturn = null;
            mBluetoothGatt.writeCharacteristic(WriteCharacteristic);
        } else {
            Log.d("Alex", "WriteCharacteristic is null");
            return null;
        }
        return BTCommandReturn;
    }

    /**
     * Returns the services found by the last discovery on the current gatt, or null when no gatt
     * is open.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * True only after notifications were enabled, since STATE_CONNECTED is set only in
     * onDescriptorWrite; a link that is up but still in MTU or discovery setup reports false.
     */
    public boolean bIsConnected() {
        if (mConnectionState == STATE_CONNECTED) {
            Log.d("Alex", "BluetoothLeService, bIsConnected? status is (disconnect=0, connecting=1): " + mConnectionState + ", try to get GATTgetDevice().getName(): " + mBluetoothGatt.getDevice().getName());
            return true;
        } else {
            if (mBluetoothGatt != null) {
                Log.d("Alex", "BluetoothLeService, bIsConnected? mBluetoothGatt != null");
            }
            return false;
        }
    }

    /**
     * Address from the last connect() call that got past its checks; it is kept after teardown.
     */
    public String strGetCurAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Runs one command and blocks until a reply notification arrives, with no time limit while the
     * link is up. It returns null at once when there is no write characteristic (before discovery
     * or after teardown), and when the link is torn down before the reply. The lock keeps each
     * caller's write and reply paired, because there is only one shared reply slot,
     * BTCommandReturn. Spaces in BTCommand are removed before it is converted to bytes with a CRC
     * appended.
     */
    public byte[] executeCommand(BluetoothCommand bleCommand) {

        // Callers block here while another command waits for its reply, for as long as that wait
        // lasts.
        lockBT.lock();
        BTCommandReturn = null;

        String strCommand = bleCommand.BTCommand;
        strCommand = strCommand.replace(" ", "");
        byte[] byCommand = CRC16.bStringToByteWithCRC(strCommand);

        // The immediate return of writeCharacteristic is ignored; the reply is taken from the slot
        // by the loop below. With no write characteristic nothing is sent and the loop exits at
        // once, returning null.
        writeCharacteristic(byCommand);

        // Wait until the notification callback delivers the reply or a teardown clears the write
        // characteristic
        while (BTCommandReturn == null && WriteCharacteristic != null) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        lockBT.unlock();
        // null here means the write characteristic was cleared before any reply arrived.
        return BTCommandReturn;
    }

    /**
     * Same write as the untimed overload, but the loop does not check WriteCharacteristic, so only
     * a reply or the deadline ends it, even after teardown or when nothing was written. With
     * second = 3 the limit is 3 * 1000 = 3000 ms, about 300 polls of 10 ms; second = 0 ends after
     * the first poll unless a reply came. Returns null on timeout.
     */
    public byte[] executeCommand(BluetoothCommand bleCommand, int second) {
        lockBT.lock();
        BTCommandReturn = null;

        String strCommand = bleCommand.BTCommand;
        byte[] byCommand = CRC16.bStringToByteWithCRC(strCommand.replace(" ", ""));

        writeCharacteristic(byCommand);

        // The start time is taken after the write call, so the limit counts from when the write
        // was queued.
        Calendar calendar = Calendar.getInstance();

        // Wait for the reply, giving up after the given number of seconds
        while (BTCommandReturn == null) {
            try {
                Thread.sleep(10);

                // Compares the milliseconds elapsed since the start with second * 1000; the factor
                // 1 leaves the value unchanged.
                if (Calendar.getInstance().getTime().getTime() - calendar.getTime().getTime() > 1* second * 1000) {
                    Log.d("Alex", "BluetoothLeService, command time-out " + second + " second(s) with command: " + strCommand);
                    break;
                }
            } catch (Exception e) {
            }
        }
        lockBT.unlock();
        return BTCommandReturn;
    }

    /**
     * Runs the timed overload up to count + 1 times and stops at the first non-null reply. Each
     * attempt rewrites the command and takes the lock again, so another caller's command can run
     * between attempts. Example: count = 2 and second = 3 gives attempts at cnt 2, 1 and 0, at
     * most about 9 s; a negative count makes no attempt and returns null.
     */
    public byte[] executeCommand(BluetoothCommand bleCommand, int second, int count) {

        int cnt = count;
        byte[] byReturn = null;
        while (cnt >= 0) {
            byReturn = executeCommand(bleCommand, second);
            if (byReturn != null) {
                break;
            }
            cnt--;
        }
        return byReturn;
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to clear the stack's cached
     * services for this device. getMethod throws when the method is absent, and a null
     * mBluetoothGatt raises a NullPointerException; these and any failure inside invoke are caught
     * and give false.
     */
    public boolean refreshDeviceCache() {
        try {
            final Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(mBluetoothGatt);
            }
        } catch (Exception e) {
            Log.e("Alex", "BluetoothLeService, refreshDeviceCache, An exception occured while refreshing device, " + e.getMessage());
        }
        return false;
    }
}
