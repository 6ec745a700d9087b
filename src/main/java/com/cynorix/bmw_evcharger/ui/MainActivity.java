/*
 * Runs the app's home screen, with two tabs: a charger list filled from Bluetooth LE scans and a
 * settings list. MyHandler ties the flow together on the main thread. MyListViewRefreshStart
 * checks Bluetooth, location, the privacy agreement and the scan rate, then starts a scan and
 * registers m_oScanReceiver for the broadcast tagged with that scan's id. The scan-end receiver
 * parses the results, may pick a charger to connect to by itself, and
 * ConnectToCharger/ConenctToBluetooth connect through the bound BluetoothLeService while a delayed
 * timeout message waits. mGattUpdateReceiver then either runs RunnableLogin on a worker thread,
 * whose role result comes back as CheckLoginResult, or opens the Login screen. Shared state lives
 * in the flags bIsScanningBT, bIsConnectingBT, bIsRegister, in curLoginDevice and in static
 * SETTING fields that other screens also read and reset.
 */
package com.cynorix.bmw_evcharger.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.ChargerListView_Adapter;
import com.cynorix.bmw_evcharger.adapter.SettingListView_Adapter;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.ChargerBTScanManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.model.Charger_Item;
import com.cynorix.bmw_evcharger.model.RunnableCheckFirmware;
import com.cynorix.bmw_evcharger.model.RunnableDownloadFirmware;
import com.cynorix.bmw_evcharger.model.RunnableUploadDiagnostic;
import com.cynorix.bmw_evcharger.model.SettingListview_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only one instance is meant to be live: onCreate finishes any copy that is not its task's root,
 * before it binds the service or registers receivers. Dialogs are built with the activity as
 * context and are shown only while it is not finishing.
 */
public class MainActivity extends AppCompatActivity {
    // handler
    public static final int MyListViewRefreshStart = 1;
    /**
     * Message codes for MyHandler, where each value picks one case in handleMessage. They are
     * public, so any class holding mHandler, such as the firmware and diagnostic runnables built
     * with it below, can send them. The codes must stay distinct, or one message would run
     * another's case.
     */
    public static final int UpdateChargerList = 2;
    /**
     * ShowDiagnosticErrorNoData and ShowDiagnosticError both close progress and reset the
     * diagnostic row icon. They differ only in the warning text.
     */
    public static final int ShowDiagnosticErrorNoData = 3;
    public static final int ShowDiagnosticError = 4;
    public static final int CheckBTEnabled = 5;
    /**
     * DownloadFWFailed resets only the firmware row icon. FTPFWConnectFailed resets both the
     * diagnostic and the firmware row icons.
     */
    public static final int DownloadFWFailed = 6;
    public static final int FTPFWNoData = 7;
    public static final int FTPFWConnectFailed = 8;
    /**
     * EnableBT and DisableBT call the adapter directly with no null check, so they may only be
     * sent when mBluetoothAdapter exists.
     */
    public static final int EnableBT = 9;
    public static final int DisableBT = 10;
    /**
     * CheckFWCheckResult is handled by reading static SETTING.FW_* fields, so those fields must be
     * written before this code is sent.
     */
    public static final int CheckFWCheckResult = 11;
    public static final int DownloadFWSuccess = 12;
    public static final int UploadDiagnosticSuccess = 13;
    /**
     * Login starts RunnableLogin on a new thread, and only while the charger tab is active. The
     * thread reports back with CheckLoginResult after it has set LoginRole.
     */
    public static final int Login = 14;
    public static final int CheckLoginResult = 15;
    /**
     * ConnectToBTTimeOut is sent delayed by ConenctToBluetooth and removed once the charger
     * reports it is ready. The cant-pair broadcast also sends it at once. Every path that finishes
     * a connect attempt removes it, so a late timeout cannot reset a connection that already
     * succeeded.
     */
    public static final int ConnectToBTTimeOut = 16;
    public static final int ControlCurConnectBT = 17;

    // variables
    private BluetoothAdapter mBluetoothAdapter; // 藍芽裝置
    private static final int REQUEST_ENABLE_BT = 101; // 列舉藍芽裝置的request code
    /**
     * Only onActivityResult checks this code: coming back from the system location settings with
     * it starts a rescan, whether or not location was turned on.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 102; // 開啟定位的request code
    private BluetoothManager mBluetoothManager;
    private ImageButton mBackBtn; // back button
    private ImageButton mMoreBtn; // more button, hidden here
    /**
     * The four tab icons are given bounds of 48x32 dp in onCreate. setCompoundDrawables draws a
     * drawable at its own bounds, so without them the icons would not show. The two tab click
     * handlers swap the selected and unselected pairs.
     */
    private Drawable imgChargerSelect; // tab button, charger select
    private Drawable imgCharger; // tab button, charger un-select
    private Drawable imgSettingSelect; // tab button, setting select
    private Drawable imgSetting; // tab button, setting un-select
    private TextView mTextTitle; // title
    /**
     * The progress bar's visibility doubles as state. Several paths show the modal waiting dialog
     * only when mProgBar is INVISIBLE, so the in-layout spinner and the dialog do not appear
     * together.
     */
    private TextView mTextProgress; // progress text
    private ProgressBar mProgBar; // progress bar
    /**
     * The pull image and the no-device text are shown together by UpdateChargerList when the
     * rebuilt list is empty, as a hint to swipe down to rescan.
     */
    private ImageView mPullImg; // pull image
    private Button btnChargerList; // charger button
    private Button btnSettingList; // setting button
    // for handler
    private Handler mHandler = new MyHandler();
    // ###################### variables for 3 async task ###########################
    // Async task, CheckUpdate, check ftp now support version
    private RunnableCheckFirmware oneRunnableFWCheck =
            new RunnableCheckFirmware(this, mHandler);
    // Async task, CheckUpdate, download firmware from ftp
    private RunnableDownloadFirmware oneRunnableFWDownload =
            new RunnableDownloadFirmware(this, mHandler);
    // Async task, for upload diagnostic
    private RunnableUploadDiagnostic oneRunnableUploadDianostic =
            new RunnableUploadDiagnostic(this, mHandler);
    // Async task, for login
    private RunnableLogin oneRunnableLogin = new RunnableLogin();
    // variable, is charger list or settings
    private boolean IsChargerList = true;
    // tab page
    private RelativeLayout ChargerList; // charger list screen
    /**
     * The two tab screens are toggled between VISIBLE and INVISIBLE. IsChargerList records which
     * one is in front and gates scans, auto login and the Login message.
     */
    private RelativeLayout SettingList; // setting screen
    private ListView scanlist; // charger device list
    private ListView SettingListView; // setting list view
    // for swipe to refresh
    private SwipeRefreshLayout swipe_refresh_layout;
    // for adapter
    private ChargerListView_Adapter chargerAdapter; // charger adapter
    /**
     * Both adapters are built in onCreate over ChargerListData and SettingListData. Code that
     * changes those lists calls notifyDataSetChanged afterwards.
     */
    private SettingListView_Adapter settingAdapter; // setting adapter
    // for service
    private BluetoothLeService mBluetoothLeService;
    // for receiver
    private String DeviceName;
    // login role
    private String LoginRole;
    // check is bind
    private boolean bIsBinded = false;
    // ServiceConnection
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Binding is asynchronous, so mBluetoothLeService stays null from bindService in onCreate
        // until this callback runs. ConnectToCharger checks both bIsBinded and null before it uses
        // the service.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("Ray", "MainActivity.java, onServiceConnected");
            // set service
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // bIsBinded is read in ConnectToCharger and in onDestroy, which unbinds only when it
            // is true.
            bIsBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service's process goes away unexpectedly, not after unbindService. The
            // reference is dropped so later null checks see that no service is available.
            Log.e("Ray", "MainActivity.java, mServiceConnection, onServiceDisconnected");
            // set un-service
            mBluetoothLeService = null;
            // set un-bind
            bIsBinded = false;
        }
    };
    // check is register as receiver
    private boolean bIsRegister = false;
    // check BT (ble) is scanning
    private boolean bIsScanningBT;
    // check BT (ble) is connecting
    private boolean bIsConnectingBT;
    // check user agree or not
    private boolean bUserAgree = false;
    // dialog, waiting
    private AlertDialog dialogWaiting = null;
    // dialog, bt disconnect
    private AlertDialog dialogBTDisconnect = null;
    // dialog, bt enable
    private AlertDialog dialogBTEnable = null;
    // dialog, location service enable
    private AlertDialog dialogLocationEnable = null;
    // dialog, scanning too frequently
    private AlertDialog dialogFrequency = null;
    // time
    private Calendar calEnableBT = null;
    // id of the current scan
    private long lScanThreadID = 0;
    // check is registerReceiver as m_oScanReceiver or not
    private boolean bIsRegisterScanResult = false;
    // for scan frequency control
    private List<Long> mLastScans = new ArrayList<>(SETTING.NUM_SCAN_DURATIONS_KEPT);
    // charger list data
    private List<Charger_Item> ChargerListData = new ArrayList<>();
    /**
     * ChargerListDataByScan holds the parsed results of the latest scan. ChargerListData is the
     * list the view shows. UpdateChargerList rebuilds it from the scan results, sorted by name,
     * with a separately connected charger placed first. Auto login copies the scan results into it
     * in scan order.
     */
    private List<Charger_Item> ChargerListDataByScan =
            new ArrayList<>();
    // setting list data
    private List<SettingListview_Item> SettingListData = new ArrayList<>();
    // variables, check current connected charger
    private int curLoginDevice = -1;
    // variables, check charger was connected -> not connected, or not connected -> connected
    private boolean bClearBeforeLogin = false;
    // bt receiver
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Registered only around a connect attempt or an existing connection, with action names
        // tagged by DeviceName. It handles three events: the charger is ready for auto login, the
        // GATT connection dropped, or pairing failed.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("Ray", "MainActivity, mGattUpdateReceiver, get action: " + action +
                    ", ChargerListData size: " + ChargerListData.size() + ", cur select: " +
                    curLoginDevice);
            // The ready event counts only while a connect attempt is in progress. Once a timeout
            // or failure has cleared bIsConnectingBT, a late ready broadcast does nothing.
            if (bIsConnectingBT &&
                    "com.cynorix.bmw_evcharger.bluetooth.le.login.ready.for.auto.login".equals(action)) {
                // remove ConnectToBTTimeOut event
                Log.d("Ray", "MainActivity, remove message: ConnectToBTTimeOut");
                // The connect succeeded, so the pending timeout is cancelled. Otherwise it would
                // later reset this connection and show a can't-connect warning.
                mHandler.removeMessages(ConnectToBTTimeOut);
                bIsConnectingBT = false;
                // if charging list size == 0, disconnect bt
                if (ChargerListData.size() == 0) {
                    Log.e("Ray", "******** MainActivity, after connecting to charger, " +
                            "ChargerListData.size() == 0");
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.close();
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // Dismissing this warning queues MyListViewRefreshStart, so the list is
                    // scanned again once the user closes it.
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.error_cant_connect), "",
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Message message = new Message();
                                    message.what = MyListViewRefreshStart;
                                    mHandler.sendMessage(message);
                                }
                            });
                    // Returning here skips the auto-login checks below, which would index the
                    // empty list.
                    return;
                }
                // otherwise, case a, b, c, d
                //  a. keep me sign in, login history and signed in before   --> pass
                //  b. check charger user                                    --> pass
                //  c. login role (checked in CheckLoginResult)              --> pass
                //  d. go to Charge.java
                // clear CONN_FAILED_DEVICE and FIRST_LOGIN
                SETTING.CONN_FAILED_DEVICE = "";
                // Clearing CONN_FAILED_DEVICE stops case 1 in the scan receiver from retrying this
                // charger. Setting FIRST_LOGIN to false turns off cases 2 to 4 for later scans in
                // this run.
                Log.d("Ray", "MainActivity, try to check case a,b,c,d");
                SETTING.FIRST_LOGIN = false;
                // variables
                String curConnectedDevice = ChargerListData.get(curLoginDevice).getChargerName();
                String curConnectedDeviceUser = ChargerListData.get(curLoginDevice).
                        getChargerCurUser();
                boolean curConnectedDeviceIsUsing = ChargerListData.get(curLoginDevice).
                        getChargerIsUsing();
                // The saved value stores account and password as one string split at the first
                // '-'. For example, "user1-ab-cd" gives the account "user1" and the password
                // "ab-cd". An empty string leaves the account "".
                String strLastLoginDeviceAccountPassword =
                        SETTING.strGetSavedAccountPassword(MainActivity.this, curConnectedDevice);
                String LastLoginDeviceAccount = "";
                String LastLoginDevicePassword;
                // The split relies on a '-' being present in any non-empty saved value. With a '-'
                // at index 0 the account would be "".
                if (strLastLoginDeviceAccountPassword.length() > 0) {
                    // Last login Account
                    LastLoginDeviceAccount = strLastLoginDeviceAccountPassword.substring(0,
                            strLastLoginDeviceAccountPassword.indexOf("-"));
                    // Last login Password
                    LastLoginDevicePassword = strLastLoginDeviceAccountPassword.substring(
                            strLastLoginDeviceAccountPassword.indexOf("-") + 1,
                            strLastLoginDeviceAccountPassword.length());
                }
                Log.d("Ray", "MainActivity, try auto login, curConnectedDevice: " +
                        curConnectedDevice + ", LastLoginDeviceAccount: " +
                        LastLoginDeviceAccount);
                // Case a needs all three checks: keep-me-signed-in for this charger, the saved
                // account in the login history, and an earlier sign-in on this charger. An empty
                // account from the step above is passed to the history check as it is.
                boolean bIsKeepMeSignIn = SETTING.bIsKeepMeSignIn(MainActivity.this,
                        curConnectedDevice);
                boolean bIsHistory = SETTING.bIsInLoginHistory(MainActivity.this,
                        LastLoginDeviceAccount);
                boolean bIsSignIn = SETTING.bIsSignInBefore(MainActivity.this, curConnectedDevice);
                // Case a passed. Case b then decides between going to the Login screen and logging
                // in automatically.
                if (bIsKeepMeSignIn && bIsHistory && bIsSignIn) { // case a pass
                    Log.d("Ray", "MainActivity, case a pass, try to check case b, " +
                            "curConnectedDeviceUser: " + curConnectedDeviceUser +
                            ", LastLoginDeviceAccount: " + LastLoginDeviceAccount +
                            ", curConnectedDeviceIsUsing: " + curConnectedDeviceIsUsing);
                    // case b failed, go to Login
                    if (!(curConnectedDeviceUser.equals("0") ||
                            curConnectedDeviceUser.equals(LastLoginDeviceAccount) ||
                            !curConnectedDeviceIsUsing) &&
                            !LastLoginDeviceAccount.toLowerCase().equals("admin")) {
                        // Case b fails when someone else holds the charger: the charger's current
                        // user is not "0", differs from the saved account, and the charger is in
                        // use. An "admin" saved account, in any letter case, always passes.
                        // Example: charger user "7", saved account "user1", in use, so Login opens
                        // with Action "USING".
                        Log.d("Ray", "MainActivity, case a failed, go to Login");
                        if (dialogWaiting != null) {
                            LayoutHelper.closeDialogProgress(dialogWaiting);
                        }
                        // The Login screen gets the charger name, the in-use flag as the text
                        // "true" or "false", and an Action value. The same extras are built for
                        // case a failure and in CheckLoginResult.
                        Intent loginIntent = new Intent();
                        loginIntent.setClass(MainActivity.this, Login.class);
                        loginIntent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                                getChargerName());
                        loginIntent.putExtra("IsUsing", String.valueOf(ChargerListData.
                                get(curLoginDevice).getChargerIsUsing()));
                        loginIntent.putExtra("Action", "USING");
                        startActivity(loginIntent);
                    } // case b pass
                    else { // try to check case c (login)
                        // The charger names another account but is not in use, so RunnableLogin
                        // first clears that user on the charger. Example: user "7", saved "user1",
                        // not in use, so bClearBeforeLogin becomes true.
                        if (!curConnectedDeviceUser.equals("0") &&
                                !curConnectedDeviceUser.equals(LastLoginDeviceAccount) &&
                                !curConnectedDeviceIsUsing) { // clear before login
                            // Set on the main thread here and read, then reset, by RunnableLogin
                            // on its worker thread. The handler starts that thread only after this
                            // message is handled.
                            bClearBeforeLogin = true;
                        }
                        Log.d("Ray", "MainActivity, case b pass, try to check case c (login)");
                        // Login goes through the handler, not straight to a thread, so the
                        // IsChargerList check in the Login case can still drop it if the tab has
                        // changed.
                        Message msgLogin = new Message();
                        msgLogin.what = Login;
                        mHandler.sendMessage(msgLogin);
                    }
                } // case a failed, go to login
                else {
                    // Case a failed: the saved credentials cannot be reused, so the user logs in
                    // by hand with an empty Action.
                    Log.d("Ray", "MainActivity, case a failed, go to Login, bIsKeepMeSignIn: " +
                            bIsKeepMeSignIn + ", bIsHistory: " + bIsHistory + ", bIsSignIn: " +
                            bIsSignIn);
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(MainActivity.this, Login.class);
                    loginIntent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                            getChargerName());
                    loginIntent.putExtra("IsUsing", String.valueOf(ChargerListData.
                            get(curLoginDevice).getChargerIsUsing()));
                    loginIntent.putExtra("Action", "");
                    startActivity(loginIntent);
                }
            } else if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName)
                    .equals(action)) {
                // The disconnect action name carries DeviceName as it was when the filter was
                // built. Comparing against the current DeviceName matches only while it is still
                // the same charger.
                Log.d("Ray", "MainActivity, mGattUpdateReceiver, disconnected from GATT: " +
                        "com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName +
                        ", show alert dialog");
                // Stops the pending timeout, so after the connection drops the user does not also
                // get a can't-connect warning.
                mHandler.removeMessages(ConnectToBTTimeOut);
                if (dialogWaiting != null) {
                    LayoutHelper.closeDialogProgress(dialogWaiting);
                }
                if (mProgBar.getVisibility() == View.VISIBLE) {
                    mProgBar.setVisibility(View.INVISIBLE);
                }
                if (mTextProgress.getVisibility() == View.VISIBLE) {
                    mTextProgress.setVisibility(View.INVISIBLE);
                }
                // The dialog is built without being shown so its message font can be set first. It
                // is shown only if the activity is not finishing, because showing a dialog on a
                // finishing activity can fail.
                dialogBTDisconnect =
                        LayoutHelper.showBluetoothDisconnect_wo_show(MainActivity.this);
                // Kept in dialogBTDisconnect so the next scan can dismiss it and CheckLoginResult
                // can skip showing a second one.
                dialogBTDisconnect.setCanceledOnTouchOutside(true);
                TextView textView =
                        (TextView) dialogBTDisconnect.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                }
                if (!MainActivity.this.isFinishing()) {
                    dialogBTDisconnect.show();
                }
            }
            else if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.cant.pair." + DeviceName)
                    .equals(action))
            {
                // A pairing failure takes the same path as a timeout: it counts as a can't-pair,
                // drops the connection and warns the user, right away instead of after the delay.
                Message message = new Message();
                message.what = ConnectToBTTimeOut;
                mHandler.sendMessage(message);
            }
        }
    };
    // bt receiver
    private final BroadcastReceiver m_oBTReceiver = new BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so it reacts only while this screen
        // is in front. Only STATE_OFF leads to an action. The other states are just logged.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("Ray", "MainActivity, m_oBTReceiver, get action: " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing and matches no case, so such an
                // intent is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("Ray", "MainActivity, m_oBTReceiver, BT state changed: Bluetooth off");
                        // check BT is enabled
                        vCheckBTEnabled();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Ray", "MainActivity, m_oBTReceiver, BT state changed: " +
                                "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Ray", "MainActivity, m_oBTReceiver, BT state changed: " +
                                "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Ray", "MainActivity, m_oBTReceiver, BT state changed: " +
                                "Turning Bluetooth on...");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    // variables, languages
    private int curLanguageSelect = 0;
    // for select language
    private int tempLanguageSelect = 0;
    /**
     * curLanguageSelect indexes SETTING.LANGUAGE_ARRAY_LOCALE, LANGUAGE_ARRAY and
     * LANGUAGE_ARRAY_DISPLAY. tempLanguageSelect holds the choice made in the dialog and is copied
     * into curLanguageSelect only by btnLanguageOnClick. Closing the dialog another way discards
     * the choice.
     */
    private AlertDialog languageDialog;
    // dialog for show first use dialog
    private AlertDialog dialogFirstUse = null;
    // scan result receiver
    private BroadcastReceiver m_oScanReceiver = new BroadcastReceiver() {
        // Registered for one scan at a time, with an action tagged by lScanThreadID. It turns the
        // scan's string list into Charger_Item entries and then decides whether to connect to a
        // charger without user input.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String strAction = intent.getAction();
            Log.e("Ray", "MainActivity, m_oScanReceiver, get action: " + strAction);

            // Only the end of the most recent scan is handled. Receivers for older scan ids are
            // unregistered before each new scan starts.
            if (("BROADCAST_SCAN_END." + lScanThreadID).equals(strAction)) {
                bIsScanningBT = false;
                // #### register
                if (!bIsRegister && mBluetoothLeService.bIsConnected()) {
                    // If the service is still connected from an earlier screen, the GATT receiver
                    // is registered for that device's name, so a later drop of that connection is
                    // still reported here.
                    DeviceName = BluetoothLeService.DeviceName;
                    bIsRegister = true;
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                }
                // get list charger
                ArrayList<String> lstScannedDevice =
                        (ArrayList)intent.getSerializableExtra("WallboxList");
                // A missing extra is treated as an empty scan, which clears the list and leads to
                // the no-device view.
                if (lstScannedDevice == null) {
                    lstScannedDevice = new ArrayList<>();
                }
                ChargerListDataByScan.clear();
                List<String> NewChargerListData = new ArrayList<>();
                for (String s : lstScannedDevice) {
                    // Only entries containing '[' are complete. The name is everything before the
                    // first '_'. The bracketed part, split at spaces, gives a status code, the
                    // current user and the address. Example: "C7_[A1 0 addr]" gives name "C7", not
                    // in use because the code is A1, user "0", address "addr". A name containing
                    // '_' would be cut at the first one.
                    if (s.contains("[")) {
                        String DevName = s.substring(0, s.indexOf("_"));
                        String OtherInfo = s.substring(s.indexOf("_") + 1);
                        OtherInfo = OtherInfo.replace("[", "").replace("]", "");
                        String[] arrOtherInfo = OtherInfo.split(" ");
                        Log.d("Ray", "MainActivity, m_oScanReceiver, OtherInfo[0]: " + arrOtherInfo[0] +
                                ", OtherInfo[1]: " + arrOtherInfo[1] + ", OtherInfo[2]: " + arrOtherInfo[2]);
                        Charger_Item item = new Charger_Item(false, false, DevName, arrOtherInfo[2]);
                        // Status codes "A1" and "A2" mark a charger as free. Any other code marks
                        // it as in use.
                        item.setChargerIsUsing(!(arrOtherInfo[0].equals("A1") || arrOtherInfo[0].equals("A2")));
                        item.setChargerCurUser(arrOtherInfo[1]);
                        item.scan_finish = true;
                        // NewChargerListData keeps just the names, for the contains checks on the
                        // failed-device record below.
                        NewChargerListData.add(DevName);
                        ChargerListDataByScan.add(item);
                    }
                    else {
                        Log.d("Ray", "MainActivity.java, unfinished charger: " + s);
                    }
                }
                // auto connect to charger:
                // case 1: re-connect to the device that failed to connect last time
                // case 2: first login and only 1 charger found
                // case 3: first login, more than 1 charger, last login charger with saved user
                // case 4: last login charger is not used by anyone
                // otherwise, no auto login

                boolean bAutoLogin = false;
                // Auto connect runs only while the charger tab is in front. On the settings tab
                // the scan only refreshes the data.
                if (IsChargerList) {
                    // get the record that failed to login to charger
                    String FailedDevice = SETTING.CONN_FAILED_DEVICE;

                    // if found a new charger, directly clear the CONN_FAILED_DEVICE
                    if (NewChargerListData.size() > 0 &&
                            !NewChargerListData.contains(FailedDevice) && IsChargerList) {
                        // A scan that finds chargers but not the one that failed last time drops
                        // that record, so a stale failure does not trigger a retry later. The
                        // local FailedDevice keeps the old name, but the check below also needs it
                        // in this scan.
                        SETTING.CONN_FAILED_DEVICE = "";
                    }

                    if (FailedDevice.length() > 0 &&
                            NewChargerListData.contains(FailedDevice) && IsChargerList) {
                        Log.d("Ray", "MainActivity.java, case 1, re-connect from " +
                                "connection failed device: " + FailedDevice);
                        // Case 1: the charger that failed to connect last time is back, so the app
                        // retries it. The search falls back to index 0, but it cannot miss,
                        // because the name was just found in the scan.
                        bAutoLogin = true;
                        // select current to user select index
                        curLoginDevice = 0;
                        for (int i = 0; i < ChargerListDataByScan.size(); i++) {
                            if (ChargerListDataByScan.get(i).getChargerName().equals(FailedDevice)) {
                                curLoginDevice = i;
                                break;
                            }
                        }
                    } else if (SETTING.FIRST_LOGIN &&
                            ChargerListDataByScan.size() == 1 && IsChargerList) {
                        // Case 2: on the first login with exactly one charger found, that charger
                        // is chosen.
                        Log.d("Ray", "MainActivity.java, case 2, only 1 charger");
                        bAutoLogin = true;
                        // select current to user select index
                        curLoginDevice = 0;
                    } else if (SETTING.FIRST_LOGIN &&
                            ChargerListDataByScan.size() > 1 && IsChargerList) {
                        // Cases 3 and 4 apply only on the first login and need a saved account for
                        // the charger that was used last. Without one, or if that charger is not
                        // in this scan, there is no auto login.
                        Log.d("Ray", "MainActivity.java, case 3&4, more than 1 charger: " +
                                ChargerListDataByScan.size());
                        // get last login charger
                        String lastLoginCharger = SETTING.strGetLastLoginCharger(MainActivity.this);
                        String lastLoginUser = "";
                        String strLastLoginDeviceAccountPassword =
                                SETTING.strGetSavedAccountPassword(MainActivity.this, lastLoginCharger);
                        if (strLastLoginDeviceAccountPassword.length() > 0) {
                            // Last login Account
                            lastLoginUser = strLastLoginDeviceAccountPassword.substring(0,
                                    strLastLoginDeviceAccountPassword.indexOf("-"));
                            Log.d("Ray", "MainActivity.java, case 3, get last login device: " +
                                    lastLoginCharger + ", saved account: " + lastLoginUser);
                            // compare
                            for (int i = 0; i < ChargerListDataByScan.size(); i++) {
                                Log.d("Ray", "MainActivity.java, case 3, [" + i + "/" +
                                        ChargerListDataByScan.size() + "] cur charger: " +
                                        ChargerListDataByScan.get(i).getChargerName() +
                                        ", cur user: " + ChargerListDataByScan.get(i).
                                        getChargerCurUser());

                                // Only the entry whose name matches the last login charger is
                                // considered. The loop stops at the first entry that qualifies.
                                if (ChargerListDataByScan.get(i).getChargerName().
                                        equals(lastLoginCharger)) {
                                    // Case 3: the charger reports the saved account as its current
                                    // user. Example: saved "user1", charger user "user1", so index
                                    // i is chosen.
                                    if (ChargerListDataByScan.get(i).getChargerCurUser().
                                            equals(lastLoginUser)) {
                                        Log.d("Ray", "MainActivity.java, case 3, matched index: " + i);
                                        bAutoLogin = true;
                                        curLoginDevice = i;
                                        break;
                                    } else { // $$$$$$$$ case 4 $$$$$$$$
                                        // Case 4: the charger reports another user but is free,
                                        // meaning user "0" and not in use. Example: user "0" with
                                        // status A2 qualifies, while user "0" with status B1 does
                                        // not.
                                        if (ChargerListDataByScan.get(i).getChargerCurUser().
                                                equals("0") && !ChargerListDataByScan.get(i).getChargerIsUsing()) {
                                            Log.d("Ray", "MainActivity.java, case 4, matched index: " + i);
                                            bAutoLogin = true;
                                            curLoginDevice = i;
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // showProgress cleared ChargerListData when this scan began, so the copied items
                // start at index 0 and curLoginDevice, chosen in ChargerListDataByScan, points to
                // the same charger in ChargerListData.
                if (bAutoLogin) {
                    // copy the all found charger into listview
                    for (Charger_Item item : ChargerListDataByScan) {
                        ChargerListData.add(item);
                    }
                    // auto login
                    ConnectToCharger();
                    // ConnectToCharger may have just opened a waiting dialog. It is closed and
                    // opened again here only if the in-layout bar is hidden. showProgress made
                    // that bar visible for this scan, so the bar normally stays as the indicator
                    // unless something hid it in the meantime.
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    Log.e("Ray", "MainActivity, !!!!!!!!!!! start progress while auto charging !!!!!!!!!!!")
                    ;
                    if (mProgBar.getVisibility() == View.INVISIBLE) {
                        dialogWaiting = LayoutHelper.showDialogProgress(MainActivity.this,
                                StringHelper.getString(R.string.login_please_wait), false);
                    }
                } else {
                    // stop progress
                    stopProgress();
                    Log.e("Ray", "MainActivity, !!!!!!!!!!! will NOT auto login !!!!!!!!!!!");
                }
            }
        }
    };

    /** create activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the task-root check, because Android requires it even when
        // the activity then finishes.
        super.onCreate(savedInstanceState);
        Log.e("Ray", "MainActivity, onCreate");
        // check app close correctly
        if (!isTaskRoot()) {
            Log.e("Ray", "MainActivity, !isTaskRoot()!!!");
            finish();
            return;
        }
        // set font size
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        // set layout
        setContentView(R.layout.activity_main);
        // request android version >= 23 (android 6.0) request permssion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // request 1 permission
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // On Android 6.0 and later, BLE scans need a location permission to return
                // results. Coarse and fine location are requested separately, with request codes 1
                // and 2.
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            // request 2 permission
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
        }
        // check user agree or not
        bUserAgree = SETTING.bAgreePrivacyOrNot(this);
        // bUserAgree gates scanning, the Bluetooth and location prompts, and most settings
        // entries. onResume reads it again.
        Log.d("Ray", "MainActivity.java, user agree or not: " + bUserAgree);
        // read current language
        curLanguageSelect = SETTING.iGetCurrentLanguage(this);
        // set language
        StringHelper.changeLanguage(getBaseContext(), SETTING.LANGUAGE_ARRAY_LOCALE[curLanguageSelect]);
        // toolbar
        Toolbar toolbar = findViewById(R.id.actionBar);
        // The toolbar's own title is blanked because the visible title is the separate TextView
        // mTextTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // get bluetooth manager
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth. That is why many checks below test
        // mBluetoothAdapter against null first.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // tab button
        final int HEIGHT = (int) LayoutHelper.dpToPx(this, 32);
        final int WIDTH = (int) LayoutHelper.dpToPx(this, 48);
        imgChargerSelect = getResources().getDrawable(R.drawable.tab_icon_wallbox_select);
        imgChargerSelect.setBounds(0, 0, WIDTH, HEIGHT);
        imgCharger = getResources().getDrawable(R.drawable.tab_icon_wallbox);
        imgCharger.setBounds(0, 0, WIDTH, HEIGHT);
        imgSettingSelect = getResources().getDrawable(R.drawable.tab_icon_setting_select);
        imgSettingSelect.setBounds(0, 0, WIDTH, HEIGHT);
        imgSetting = getResources().getDrawable(R.drawable.tab_icon_setting);
        imgSetting.setBounds(0, 0, WIDTH, HEIGHT);
        // Charger button Click
        btnChargerList = findViewById(R.id.btnChargeList);
        btnChargerList.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL); // bold
        // Switching back to the charger tab clears the old list and queues a rescan. Clicking the
        // tab that is already active does nothing.
        btnChargerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IsChargerList) {
                    IsChargerList = true;
                    ChargerListData.clear();
                    chargerAdapter.notifyDataSetChanged();
                    mTextTitle.setText(StringHelper.getString(R.string.title_home));
                    ChargerList.setVisibility(View.VISIBLE);
                    SettingList.setVisibility(View.INVISIBLE);
                    btnChargerList.setCompoundDrawables(null, imgChargerSelect, null, null);
                    btnChargerList.setTextColor(getResources().getColor(R.color.final_bmw_blue));
                    btnSettingList.setCompoundDrawables(null, imgSetting, null, null);
                    btnSettingList.setTextColor(getResources().getColor(R.color.final_gray_175));
                    Message message = new Message();
                    message.what = MyListViewRefreshStart;
                    mHandler.sendMessage(message);
                    // The charger click guard is cleared so a charger can be chosen again after
                    // the rescan.
                    SETTING.CLICK_LIST_CHARGER = false;
                }
            }
        });
        // Setting button Click
        btnSettingList = findViewById(R.id.btnSettingList);
        btnSettingList.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL); // bold
        // This tab handler has no active-tab check, so each click runs it again. Clearing
        // ChargerListData here is what the GATT ready handler detects as a size of 0.
        btnSettingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clean charger list view
                ChargerListData.clear();
                chargerAdapter.notifyDataSetChanged();
                // set title
                mTextTitle.setText(StringHelper.getString(R.string.title_dashboard));
                // limit visible
                ChargerList.setVisibility(View.INVISIBLE);
                SettingList.setVisibility(View.VISIBLE);
                IsChargerList = false;
                btnChargerList.setCompoundDrawables(null, imgCharger, null, null);
                btnChargerList.setTextColor(getResources().getColor(R.color.final_gray_175));
                btnSettingList.setCompoundDrawables(null, imgSettingSelect, null, null);
                btnSettingList.setTextColor(getResources().getColor(R.color.final_bmw_blue));
                // read version
                SETTING.vGetLocalVersion(MainActivity.this);
                // diagnostic
                SettingListData.get(0).setImageName("btn_send");
                // firmware download
                SettingListData.get(1).setImageName("btn_download");
                // The subtitle is "ble/mcu", with "--" for a missing part. Example: BLE version
                // "1.2" and an empty MCU version give "1.2/--". When both are empty the subtitle
                // is "".
                if (SETTING.getFileBleVer().length() == 0 &&
                        SETTING.getFileMcuVer().length() == 0) {
                    SettingListData.get(1).setSubName("");
                } else {
                    String strSubName = (SETTING.getFileBleVer().length() == 0 ? "--" :
                            SETTING.getFileBleVer()) + "/" +
                            (SETTING.getFileMcuVer().length() == 0 ? "--" :
                                    SETTING.getFileMcuVer());
                    SettingListData.get(1).setSubName(strSubName);
                }
                settingAdapter.notifyDataSetChanged();
                // flag
                SETTING.CLICK_SETTINGS_DIAGNOSTIC = false;
                SETTING.CLICK_SETTINGS_FIRMWARE = false;
                SETTING.CLICK_SETTINGS_LANGUAGE = false;
                SETTING.CLICK_SETTINGS_CHARGING_DATA = false;
                SETTING.CLICK_SETTINGS_ABOUT = false;
                SETTING.CLICK_SETTINGS_PRIVACY = false;
            }
        });
        // title
        mTextTitle = toolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setVisibility(View.VISIBLE);
        // + button
        mMoreBtn = toolbar.findViewById(R.id.more);
        // The more and back buttons of the shared toolbar layout are not used on this screen.
        mMoreBtn.setVisibility(View.GONE);
        // back button
        mBackBtn = toolbar.findViewById(R.id.back);
        mBackBtn.setVisibility(View.GONE);
        // progress bar
        mProgBar = findViewById(R.id.progressBar);
        // The spinner, progress text and pull hint start hidden. The first scan from onResume
        // shows them as needed.
        mProgBar.setVisibility(View.INVISIBLE);
        // progress text
        mTextProgress = findViewById(R.id.progress_text);
        mTextProgress.setVisibility(View.INVISIBLE);
        // pull image
        mPullImg = findViewById(R.id.pull_img);
        mPullImg.setVisibility(View.INVISIBLE);
        // charger list
        ChargerList = findViewById(R.id.ChargerList);
        ChargerList.setVisibility(View.VISIBLE);
        // setting list
        SettingList = findViewById(R.id.SettingList);
        SettingList.setVisibility(View.INVISIBLE);
        SettingListView = findViewById(R.id.SettingListView);
        // setting list data
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.setting_send_diagnostic),
                "", "btn_send", true, "", false
        ));
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.setting_download_firmware),
                "", "btn_download", true, "", false
        ));
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.setting_select_language),
                "", "btn_en", true, "", true
        ));
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.setting_send_charge),
                "", "", false, "", false
        ));
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.setting_about),
                SETTING.APP_VER, "", false, "", false
        ));
        SettingListData.add(new SettingListview_Item(
                StringHelper.getString(R.string.login_privacy_title),
                "", "", false, "", false
        ));
        // Both adapters get the lists themselves, so changes to these lists followed by
        // notifyDataSetChanged are what update the views.
        settingAdapter = new SettingListView_Adapter(getBaseContext(), SettingListData);
        SettingListView.setAdapter(settingAdapter);
        // for setting on item click
        SettingListView.setOnItemClickListener(new onSettingItemClickListener());
        // charger adapter
        chargerAdapter = new ChargerListView_Adapter(getBaseContext(), ChargerListData);
        // charger list view
        scanlist = findViewById(R.id.btDeviceListView);
        scanlist.setAdapter(chargerAdapter);
        // for charger on item click
        scanlist.setOnItemClickListener(new onBTItemClickListener());
        // swipe refresh layout
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        // The refresh only queues MyListViewRefreshStart and turns the swipe spinner off again
        // straight away. The scan and its in-layout spinner start when the message is handled.
        swipe_refresh_layout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d("Ray", "MainActivity, ************ swipe_refresh_layout.onRefresh, " +
                                "setRefreshing(true) ************");
                        swipe_refresh_layout.setRefreshing(true);
                        Message message = new Message();
                        message.what = MyListViewRefreshStart;
                        mHandler.sendMessage(message);
                        swipe_refresh_layout.setRefreshing(false);
                    }
                });
        // translate string
        renderLanguage();
        // start ble service
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        // init color
        SETTING.COLOR_FINAL_BMW_BLUE = getResources().getColor(R.color.final_bmw_blue);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and whenever the user comes back. It rechecks the agreement, prompts
        // for Bluetooth or location, resets the connection flags and may start a scan.
        Log.e("Ray", "MainActivity, onResume");


        // call super onResume()
        super.onResume();
        // check user agree or not
        bUserAgree = SETTING.bAgreePrivacyOrNot(this);
        // check bt is enabled if !mBluetoothAdapter.isEnable()
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {}
        else if (bUserAgree && mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // When the Bluetooth prompt from an earlier pass is still open, the code checks
            // location instead of opening a second Bluetooth prompt.
            if (dialogBTEnable != null && dialogBTEnable.isShowing()) {
                // check location service enabled
                if (!SETTING.bIsLocationEnable(this)) { // disabled
                    if (dialogLocationEnable != null && dialogLocationEnable.isShowing()) {
                        Log.d("Ray", "MainActivity, already show location dialog");
                    } else { // will show location open dialog
                        Log.e("Ray", "MainActivity, onResume, location service disabled.");
                        // additional for location service
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(
                                StringHelper.getString(R.string.error_no_sup_location))
                                .setNegativeButton(
                                        StringHelper.getString(
                                                R.string.error_no_sup_location_cancel),
                                        new DialogInterface.OnClickListener() {
                                            // Cancel only rebuilds the list from the data already
                                            // there, without scanning.
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                Message message = new Message();
                                                message.what = UpdateChargerList;
                                                mHandler.sendMessage(message);
                                            }
                                        })
                                .setPositiveButton(
                                        StringHelper.getString(
                                                R.string.error_no_sup_location_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The result returns through onActivityResult with
                                                // REQUEST_CODE_LOCATION_SETTINGS, which starts a
                                                // rescan.
                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
                                            }
                                        });
                        dialogLocationEnable = builder.create();
                        dialogLocationEnable.show();
                    }
                } else {
                    Log.e("Ray", "MainActivity, BT dialog is already shown");
                }
            } else { // will show bluetooth open dialog
                // Bluetooth is off and no prompt is open, so the enable prompt is shown.
                Log.e("Ray", "MainActivity, enable bluetooth directly");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        StringHelper.getString(R.string.error_no_sup_bt))
                        .setNegativeButton(
                                StringHelper.getString(R.string.error_no_sup_bt_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Message message = new Message();
                                        message.what = UpdateChargerList;
                                        mHandler.sendMessage(message);
                                    }
                                })
                        .setPositiveButton(
                                StringHelper.getString(R.string.error_no_sup_bt_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // calEnableBT starts the 5000 ms window that the
                                        // CheckBTEnabled case polls against, before enable() is
                                        // called.
                                        calEnableBT = Calendar.getInstance();
                                        mBluetoothAdapter.enable();
                                        Message message = new Message();
                                        message.what = CheckBTEnabled;
                                        mHandler.sendMessage(message);
                                    }
                                });
                dialogBTEnable = builder.create();
                dialogBTEnable.show();
            }
        }
        // check is screen on
        boolean bScreenOn = isScreenOn(this);
        Log.d("Ray", "MainActivity, onResume, is screen on?: " + bScreenOn);
        // reset flags; a scan that ended while paused may have registered the GATT receiver
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        // Whatever connect attempt or scan was running before the pause no longer counts. Its
        // results can no longer start a connection or block a new scan.
        bIsRegister = false;
        bIsScanningBT = false;
        bIsConnectingBT = false;
        // The title is set again here because renderLanguage or another screen may have changed
        // the locale or the text while this one was paused.
        mTextTitle.setText(StringHelper.getString(IsChargerList ? R.string.title_home :
                R.string.title_dashboard));
        // scan when resume
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && bUserAgree) {
            Log.d("Ray", "MainActivity, IsChargerList: " + IsChargerList);
            // Scans start only with the screen on and the charger tab in front. The settings tab
            // does not scan on resume.
            if (bScreenOn && IsChargerList) {
                Message message = new Message();
                message.what = MyListViewRefreshStart;
                mHandler.sendMessage(message);
            }
        }
        // reset flag
        SETTING.CLICK_LIST_CHARGER = false;
        SETTING.CLICK_SETTINGS_CHARGING_DATA = false;
        SETTING.CLICK_SETTINGS_ABOUT = false;
        SETTING.CLICK_SETTINGS_PRIVACY = false;
        SETTING.CLICK_AGREE_ABOUT = false;
        SETTING.CLICK_AGREE_PRIVACY = false;
        // bluetooth receiver
        registerReceiver(m_oBTReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // first use
        if (!bUserAgree && (dialogFirstUse == null || !dialogFirstUse.isShowing())) {
            // The agreement dialog opens once per resume while the user has not agreed. If it is
            // already showing, a second one is not stacked on top.
            dialogFirstUse = showAlertDialog_NeedUserAgree();
        }
    }

    @Override
    protected void onPause() {
        // The GATT receiver is dropped while paused, along with its DeviceName tag. The scan
        // receiver stays registered, so a scan that ends while paused is still handled.
        super.onPause();
        Log.e("Ray", "MainActivity.java, onPause, try to unregisterReceiver;");
        // check is registered
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
            DeviceName = "";
        }
        // bt receiver
        unregisterReceiver(m_oBTReceiver);
    }

    @Override
    protected void onDestroy() {
        // try to disconnect gatt and unbind service
        Log.e("Ray", "MainActivity.java, onDestroy, try to (disconnect) unbind;");
        // The service is disconnected and unbound only if this activity bound it and the service
        // is still running. Unbinding an unbound connection throws.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            if (mBluetoothLeService.bIsConnected()) {
                Log.e("Ray", "MainActivity.java, onDestroy, disconnect first.");
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
            Log.e("Ray", "MainActivity.java, onDestroy, unbindService(mServiceConnection);");
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
        // The scan receiver stays registered between scans, so it is released here. The flag
        // avoids unregistering twice.
        if (bIsRegisterScanResult) {
            bIsRegisterScanResult = false;
            unregisterReceiver(m_oScanReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the location settings always queues a rescan. If location is still off,
        // MyListViewRefreshStart shows the location prompt again.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            // already open?
            boolean bIsAlreadyOpen = SETTING.bIsLocationEnable(this);
            if (bIsAlreadyOpen) {
                Log.d("Ray", "MainActivity.java, onActivityResult, already open location service");
            } else {
                Log.d("Ray", "MainActivity.java, onActivityResult, still close location service");
            }
            // scan
            Message message = new Message();
            message.what = MyListViewRefreshStart;
            mHandler.sendMessage(message);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the filter for mGattUpdateReceiver. Two of its three actions end with the current
     * DeviceName, so DeviceName must be set before registering. Example: DeviceName "C7" listens
     * for the disconnected and cant-pair actions ending in ".C7".
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.login.ready.for.auto.login");
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName);
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.cant.pair." + DeviceName);
        Log.d("Ray", "MainActivity, register action: " +
                "com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName);
        return intentFilter;
    }

    /**
     * Does something only when the service is not connected. Stores the address in
     * SETTING.CUR_CONNECT_ADDRESS for other screens, registers the GATT receiver, schedules the
     * timeout and then calls connect. A failed initialize finishes the whole activity.
     */
    public void ConenctToBluetooth( final String address) {
        // globe
        SETTING.CUR_CONNECT_ADDRESS = address;
        // check service is connected or not
        if (!mBluetoothLeService.bIsConnected()) { // not connected
            Log.d("Ray", "MainActivity.java, ConenctToBluetooth, " +
                    "!mBluetoothLeService.bIsConnected(), check initialize?");
            if (!mBluetoothLeService.initialize()) {
                Log.e("Ray", "MainActivity.java, onServiceConnected, " +
                        "Unable to initialize Bluetooth");
                finish();
                return;
            } // already initialized
            // Automatically connects to the device upon successful start-up initialization.
            if (SETTING.CUR_CONNECT_ADDRESS.length() > 0) {
                Log.d("Ray", "MainActivity.java, onServiceConnected, try connect to: " +
                        SETTING.CUR_CONNECT_ADDRESS);
                // DeviceName has to be set before makeGattUpdateIntentFilter runs, because the
                // filter's action names are built from it.
                DeviceName = ChargerListData.get(curLoginDevice).getChargerName();
                // receiver
                Log.d("Ray", "MainActivity, ConenctToBluetooth, before register: bIsRegister=" + bIsRegister + " (should false)");
                // The receiver is registered before connect is called, so an early ready or
                // cant-pair broadcast is not missed. bIsRegister prevents a second registration.
                if (!bIsRegister) {
                    bIsRegister = true;
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                }
                // connect time out checker
                Message message = new Message();
                message.what = ConnectToBTTimeOut;
                // The timeout is scheduled before connect. If no ready event removes it within
                // SETTING.CONNECTED_TIME_OUT milliseconds, the ConnectToBTTimeOut case ends the
                // attempt.
                mHandler.sendMessageDelayed(message, SETTING.CONNECTED_TIME_OUT);
                // connect
                if (!mBluetoothLeService.connect(SETTING.CUR_CONNECT_ADDRESS)) {
                    Log.e("Ray", "MainActivity, try to connect to address: " + address +
                            " failed.");
                    // The attempt is over: the timeout and the connecting flag are cleared.
                    mHandler.removeMessages(ConnectToBTTimeOut);
                    bIsConnectingBT = false;
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // Dismissing the warning queues a rescan, the same as after a timeout.
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.error_cant_connect), "",
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // refresh list
                                    Message message = new Message();
                                    message.what = MyListViewRefreshStart;
                                    mHandler.sendMessage(message);
                                }
                            });
                }
            }
        }
    }

    /**
     * Clearing ChargerListData at the start of a scan is what keeps indexes chosen in
     * ChargerListDataByScan valid after auto login copies the results across.
     */
    private void showProgress() {
        if (dialogWaiting != null) {
            LayoutHelper.closeDialogProgress(dialogWaiting);
        }
        Log.d("Ray", "MainActivity, showProgress");
        mProgBar.setVisibility(View.VISIBLE);
        mTextProgress.setVisibility(View.VISIBLE);
        mTextProgress.setText(StringHelper.getString(R.string.searching_charger));
        mTextProgress.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // The list is hidden while the spinner shows. stopProgress makes it visible again.
        scanlist.setVisibility(View.INVISIBLE);
        mPullImg.setVisibility(View.INVISIBLE);
        ChargerListData.clear();
        chargerAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes showProgress and queues UpdateChargerList, which rebuilds and shows the list. It does
     * not touch scan flags or receivers.
     */
    private void stopProgress() {
        // update view
        Log.d("Ray", "MainActivity, stopProgress");
        mProgBar.setVisibility(View.INVISIBLE);
        mTextProgress.setVisibility(View.INVISIBLE);
        scanlist.setVisibility(View.VISIBLE);
        // ui update
        Message message = new Message();
        message.what = UpdateChargerList;
        mHandler.sendMessage(message);
    }

    /**
     * Single-choice dialog preselected at curLanguageSelect. Clicking a choice only sets
     * tempLanguageSelect. The OK listener passed in applies it, and dismissing the dialog in any
     * way clears the language click guard.
     */
    private AlertDialog showLanguageDialog(final String strTitle, final String strOK,
                                           final DialogInterface.OnClickListener btnOKonClick) {
        // build view
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_alert_title_with_icon_right, null);
        TextView textView = (TextView) view.findViewById(R.id.title);
        // Title text is 20 sp, the unit setTextSize uses by default.
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        textView.setText(strTitle);
        // set content
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setCustomTitle(view)
                .setSingleChoiceItems(SETTING.LANGUAGE_ARRAY_DISPLAY, curLanguageSelect,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Ray", "MainActivity, show language select: " + which);
                                tempLanguageSelect = which;
                            }
                        })
                .setPositiveButton(strOK, btnOKonClick)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SETTING.CLICK_SETTINGS_LANGUAGE = false;
                    }
                });
        // create dialog
        AlertDialog alertDialog = builder.create();
        // show dialog
        tempLanguageSelect = curLanguageSelect;
        if (!MainActivity.this.isFinishing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Sets bIsConnectingBT first, which blocks scans and charger clicks until a ready event, a
     * timeout or a failure clears it. If the service is already connected, it opens the Charge
     * screen for the chosen charger. Otherwise it connects. Either way a waiting dialog is shown
     * if the in-layout spinner is hidden.
     */
    private void ConnectToCharger() {
        // set connecting flag
        bIsConnectingBT = true;
        // check service is bind or not
        if (bIsBinded) { // bind
            Log.d("Ray", "MainActivity, service is already bind");
            // check is null
            if (mBluetoothLeService != null) { // exist
                Log.d("Ray", "MainActivity, is connected? " + mBluetoothLeService.bIsConnected());
                Log.d("Ray", "MainActivity, cur address: " + mBluetoothLeService.strGetCurAddress());
                // The not-connected branch hands the chosen charger's address to
                // ConenctToBluetooth. curLoginDevice must index ChargerListData at this point.
                if (!mBluetoothLeService.bIsConnected()) { // not connected, connect
                    // start to connect
                    Log.d("Ray", "MainActivity, try to call mBluetoothLeService.connect() with:" +
                            ChargerListData.get(curLoginDevice).getChargerAddress());
                    ConenctToBluetooth(
                            ChargerListData.get(curLoginDevice).getChargerAddress());
                } else { // already connected, go to Charge.java
                    Log.d("Ray", "MainActivity, service is already connected, from Charge.java," +
                            " will go back to Charge.java");
                    // An open connection is reused as it is. The charger click handler disconnects
                    // first when a different charger was chosen.
                    Intent intent = new Intent();
                    intent.setClass(this, Charge.class);
                    intent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                            getChargerName());
                    startActivity(intent);
                }
            } else {
                Log.e("Ray", "MainActivity, mBluetoothLeService is null but bIsBinded: " +
                        bIsBinded);
            }
        } else { // not bind
            // If the service is not bound yet, nothing connects, but bIsConnectingBT stays true
            // and the waiting dialog below still opens.
            Log.d("Ray", "MainActivity, service not bind");
        }
        // check dialogWaiting
        if (dialogWaiting != null) {
            LayoutHelper.closeDialogProgress(dialogWaiting);
        }
        // show progress bar
        if (mProgBar.getVisibility() == View.INVISIBLE) {
            dialogWaiting = LayoutHelper.showDialogProgress_wo_show(
                    MainActivity.this,
                    StringHelper.getString(R.string.login_please_wait), false, null);
            if (!MainActivity.this.isFinishing()) {
                dialogWaiting.show();
            }
        }
    }

    /**
     * Reuses the firmware download layout with the left button hidden, so only the right button
     * and its listener are left. The window background is made transparent after create, so the
     * layout's own background shows.
     */
    private AlertDialog showAlertDialog_NoTitle_OneButton(
            final String strLine1Content, final String strLine2Content,
            final String strBtnRight, final View.OnClickListener btnOKonClick) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_alert_firmware_download, null);
        // content
        TextView textView = (TextView) view.findViewById(R.id.txLine1);
        textView.setText(strLine1Content);
        textView.setTextColor(getResources().getColor(R.color.final_alert_dialog_message));
        textView = (TextView) view.findViewById(R.id.txLine2);
        textView.setText(strLine2Content);
        textView.setTextColor(getResources().getColor(R.color.final_alert_dialog_message));
        // create dialog
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(view);
        // create dialog
        AlertDialog alertDialog = builder.create();
        // getWindow is called on the created dialog. The builder has no window to change.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // left button
        Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.GONE);
        // right button
        Button btnRight = (Button) view.findViewById(R.id.btnRight);
        btnRight.setText(strBtnRight);
        btnRight.setTextColor(getResources().getColor(R.color.final_alert_dialog_button));
        btnRight.setOnClickListener(btnOKonClick);
        // show alert
        if (!MainActivity.this.isFinishing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Builds the agreement dialog. Two clickable underlined spans in the content text open the two
     * document screens, and the buttons decline or agree. The content string must contain both
     * document names in every language, because each span is placed where the last occurrence of
     * its name is found.
     */
    private AlertDialog showAlertDialog_NeedUserAgree() {
        // create layout
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_alert_user_agree, null);
        // line0
        TextView textView = (TextView) view.findViewById(R.id.tvLine0);
        textView.setText(StringHelper.getString(R.string.first_use_title));
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        textView.setTextColor(getResources().getColor(R.color.final_alert_dialog_message));
        // content
        textView = (TextView) view.findViewById(R.id.txLine1);
        SpannableString strDoc =
                new SpannableString(StringHelper.getString(R.string.first_use_content));
        String strDoc1 = StringHelper.getString(R.string.first_use_doc_name1);
        String strDoc2 = StringHelper.getString(R.string.first_use_doc_name2);
        // Example: for the content "Read A and B" with doc names "A" and "B", doc1 spans 5 to 6
        // and doc2 spans 11 to 12. lastIndexOf picks the last occurrence when a name appears more
        // than once.
        int iDoc1_Start = StringHelper.getString(R.string.first_use_content).lastIndexOf(strDoc1);
        int iDoc1_End = iDoc1_Start + strDoc1.length();
        int iDoc2_Start = StringHelper.getString(R.string.first_use_content).lastIndexOf(strDoc2);
        int iDoc2_End = iDoc2_Start + strDoc2.length();
        // Span to underline the clicked text
        ClickableSpan doc1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // disable double click
                if (!SETTING.CLICK_AGREE_PRIVACY) {
                    SETTING.CLICK_AGREE_PRIVACY = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AboutCABD.class);
                    startActivity(intent);
                } else {
                    Log.e("Ray", "MainActivity, double click privacy");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The span's default drawing is kept and the underline is set explicitly so both
                // names look like links.
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan doc2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // disable double click
                if (!SETTING.CLICK_AGREE_ABOUT) {
                    SETTING.CLICK_AGREE_ABOUT = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AboutPrivacy.class);
                    startActivity(intent);
                } else {
                    Log.e("Ray", "MainActivity, double click about");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Apply the Span
        strDoc.setSpan(doc1, iDoc1_Start, iDoc1_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        strDoc.setSpan(doc2, iDoc2_Start, iDoc2_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gives the possibility to click on textview
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Setting the text
        textView.setText(strDoc, TextView.BufferType.SPANNABLE);
        // set font
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        textView.setTextColor(getResources().getColor(R.color.final_alert_dialog_message));
        // create dialog
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(view);
        // create dialog
        AlertDialog alertDialog = builder.create();
        // transparent background
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // left, not agree
        Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
        btnLeft.setText(StringHelper.getString(R.string.first_use_cancel));
        btnLeft.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        btnLeft.setTextColor(getResources().getColor(R.color.final_alert_dialog_button));
        // Declining only closes the dialog. bUserAgree stays false, so the next onResume shows it
        // again and scans stay blocked.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Ray", "MainActivity, show current privacy/terms of use, " +
                        "user click not agree");
                // close dialog
                dialogFirstUse.dismiss();
            }
        });
        // right, agree
        Button btnRight = (Button) view.findViewById(R.id.btnRight);
        btnRight.setText(StringHelper.getString(R.string.first_use_ok));
        btnRight.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        btnRight.setTextColor(getResources().getColor(R.color.final_alert_dialog_button));
        // Agreeing saves the choice and calls onResume directly, so bUserAgree is read again and
        // the Bluetooth prompts and first scan run at once.
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Ray", "MainActivity, show current privacy/terms of use, user click agree");
                // close dialog
                dialogFirstUse.dismiss();
                // save first use
                SETTING.bSaveAgreePrivacy(MainActivity.this);
                // re-check state
                onResume();
            }
        });
        // disable cancel dialog when touch outside alert dialog
        alertDialog.setCanceledOnTouchOutside(false);
        // show alert
        if (!MainActivity.this.isFinishing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    // render language
    public void renderLanguage() {
        // set language
        StringHelper.changeLanguage(getBaseContext(), SETTING.LANGUAGE_ARRAY_LOCALE[curLanguageSelect]);
        btnChargerList.setText(StringHelper.getString(R.string.title_home));
        btnSettingList.setText(StringHelper.getString(R.string.title_dashboard));
        SettingListData.get(0).setName(StringHelper.getString(R.string.setting_send_diagnostic));
        SettingListData.get(1).setName(StringHelper.getString(R.string.setting_download_firmware));
        SettingListData.get(2).setName(StringHelper.getString(R.string.setting_select_language));
        // The language row icon is named by SETTING.LANGUAGE_ARRAY at the same index as the
        // locale.
        SettingListData.get(2).setImageName(SETTING.LANGUAGE_ARRAY[curLanguageSelect]);
        SettingListData.get(3).setName(StringHelper.getString(R.string.setting_send_charge));
        SettingListData.get(4).setName(StringHelper.getString(R.string.setting_about));
        SettingListData.get(5).setName(StringHelper.getString(R.string.login_privacy_title));
        settingAdapter.notifyDataSetChanged();
        chargerAdapter.notifyDataSetChanged();
        Log.d("Ray", "MainActivity, notifyDataSetChanged");
        // text progress
        mTextProgress.setText(StringHelper.getString(R.string.error_no_device));
        mTextProgress.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // title
        mTextTitle.setText(IsChargerList ?
                StringHelper.getString(R.string.title_home) :
                StringHelper.getString(R.string.title_dashboard));
    }

    /**
     * The caller sets SETTING.CLICK_SETTINGS_DIAGNOSTIC first, and the settings tab click clears
     * it. The upload runs on a new Thread each time with the same runnable object. Its outcome
     * arrives as ShowDiagnosticErrorNoData, ShowDiagnosticError or UploadDiagnosticSuccess.
     */
    public void uploadDiagnostic() {
        // start show progress
        Log.d("Ray", "MainActivity, start upload diagnostic");
        if (dialogWaiting != null) {
            LayoutHelper.closeDialogProgress(dialogWaiting);
        }
        // The in-layout spinner is hidden so only the modal dialog shows progress.
        if (mProgBar.getVisibility() == View.VISIBLE) {
            mProgBar.setVisibility(View.INVISIBLE);
        }
        if (mTextProgress.getVisibility() == View.VISIBLE) {
            mTextProgress.setVisibility(View.INVISIBLE);
        }
        dialogWaiting = LayoutHelper.showDialogProgress(MainActivity.this,
                StringHelper.getString(R.string.login_please_wait), false);
        // start async task
        Thread threadUploadDiagnostic = new Thread(oneRunnableUploadDianostic);
        threadUploadDiagnostic.start();
    }

    /**
     * Same pattern as uploadDiagnostic for the firmware check. The handler's CheckFWCheckResult
     * case reads the outcome from static SETTING.FW_* fields and may then offer the download.
     */
    public void checkFirmWare() {
        // start show progress
        Log.d("Ray", "MainActivity, check firmware file");
        if (dialogWaiting != null) {
            LayoutHelper.closeDialogProgress(dialogWaiting);
        }
        if (mProgBar.getVisibility() == View.VISIBLE) {
            mProgBar.setVisibility(View.INVISIBLE);
        }
        if (mTextProgress.getVisibility() == View.VISIBLE) {
            mTextProgress.setVisibility(View.INVISIBLE);
        }
        dialogWaiting = LayoutHelper.showDialogProgress(MainActivity.this,
                StringHelper.getString(R.string.setting_firmware_checking),
                false, null);
        // start async task
        Thread threadCheckFirmware = new Thread(oneRunnableFWCheck);
        threadCheckFirmware.start();
    }

    /** check is screen on by SDK version */
    public boolean isScreenOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean screenOn = false;
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return pm.isScreenOn();
        }
    }

    /**
     * Created as a field when the activity is constructed, so it uses the main looper. Worker
     * threads and receivers route UI work through it, and handler cases often queue further
     * messages instead of calling each other directly.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each refresh first runs the Bluetooth and location checks, which may open
                // prompts. The scan starts only if Bluetooth is on, location is enabled, the user
                // agreed, and no connect attempt or scan is in progress.
                case MyListViewRefreshStart:
                    // check BT is enabled
                    vCheckBTEnabled();
                    // check Location service is enabled
                    vCheckLocationEnabled();
                    // check BT and GPS
                    if (mBluetoothAdapter == null ||
                            !mBluetoothAdapter.isEnabled() ||
                            bIsConnectingBT ||
                            !SETTING.bIsLocationEnable(MainActivity.this) ||
                            bIsScanningBT ||
                            !bUserAgree) {
                        Log.d("Ray", "mBluetoothAdapter != null: " + (mBluetoothAdapter != null));
                        if (mBluetoothAdapter != null) {
                            Log.d("Ray", "mBluetoothAdapter.isEnabled(): " +
                                    mBluetoothAdapter.isEnabled());
                        }
                        Log.d("Ray", "!bIsConnectingBT: " + !bIsConnectingBT);
                        Log.d("Ray", "SETTING.bIsLocationEnable(MainActivity.this): " +
                                SETTING.bIsLocationEnable(MainActivity.this));
                        Log.d("Ray", "!bIsScanningBT: " + !bIsScanningBT);
                        break;
                    }
                    // clear flag
                    SETTING.CLICK_LIST_CHARGER = false;
                    // check too frequently
                    if (isScanningTooFrequently()) {
                        // Whole seconds left until the oldest recorded scan leaves the 30-second
                        // window. Example: the oldest scan started 24.7 s ago, so 24700 / 1000 =
                        // 24 and lSecondsLeft = 6.
                        long lSecondsLeft = 30 - ((SystemClock.elapsedRealtime() - mLastScans.get(0)) / 1000);
                        // isScanningTooFrequently read the clock a moment earlier. If 30 s was
                        // crossed in between, elapsed / 1000 is 30 and lSecondsLeft is 0, so the
                        // message is raised to 1 second.
                        if (lSecondsLeft == 0) {
                            lSecondsLeft = 1;
                        }
                        // The message is formatted from a resource with the seconds left. Example:
                        // 6 seconds gives the formatted text for 6.
                        Log.d("Ray", "MainActivity, MyListViewRefreshStart, isScanningTooFrequently, " +
                                "scan frequency: " + lSecondsLeft);
                        String strErrorTooManyTimes =
                                String.format(StringHelper.getString(R.string.error_bt_frequency_fast), lSecondsLeft);
                        // The singular form is used only for lSecondsLeft == 1 and only when the
                        // formatted text contains "seconds". Other languages keep the formatted
                        // text unchanged.
                        if (lSecondsLeft == 1 && strErrorTooManyTimes.contains("seconds")) {
                            strErrorTooManyTimes = strErrorTooManyTimes.replace("seconds", "second");
                        }
                        // dismiss
                        if (dialogFrequency != null && dialogFrequency.isShowing()) {
                            dialogFrequency.dismiss();
                        }
                        dialogFrequency = LayoutHelper.showDialogWarningWithDialog(MainActivity.this,
                                strErrorTooManyTimes, "", new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // On dismiss the list is rebuilt only if no scan spinner
                                        // is visible, so an empty-list hint can show again without
                                        // interrupting a scan.
                                        if (mProgBar.getVisibility() == View.INVISIBLE) {
                                            // ui update
                                            Message message = new Message();
                                            message.what = UpdateChargerList;
                                            mHandler.sendMessage(message);
                                        }
                                    }
                                });

                    } // not too many times
                    // will scan
                    else {
                        // record scan
                        Log.d("Ray", "MainActivity, MyListViewRefreshStart, will start scan");
                        // The list keeps the start times of the last
                        // SETTING.NUM_SCAN_DURATIONS_KEPT scans, oldest at index 0. When it is
                        // full, the oldest entry is dropped before the new time is added.
                        if (mLastScans.size() >= SETTING.NUM_SCAN_DURATIONS_KEPT) {
                            mLastScans.remove(0);
                        }
                        // elapsedRealtime keeps counting through deep sleep and does not jump when
                        // the wall clock changes, so the intervals stay correct.
                        mLastScans.add(SystemClock.elapsedRealtime());
                        // dismiss all alert
                        if (dialogBTDisconnect != null && dialogBTDisconnect.isShowing()) {
                            dialogBTDisconnect.dismiss();
                        }
                        if (dialogBTEnable != null && dialogBTEnable.isShowing()) {
                            dialogBTEnable.dismiss();
                        }
                        if (dialogLocationEnable != null && dialogLocationEnable.isShowing()) {
                            dialogLocationEnable.dismiss();
                        }
                        if (dialogFrequency != null && dialogFrequency.isShowing()) {
                            dialogFrequency.dismiss();
                        }
                        // check is registered
                        if (bIsRegister) {
                            unregisterReceiver(mGattUpdateReceiver);
                            DeviceName = "";
                            bIsRegister = false;
                        }
                        // paint view
                        showProgress();
                        // unregister first
                        if (bIsRegisterScanResult) {
                            bIsRegisterScanResult = false;
                            unregisterReceiver(m_oScanReceiver);
                        }
                        // start scan (new method)
                        bIsScanningBT = true;
                        // The returned id tags the end-of-scan broadcast, and registering right
                        // after startScan listens for exactly that scan.
                        lScanThreadID = ChargerBTScanManager.getInstance().startScan(MainActivity.this);
                        registerReceiver(m_oScanReceiver, new
                                IntentFilter("BROADCAST_SCAN_END." + lScanThreadID));
                        bIsRegisterScanResult = true;
                    }
                    break;
                // Rebuilds ChargerListData from the latest scan results and adds a charger the
                // service is still connected to, taken from SETTING, when the scan did not see it.
                // The view then shows either the list or the no-device hint.
                case UpdateChargerList:
                    Log.d("Ray","handleMessage, chargerAdapter.notifyDataSetChanged()");

                    // sort
                    Collections.sort(ChargerListDataByScan, new Comparator<Charger_Item>() {
                        @Override
                        public int compare(Charger_Item lhs, Charger_Item rhs) {
                            // String.compareTo sorts by character code, so capitals come before
                            // lowercase. Example: "B2" sorts before "a1".
                            return lhs.getChargerName().compareTo(rhs.getChargerName());
                        }
                    });
                    List<Charger_Item> NewListData = new ArrayList<>();
                    // checked is connected from Charger.java, unshift from list and select
                    if (mBluetoothLeService != null && mBluetoothLeService.bIsConnected() &&
                            SETTING.DEVICE_NAME.length() > 0) {
                        Log.e("Ray", "MainActivity, UpdateChargerList, ChargerListDataByScan try " +
                                "to add existed item: " + SETTING.DEVICE_NAME + " with address: " +
                                SETTING.CUR_CONNECT_ADDRESS);
                        boolean bAlreadyIn = false;
                        for (Charger_Item oneResult : ChargerListDataByScan) {
                            Log.d("Ray", "MainActivity, oneResult.getChargerAddress(): " +
                                    oneResult.getChargerAddress() + ", " +
                                    "oneResult.getChargerName():" + oneResult.getChargerName() +
                                    ", SETTING.CUR_CONNECT_ADDRESS: " +
                                    SETTING.CUR_CONNECT_ADDRESS + ", " +
                                    "SETTING.DEVICE_NAME: " + SETTING.DEVICE_NAME);
                            // A match on either the address or the name counts, so a renamed
                            // charger at the same address is still found.
                            if (oneResult.getChargerAddress().equals(SETTING.CUR_CONNECT_ADDRESS) ||
                                    oneResult.getChargerName().equals(SETTING.DEVICE_NAME)) {
                                bAlreadyIn = true;
                                break;
                            }
                        }
                        // add connected device
                        if (!bAlreadyIn) {
                            // The connected charger is placed at index 0, which is the entry
                            // onBTItemClickListener checks with getIsConnectBefore.
                            Charger_Item item =
                                    new Charger_Item(false, true,
                                            SETTING.DEVICE_NAME, SETTING.CUR_CONNECT_ADDRESS);
                            item.scan_finish = true;
                            NewListData.add(item);
                        } else {
                            Log.e("Ray", "*********MainActivity, UpdateChargerList, " +
                                    "bAlreadyIn: " + bAlreadyIn + ", SETTING.DEVICE_NAME: " +
                                    SETTING.DEVICE_NAME + ", SETTING.CUR_CONNECT_ADDRESS: " +
                                    SETTING.CUR_CONNECT_ADDRESS + " *********");
                            // If the scan already lists the connected charger, the connection is
                            // dropped and the GATT receiver released, so every listed charger is
                            // reached through a new connect.
                            if (bIsRegister) {
                                unregisterReceiver(mGattUpdateReceiver);
                                bIsRegister = false;
                            }
                            DeviceName = "";
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                    }
                    for (int i = 0; i < ChargerListDataByScan.size(); i++) {
                        NewListData.add(ChargerListDataByScan.get(i));
                    }
                    // ChargerListData is cleared and refilled rather than reassigned, so the list
                    // object given to chargerAdapter in onCreate is still the one being updated.
                    ChargerListData.clear();
                    for (int i = 0; i < NewListData.size(); i++) {
                        ChargerListData.add(NewListData.get(i));
                    }
                    // apply
                    chargerAdapter.notifyDataSetChanged();
                    // visible change
                    if (ChargerListData.size() == 0) {
                        mPullImg.setVisibility(View.VISIBLE);
                        mTextProgress.setVisibility(View.VISIBLE);
                        mTextProgress.setText(StringHelper.getString(R.string.error_no_device));
                        mTextProgress.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    } else {
                        mPullImg.setVisibility(View.INVISIBLE);
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    break;

                // The worker reported that there is no diagnostic data. Progress is closed, the
                // diagnostic row goes back to its send icon, and a warning is shown.
                case ShowDiagnosticErrorNoData:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(0).setImageName("btn_send");
                    settingAdapter.notifyDataSetChanged();
                    // alert
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.setting_send_diagnostic_error_no_data), "");
                    break;
                // Same cleanup as the no-data case, with the general diagnostic error text.
                case ShowDiagnosticError:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(0).setImageName("btn_send");
                    settingAdapter.notifyDataSetChanged();
                    // alert
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.setting_send_diagnostic_error), "");
                    break;
                // Polls every 100 ms after Bluetooth has been asked to turn on. It keeps a waiting
                // dialog open and stops once Bluetooth is on or 5000 ms have passed since
                // calEnableBT, then starts a refresh.
                case CheckBTEnabled:
                    Log.d("Ray", "MainActivity, mHandler, CheckBTEnabled");
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // start progress
                    if (dialogWaiting == null || !dialogWaiting.isShowing()) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                        dialogWaiting =
                                LayoutHelper.showDialogProgress(MainActivity.this,
                                        StringHelper.getString(R.string.login_please_wait), false);
                    }
                    // check timeout
                    if (calEnableBT == null) {
                        // With no recorded start time, the window starts now, so the poll still
                        // gives up after 5000 ms.
                        calEnableBT = Calendar.getInstance();
                    }
                    long millisecond = Calendar.getInstance().getTime().getTime() -
                            calEnableBT.getTime().getTime();
                    // Example: enable pressed at t=0. At t=300 ms Bluetooth is still off, so the
                    // check is repeated 100 ms later. At t=5100 ms it gives up, and the refresh
                    // shows the enable prompt again if Bluetooth is still off.
                    if (!mBluetoothAdapter.isEnabled() && millisecond <= 5000) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = CheckBTEnabled;
                                mHandler.sendMessage(message);
                            }
                        }, 100);
                    } else {
                        // close progress
                        if (dialogWaiting != null) {
                            LayoutHelper.closeDialogProgress(dialogWaiting);
                        }
                        if (mProgBar.getVisibility() == View.VISIBLE) {
                            mProgBar.setVisibility(View.INVISIBLE);
                        }
                        if (mTextProgress.getVisibility() == View.VISIBLE) {
                            mTextProgress.setVisibility(View.INVISIBLE);
                        }
                        Message message = new Message();
                        message.what = MyListViewRefreshStart;
                        mHandler.sendMessage(message);
                    }
                    break;
                // Firmware download failed. Only the firmware row icon is reset, and the download
                // error is shown.
                case DownloadFWFailed:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(1).setImageName("btn_download");
                    settingAdapter.notifyDataSetChanged();
                    // alert
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.setting_firmware_download_error), "");
                    break;
                // Only the no-data warning is shown here. Closing the waiting dialog is left to
                // whichever case sent this code.
                case FTPFWNoData:
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.setting_firmware_download_no_data), "");
                    break;
                // Network failure in the firmware path resets both row icons, because this code is
                // used for both check and download failures.
                case FTPFWConnectFailed:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(0).setImageName("btn_send");
                    SettingListData.get(1).setImageName("btn_download");
                    settingAdapter.notifyDataSetChanged();
                    // alert
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.setting_firmware_download_network), "");
                    break;
                // enable() does not reset calEnableBT, so the polling window counts from the last
                // time it was set, or from the first poll if it was never set.
                case EnableBT:
                    // start bluetooth
                    mBluetoothAdapter.enable();
                    // update view
                    Message message = new Message();
                    message.what = CheckBTEnabled;
                    mHandler.sendMessage(message);
                    break;
                case DisableBT:
                    // stop bluetooth
                    mBluetoothAdapter.disable();
                    break;
                // After a successful check with nothing to download, the no-newer-firmware message
                // is shown as a success. If either part needs downloading, the ask dialog appears,
                // and its button starts the download. On failure, error code 1 becomes FTPFWNoData
                // and any other code becomes FTPFWConnectFailed, sent as a new message.
                case CheckFWCheckResult:
                    Log.d("Ray","MainActivity, handler, CheckFWCheckResult, " +
                            "SETTING.FW_SUCCESS_CHECK_FW: " + SETTING.FW_SUCCESS_CHECK_FW);
                    // close dialog
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // analyze result
                    if (SETTING.FW_SUCCESS_CHECK_FW) {
                        if (!(SETTING.FW_SHOULD_DOWNLOAD_MCU ||
                                SETTING.FW_SHOULD_DOWNLOAD_BLE)) {
                            // reset iamge
                            SettingListData.get(1).setImageName("btn_download");
                            settingAdapter.notifyDataSetChanged();
                            LayoutHelper.showDialogSuccessfully(MainActivity.this,
                                    StringHelper.getString(R.string.setting_firmware_download_no_data)
                                    , "");
                        } else {
                            // The dialog is stored in dialog_askDownload so btnDownloadFWOnClick
                            // can close it before starting the download.
                            dialog_askDownload = showAlertDialog_NoTitle_OneButton(
                                    StringHelper.getString(R.string.setting_firmware_ask),
                                    StringHelper.getString(R.string.setting_firmware_ask2),
                                    StringHelper.getString(R.string.setting_firmware_download),
                                    btnDownloadFWOnClick
                            );
                        }
                    } else { // Error
                        Message msgFWError = new Message();
                        if (SETTING.ERROR_CODE_FW == 1) { // no data
                            msgFWError.what = FTPFWNoData;
                        } else {
                            msgFWError.what = FTPFWConnectFailed;
                        }
                        mHandler.sendMessage(msgFWError);
                    }
                    break;
                // Download finished. The firmware row gets the success icon, and its subtitle is
                // rebuilt from the newly read versions in the same "ble/mcu" form used by the
                // settings tab.
                case DownloadFWSuccess:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(1).setImageName("btn_success");
                    // get version
                    SETTING.vGetLocalVersion(MainActivity.this);
                    // version
                    String strSubName = (SETTING.getFileBleVer().length() == 0 ? "--" :
                            SETTING.getFileBleVer()) + "/" +
                            (SETTING.getFileMcuVer().length() == 0 ? "--" :
                                    SETTING.getFileMcuVer());
                    SettingListData.get(1).setSubName(strSubName);
                    // apply
                    settingAdapter.notifyDataSetChanged();
                    // show alert
                    LayoutHelper.showDialogSuccessfully(MainActivity.this,
                            StringHelper.getString(R.string.setting_firmware_download_success),
                            ""
                    );
                    break;
                // Diagnostic upload finished. Row 0 shows the success icon until the settings tab
                // is opened again.
                case UploadDiagnosticSuccess:
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // reset iamge
                    SettingListData.get(0).setImageName("btn_success");
                    settingAdapter.notifyDataSetChanged();
                    // alert
                    LayoutHelper.showDialogSuccessfully(MainActivity.this,
                            StringHelper.getString(R.string.setting_send_diagnostic_success),
                            ""
                    );
                    break;
                // If the user left the charger tab, the login is dropped. bIsConnectingBT was
                // already cleared when the ready event was handled.
                case Login:
                    if (IsChargerList) {
                        new Thread(oneRunnableLogin).start();
                    }
                    break;
                // Runs on the main thread after RunnableLogin has stored LoginRole. It is ignored
                // if the connection dropped or the tab changed in the meantime.
                case CheckLoginResult:
                    if (mBluetoothLeService.bIsConnected() && IsChargerList) {
                        // check list size
                        if (ChargerListData.size() == 0) {
                            Log.e("Ray", "MainActivity, CheckLoginResult but " +
                                    "ChargerListData.size() == 0, will show search again");
                            Message msgUpdateList = new Message();
                            msgUpdateList.what = UpdateChargerList;
                            mHandler.sendMessage(msgUpdateList);
                            break;
                        }
                        // show result
                        Log.d("Ray", "MainActivity, check login result");
                        // The roles "admin" and "user" open the Charge screen. Charger info is
                        // read first and cached in SETTING.CUR_CHARGER_INFO only when the read
                        // returns something.
                        if (LoginRole.equals("admin") ||
                                LoginRole.equals("user")) {
                            Log.d("Ray","MainActivity, case c pass, try to check case d");
                            Log.d("Ray", "MainActivity, case d pass, go to Charge.java");
                            // get charger info
                            Log.d("Ray", "MainActivity.java, get charger info first");
                            ChargeInfo info = BluetoothLeManager.objGetChargerInfo(mBluetoothLeService);
                            if (info != null) {
                                SETTING.CUR_CHARGER_INFO = info;
                            }
                            // check dialog
                            if (dialogWaiting != null) {
                                LayoutHelper.closeDialogProgress(dialogWaiting);
                            }
                            // go to charge screen
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, Charge.class);
                            intent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                                    getChargerName());
                            // start charge
                            startActivity(intent);
                        } // could be using, error, disconnect
                        else if (LoginRole.equals("disconnect")) {
                            // show dialog disconnected
                            // disconnect dialog already show, return
                            if (dialogBTDisconnect != null && dialogBTDisconnect.isShowing()) {
                                break;
                            }
                            // remove disconnect message
                            mHandler.removeMessages(ConnectToBTTimeOut);
                            if (dialogWaiting != null) {
                                LayoutHelper.closeDialogProgress(dialogWaiting);
                            }
                            if (mProgBar.getVisibility() == View.VISIBLE) {
                                mProgBar.setVisibility(View.INVISIBLE);
                            }
                            if (mTextProgress.getVisibility() == View.VISIBLE) {
                                mTextProgress.setVisibility(View.INVISIBLE);
                            }
                            dialogBTDisconnect =
                                    LayoutHelper.showBluetoothDisconnect_wo_show(MainActivity.this);
                            dialogBTDisconnect.setCanceledOnTouchOutside(true);
                            TextView textView =
                                    (TextView) dialogBTDisconnect.findViewById(android.R.id.message);
                            if (textView != null) {
                                textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                            }
                            if (!MainActivity.this.isFinishing()) {
                                dialogBTDisconnect.show();
                            }
                        } // go to login screen
                        else {
                            // "using" and "error" open the Login screen with the matching Action.
                            // Any other role only reaches the log.
                            Log.d("Ray", "MainActivity, case c failed, go to Login");
                            if (LoginRole.equals("using")) {
                                if (dialogWaiting != null) {
                                    LayoutHelper.closeDialogProgress(dialogWaiting);
                                }
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Login.class);
                                intent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                                        getChargerName());
                                intent.putExtra("IsUsing", String.valueOf(ChargerListData.
                                        get(curLoginDevice).getChargerIsUsing()));
                                intent.putExtra("Action", "USING");
                                startActivity(intent);
                            } else if (LoginRole.equals("error")) {
                                if (dialogWaiting != null) {
                                    LayoutHelper.closeDialogProgress(dialogWaiting);
                                }
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Login.class);
                                intent.putExtra("DeviceName", ChargerListData.get(curLoginDevice).
                                        getChargerName());
                                intent.putExtra("IsUsing", String.valueOf(ChargerListData.
                                        get(curLoginDevice).getChargerIsUsing()));
                                intent.putExtra("Action", "ERROR");
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                // Ends a connect attempt that did not become ready in time, or right away on a
                // cant-pair broadcast. It adds 1 to the stored can't-pair count, for example 2
                // becomes 3, clears the device cache, drops the connection and shows the warning.
                // Dismissing the warning rescans.
                case ConnectToBTTimeOut: // connect time out, show can't pair and scan
                    Log.e("Ray", "MainActivity, try to connect but over " + SETTING.CONNECTED_TIME_OUT
                            + ", show can't pairing");
                    // add can't pairing count
                    int iCantPairCount = SETTING.iGetCantPairingCount(MainActivity.this);
                    iCantPairCount += 1;
                    SETTING.bSaveCantPairingCount(MainActivity.this, iCantPairCount);
                    Log.d("Ray", "MainActivity, Can't pair count: " + iCantPairCount);
                    // remove ConnectToBTTimeOut
                    mHandler.removeMessages(ConnectToBTTimeOut);
                    // not connecting
                    bIsConnectingBT = false;
                    // The device cache is cleared before disconnect and close, while the
                    // connection object still exists.
                    mBluetoothLeService.refreshDeviceCache();
                    // could be connecting
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.close();
                    // close progress
                    if (dialogWaiting != null) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // close local progress
                    if (mProgBar.getVisibility() == View.VISIBLE) {
                        mProgBar.setVisibility(View.INVISIBLE);
                    }
                    if (mTextProgress.getVisibility() == View.VISIBLE) {
                        mTextProgress.setVisibility(View.INVISIBLE);
                    }
                    // show can't pair
                    LayoutHelper.showDialogWarning(MainActivity.this,
                            StringHelper.getString(R.string.error_cant_connect), "",
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // refresh list
                                    Message message = new Message();
                                    message.what = MyListViewRefreshStart;
                                    mHandler.sendMessage(message);
                                }
                            });
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on a worker thread started by the Login message. It may first clear the charger's user,
     * then logs in with the saved account and password for the chosen charger. It stores the role
     * in LoginRole before sending CheckLoginResult, so the handler reads the new value.
     */
    private class RunnableLogin implements Runnable {
        @Override
        public void run() {
            // clear history
            if (bClearBeforeLogin) {
                Log.d("Ray", "MainActivity.java, clear first before login");
                bClearBeforeLogin = false;
                // The clear happens before login, so the charger no longer holds the other account
                // when the saved one signs in.
                BluetoothLeManager.clearLoginUser(mBluetoothLeService);
            }
            Log.d("Ray", "MainActivity.java, will try to login");
            // variables
            String curConnectedDevice = ChargerListData.get(curLoginDevice).getChargerName();
            String strLastLoginDeviceAccountPassword =
                    SETTING.strGetSavedAccountPassword(MainActivity.this, curConnectedDevice);
            String LastLoginDeviceAccount = "";
            String LastLoginDevicePassword = "";
            // Same split as elsewhere: the account is what comes before the first '-' and the
            // password is the rest. Example: "user1-ab-cd" gives "user1" and "ab-cd". Nothing
            // saved means both are sent as "".
            if (strLastLoginDeviceAccountPassword.length() > 0) {
                // Last login Account
                LastLoginDeviceAccount = strLastLoginDeviceAccountPassword.substring(0,
                        strLastLoginDeviceAccountPassword.indexOf("-"));
                // Last login Password
                LastLoginDevicePassword = strLastLoginDeviceAccountPassword.substring(
                        strLastLoginDeviceAccountPassword.indexOf("-") + 1,
                        strLastLoginDeviceAccountPassword.length());
            }
            Log.d("Ray", "MainActivity.java, try to login, LastLoginDeviceAccount: " +
                    LastLoginDeviceAccount);
            // Login
            LoginRole = BluetoothLeManager.strLogin(MainActivity.this, curConnectedDevice,
                    mBluetoothLeService, LastLoginDeviceAccount, LastLoginDevicePassword);
            Log.d("Ray", "MainActivity.java, try to login, LoginRole: " + LoginRole);
            // check result
            Message message = new Message();
            message.what = CheckLoginResult;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Each position is the row index from onCreate. Every entry has a static SETTING guard against
     * double taps, which the settings tab click or onResume clears again. Diagnostic, firmware and
     * charging data also need the privacy agreement. Language, about and privacy do not.
     */
    private class onSettingItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            Log.d("Ray", "on item click: " + position);
            switch (position) {
                //send diagnostic
                case 0:
                    if (!SETTING.CLICK_SETTINGS_DIAGNOSTIC && bUserAgree) {
                        SETTING.CLICK_SETTINGS_DIAGNOSTIC = true;
                        uploadDiagnostic();
                    } else {
                        Log.e("Ray", "MainActivity, double click diagnostic or user didn't agree");
                    }
                    break;
                //download firmware
                case 1:
                    if (!SETTING.CLICK_SETTINGS_FIRMWARE && bUserAgree) {
                        SETTING.CLICK_SETTINGS_FIRMWARE = true;
                        checkFirmWare();
                    } else {
                        Log.e("Ray", "MainActivity, double click firmware or user didn't agree");
                    }
                    break;
                //select language
                case 2:
                    // disable double click
                    if (!SETTING.CLICK_SETTINGS_LANGUAGE) {
                        SETTING.CLICK_SETTINGS_LANGUAGE = true;
                        languageDialog = showLanguageDialog(
                                StringHelper.getString(R.string.setting_select_language),
                                StringHelper.getString(R.string.setting_select_language_ok),
                                btnLanguageOnClick);
                    } else {
                        Log.e("Ray", "MainActivity, double click language");
                    }
                    break;
                //send charging data
                case 3:
                    if (!SETTING.CLICK_SETTINGS_CHARGING_DATA && bUserAgree) {
                        SETTING.CLICK_SETTINGS_CHARGING_DATA = true;
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, DownloadChargingData.class);
                        startActivity(intent);
                    } else {
                        Log.e("Ray", "MainActivity, double click charging data or user didn't agree");
                    }
                    break;
                //about
                case 4:
                    // disable double click
                    if (!SETTING.CLICK_SETTINGS_ABOUT) {
                        SETTING.CLICK_SETTINGS_ABOUT = true;
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, AboutCABD.class);
                        startActivity(intent);
                    } else {
                        Log.e("Ray", "MainActivity, double click about");
                    }
                    break;
                //privacy
                case 5:
                    // disable double click
                    if (!SETTING.CLICK_SETTINGS_PRIVACY) {
                        SETTING.CLICK_SETTINGS_PRIVACY = true;
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, AboutPrivacy.class);
                        startActivity(intent);
                    } else {
                        Log.e("Ray", "MainActivity, double click privacy");
                    }
                    break;
            }
        }
    }

    // on charger list item click listener
    private class onBTItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Runs the same Bluetooth and location checks as a refresh, which may open prompts. The
         * click is ignored while Bluetooth or location is off or a connect is in progress.
         * Otherwise it records the chosen position and calls ConnectToCharger.
         */
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            // check bluetooth is enabled?
            vCheckBTEnabled();
            // check location is open
            vCheckLocationEnabled();
            // check bt enabled and not connecting and have location service permission
            if (mBluetoothAdapter == null ||
                    !mBluetoothAdapter.isEnabled() ||
                    bIsConnectingBT ||
                    !SETTING.bIsLocationEnable(MainActivity.this)) {
            } // all is ready
            else {
                // disable double click
                if (!SETTING.CLICK_LIST_CHARGER) {
                    // set flag
                    Log.d("Ray", "Item click position: " + position);
                    SETTING.CLICK_LIST_CHARGER = true;
                    // select current to user select index
                    if (ChargerListData.size() > 0) {
                        curLoginDevice = position;
                    }
                    // Index 0 holds the charger that stays connected from an earlier screen.
                    // Choosing another one drops that connection first, so ConnectToCharger
                    // connects to the new one and does not jump to the Charge screen.
                    if (ChargerListData.get(0).getIsConnectBefore() && curLoginDevice != 0) {
                        Log.d("Ray", "MainActivity, User select "
                                + curLoginDevice + ", but current connected to index 0, " +
                                "try to disconnect");

                        // check is registered
                        if (bIsRegister) {
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }
                        DeviceName = "";
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                    Log.d("Ray", "curLoginDevice: " + curLoginDevice);
                    // connect to charger
                    ConnectToCharger();
                } else {
                    Log.e("Ray", "MainActivity, double click charger");
                }
            }
        }
    }

    // language button click
    private DialogInterface.OnClickListener btnLanguageOnClick = new DialogInterface.OnClickListener() {
        // Applies the language chosen in the dialog, saves it so onCreate restores it next time,
        // and redraws all texts through renderLanguage.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // clear flag
            SETTING.CLICK_SETTINGS_LANGUAGE = false;
            // change language select
            curLanguageSelect = tempLanguageSelect;
            // save current language
            SETTING.bSaveCurrentLanguage(MainActivity.this, curLanguageSelect);
            // set language
            renderLanguage();
            // close select dialog if show
            if (languageDialog != null && languageDialog.isShowing()) {
                languageDialog.dismiss();
            }
        }
    };

    // dialog ask download
    private AlertDialog dialog_progress = null;
    /**
     * Holds the firmware ask dialog so the download button can close it.
     */
    private AlertDialog dialog_askDownload = null;

    // firmware download
    private View.OnClickListener btnDownloadFWOnClick = new View.OnClickListener() {
        // Closes the ask dialog, swaps the in-layout spinner for a modal progress dialog and
        // starts the download on a new thread. The outcome arrives as DownloadFWSuccess,
        // DownloadFWFailed or FTPFWConnectFailed.
        @Override
        public void onClick(View v) {
            Log.d("Ray", "MainActivity, start download firmware file");
            // dismiss ask dialog
            if (dialog_askDownload != null && dialog_askDownload.isShowing()) {
                dialog_askDownload.dismiss();
            }
            // start show progress
            if (dialogWaiting != null) {
                LayoutHelper.closeDialogProgress(dialogWaiting);
            }
            if (mProgBar.getVisibility() == View.VISIBLE) {
                mProgBar.setVisibility(View.INVISIBLE);
            }
            if (mTextProgress.getVisibility() == View.VISIBLE) {
                mTextProgress.setVisibility(View.INVISIBLE);
            }
            dialogWaiting = LayoutHelper.showDialogProgress(MainActivity.this,
                    StringHelper.getString(R.string.setting_firmware_downloading),
                    false, null);
            // start async task
            Thread threadDownloadFirmware = new Thread(oneRunnableFWDownload);
            threadDownloadFirmware.start();
        }
    };


    /**
     * Runs only when the user has agreed and an adapter exists but is off. If no prompt is open,
     * it drops any connection still marked in SETTING.DEVICE_NAME, then asks to enable Bluetooth.
     * Confirming sets calEnableBT and starts the CheckBTEnabled polling.
     */
    private void vCheckBTEnabled() {
        if (bUserAgree && mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (dialogBTEnable != null && dialogBTEnable.isShowing()) {
                Log.e("Ray", "MainActivity, mHandler, MyListViewRefreshStart, BT dialog is " +
                        "already shown");
            } else {
                Log.e("Ray", "MainActivity, mHandler, MyListViewRefreshStart, show enable BT dialog");
                // disconnect gatt
                if (mBluetoothLeService != null && mBluetoothLeService.bIsConnected()) {
                    // Clearing SETTING.DEVICE_NAME stops UpdateChargerList from adding the old
                    // connected charger back to the list.
                    if (SETTING.DEVICE_NAME.length() > 0) {
                        SETTING.DEVICE_NAME = "";
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                }
                // prompt dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        StringHelper.getString(R.string.error_no_sup_bt))
                        .setNegativeButton(
                                StringHelper.getString(R.string.error_no_sup_bt_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Message message = new Message();
                                        message.what = UpdateChargerList;
                                        mHandler.sendMessage(message);
                                    }
                                })
                        .setPositiveButton(
                                StringHelper.getString(R.string.error_no_sup_bt_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        calEnableBT = Calendar.getInstance();
                                        mBluetoothAdapter.enable();
                                        Message message = new Message();
                                        message.what = CheckBTEnabled;
                                        mHandler.sendMessage(message);
                                    }
                                });
                dialogBTEnable = builder.create();
                dialogBTEnable.show();
            }
        }
    }

    /**
     * Does nothing when location is on or the user has not agreed. Otherwise it opens one location
     * prompt. Confirming checks again: if location is now on it rescans, otherwise it opens the
     * system settings, and returning from there rescans through onActivityResult.
     */
    private void vCheckLocationEnabled() {
        if (SETTING.bIsLocationEnable(this)) { // enabled
        } else if (!bUserAgree) {
        } else { // will show location open dialog
            if (dialogLocationEnable != null && dialogLocationEnable.isShowing()) {
                Log.d("Ray", "MainActivity, already show location dialog");
            } else {
                // additional for location service
                Log.e("Ray", "MainActivity, mHandler, MyListViewRefreshStart, location " +
                        "service disabled.");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        StringHelper.getString(R.string.error_no_sup_location))
                        .setNegativeButton(
                                StringHelper.getString(
                                        R.string.error_no_sup_location_cancel),
                                new DialogInterface.OnClickListener() {
                                    // Cancel only rebuilds the list from existing data, so the
                                    // no-device hint can show without scanning.
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Message message = new Message();
                                        message.what = UpdateChargerList;
                                        mHandler.sendMessage(message);
                                    }
                                })
                        .setPositiveButton(
                                StringHelper.getString(
                                        R.string.error_no_sup_location_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Location may have been turned on while the prompt was
                                        // open, for example from the quick settings, so it is
                                        // checked again before the settings screen is opened.
                                        if (!SETTING.bIsLocationEnable(MainActivity.this)) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
                                        } else {
                                            // update view
                                            Message message = new Message();
                                            message.what = MyListViewRefreshStart;
                                            mHandler.sendMessage(message);
                                        }
                                    }
                                });
                dialogLocationEnable = builder.create();
                dialogLocationEnable.show();
            }
        }
    }

    // return true if user started 5 or more scans in the past 30 seconds
    private boolean isScanningTooFrequently() {
        // With fewer recorded starts than the limit, the answer is false. Once the list is full,
        // the oldest kept start decides: if it lies within SETTING.EXCESSIVE_SCANNING_PERIOD_MS of
        // now, the limit was reached inside the period. Example: with a period of P ms, an oldest
        // start P minus 100 ms ago gives true, and an oldest start P ms ago gives false.
        int iSize = mLastScans.size();
        if (iSize < SETTING.NUM_SCAN_DURATIONS_KEPT) {
            return false;
        }
        Long lOldestScanTime = mLastScans.get(0);
        return SystemClock.elapsedRealtime() - lOldestScanTime < SETTING.EXCESSIVE_SCANNING_PERIOD_MS;
    }
}
