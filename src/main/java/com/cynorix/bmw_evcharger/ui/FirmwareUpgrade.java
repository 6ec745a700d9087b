/*
 * Shows the charger's current BLE and MCU firmware versions and, when firmware files stored in the
 * app's files directory are newer, flashes them through a bound BluetoothLeService. onCreate binds
 * the service, reads SETTING to pick one of four screen modes and wires the upgrade button. A
 * click opens a progress dialog and posts StartUpgrade to MyHandler, which runs the BLE stage and
 * then the MCU stage in successive AsyncTasks, each re-posting StartUpgrade when it finishes. The
 * last pass re-reads versions from the charger, updates SETTING and the screen, and reports
 * success or failure. A broadcast receiver for this device's disconnect action and adapter state
 * is removed while flashing and added back afterwards, with bIsRegister tracking it across
 * lifecycle and handler paths.
 */
package com.cynorix.bmw_evcharger.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.io.File;

public class FirmwareUpgrade extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every BluetoothLeManager
     * call in the upgrade chain receives this reference.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created during construction on the main thread, so its messages, and the AsyncTask callbacks
     * that send to it, are handled on the UI thread, which lets handleMessage update views.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Holds the progress dialog opened by showProgress; it stays null until the first click, which
     * is why stopProgress checks it.
     */
    private AlertDialog dialogWaiting = null;

    // Layout setting
    private ImageButton mBackBtn;
    private ImageButton mMoreBtn;

    private TextView tvCurVersion;
    private TextView tvCurVersionNumber;
    /**
     * Mode string from strGetCurrentMode: "nofile", "updatenow" or "uptodate"; renderUIByMode also
     * accepts "updatecomplete".
     */
    private String strMode = "nofile";
    private TextView tvDownloadHint;
    private ImageView imgDownloadHint;

    private ImageView imgUpgradeSuccess;
    private TextView tvUpgradeSuccess;

    private Button btnUpgradeBtn;

    private TextView mTextTitle;

    // Firmware upgrade
    public static final int StartUpgrade = 1;
    /**
     * Message codes for MyHandler: StartUpgrade (1) advances the upgrade chain by one stage per
     * message, and ShowBTConnectionFailedManually (2) tears down the connection after the adapter
     * turns off.
     */
    public static final int ShowBTConnectionFailedManually = 2;
    /**
     * Text shown as the current version, built as the BLE version, a slash, then the MCU version;
     * onCreate and the final upgrade pass both rebuild it from SETTING.
     */
    private String strCurVersion = "2.0";

    /**
     * Set only by strGetCurrentMode, by comparing each file version with the charger's; they
     * decide which stages the StartUpgrade chain runs.
     */
    private boolean bNeedUpgradeMCU = false;
    private boolean bNeedUpgradeBLE = false;

    /**
     * Start as true so a stage that is not needed, or whose file is absent, does not count as a
     * failure; a stage that runs overwrites its flag with the result of bStartUpgradeMCUBLE.
     */
    private boolean bUpgradeMCUSuccess = true;
    private boolean bUpgradeBLESuccess = true;

    /**
     * Reset on each click and set when a stage starts, so each re-posted StartUpgrade moves on to
     * the next stage instead of repeating one; once both are set or not needed, the handler
     * reaches the final pass.
     */
    private boolean bAlreadyUpdateMCU = false;
    private boolean bAlreadyUpdateBLE = false;

    /**
     * Device name from the launching intent; it is appended to the disconnect action, so the
     * receiver only reacts to this device's disconnect broadcast.
     */
    private String strDeviceName = "";
    /**
     * These flags guard unbindService and unregisterReceiver, which throw IllegalArgumentException
     * when called for a connection or receiver that is not active.
     */
    private boolean bIsBinded = false;
    private boolean bIsRegister = false;
    /**
     * Set on the first disconnect or adapter-off event and never cleared here, so the disconnect
     * dialog or the teardown happens at most once per activity instance.
     */
    private boolean bIsDisconnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);

        // BIND_AUTO_CREATE creates the service if needed; the service reference becomes available
        // only later, in onServiceConnected.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bIsBinded = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Must be read before onResume, where makeGattUpdateIntentFilter builds the
        // device-specific action from it.
        strDeviceName = getIntent().getStringExtra("DeviceName");

        mTextTitle = (TextView) toolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setVisibility(View.VISIBLE);
        mTextTitle.setText(StringHelper.getString(R.string.firmware_upgrade_title));

        mMoreBtn = (ImageButton) toolbar.findViewById(R.id.more);
        mMoreBtn.setVisibility(View.GONE);
        mBackBtn = (ImageButton) toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);

        tvCurVersion = (TextView) findViewById(R.id.tvCurVersionText);
        tvCurVersion.setText(StringHelper.getString(R.string.firmware_upgrade_current_version));
        tvCurVersion.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        tvCurVersionNumber = (TextView) findViewById(R.id.tvCurVersionNumber);
        tvCurVersionNumber.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // For example, a BLE version "1.2" and an MCU version "3.4" would show as "1.2/3.4".
        strCurVersion = SETTING.getFwBleVer() + "/" + SETTING.getFwMcuVer();

        tvDownloadHint = (TextView) findViewById(R.id.tvDownloadHint);
        tvDownloadHint.setText(StringHelper.getString(R.string.firmware_upgrade_download_hint));
        tvDownloadHint.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        imgDownloadHint = (ImageView) findViewById(R.id.imgDownloadHint);

        imgUpgradeSuccess = (ImageView) findViewById(R.id.imgUpgradeSuccess);

        tvUpgradeSuccess = (TextView) findViewById(R.id.tvUpgradeSuccess);
        tvUpgradeSuccess.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        btnUpgradeBtn = (Button) findViewById(R.id.btnSubmit);
        btnUpgradeBtn.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
        btnUpgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(StringHelper.getString(R.string.firmware_upgrade_upgrading));
                // Clearing both stage flags lets a later click rerun the stages that the mode
                // check marked as needed.
                bAlreadyUpdateMCU = false;
                bAlreadyUpdateBLE = false;
                // StartUpgrade is posted 100 ms later, after this click handler returns, so the
                // chain begins after the progress dialog has been requested.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = StartUpgrade;
                        mHandler.sendMessage(msg);
                    }
                }, 100);
            }
        });

        // Get upgrade file and Version
        strMode = strGetCurrentMode();
        // strGetCurrentMode also sets bNeedUpgradeMCU and bNeedUpgradeBLE, so it has to run before
        // the button can start the chain.
        renderUIByMode(strMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Quill", "FirmwareUpgrade onResume");
        // The flag is shared with MyHandler, which unregisters during flashing and registers again
        // at the end, so resume registers only when neither path has done so.
        if (!bIsRegister) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Quill", "FirmwareUpgrade.java, onPause");
        // The handler may already have removed the receiver during an upgrade, and unregistering
        // it a second time would throw, so the flag is checked first.
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("Quill", "FirmwareUpgrade.java, onDestroy");
        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Quill", "FirmwareUpgrade.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);
        // onBackPressed and onDestroy can both run for the same exit; clearing bIsBinded after the
        // first unbind stops the second one. Unbinding is also skipped when isMyServiceRunning
        // reports the service is not running.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Quill", "FirmwareUpgrade, onBackPressed unbind");
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
        super.onBackPressed();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("Quill", "FirmwareUpgrade.java, onServiceConnected");

            // The binder is the service's LocalBinder, so the service lives in the same process
            // and its methods are called directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService.bIsConnected()) {
                Log.d("Quill", "FirmwareUpgrade.java, onServiceConnected, already connected to BLE to: " + SETTING.CUR_CONNECT_ADDRESS);
            }
            // bIsBinded was already set when bindService succeeded, so onBackPressed or onDestroy
            // unbinds whether or not the service was connected.
            if (mBluetoothLeService.bIsConnected()) {
                bIsBinded = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Quill", "FirmwareUpgrade.java, mServiceConnection, onServiceDisconnected");
            // onServiceDisconnected runs when the service connection is lost, not after
            // unbindService; clearing bIsBinded stops the later unbind calls.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String value = intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA");
            Log.e("Quill", "FirmwareUpgrade.java, mGattUpdateReceiver, get action: " + action + ", with value: " + value);

            // Only the disconnect action carrying this device's name matches; the first one shows
            // the LayoutHelper disconnect dialog, and later ones are ignored through
            // bIsDisconnected.
            if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName).equals(action)) {
                Log.d("Quill", "FirmwareUpgrade.java, mGattUpdateReceiver, jump to charger list");
                if (!bIsDisconnected) {
                    bIsDisconnected = true;
                    LayoutHelper.showBluetoothDisconnect(FirmwareUpgrade.this);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra yields BluetoothAdapter.ERROR, which falls to the default
                // branch and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Adapter-off is handed to MyHandler as a message rather than handled here, so
                    // the teardown and its dialog run on the same handler as the upgrade chain.
                    case BluetoothAdapter.STATE_OFF:
                        if (!bIsDisconnected) {
                            bIsDisconnected = true;
                            Log.d("Quill", "FirmwareUpgrade.java, mGattUpdateReceiver, BT state changed: Bluetooth off");
                            Message msg = new Message();
                            msg.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(msg);
                        }
                        break;
                    // The other states only log; they do not clear bIsDisconnected, so turning
                    // Bluetooth back on does not re-arm the adapter-off handling.
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Quill", "FirmwareUpgrade.java, mGattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Quill", "FirmwareUpgrade.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Quill", "FirmwareUpgrade.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Matches the two actions that onReceive tests; strDeviceName is read when this is called, so
     * the filter has to be built after onCreate has set it.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Each branch sets the version text and toggles the hint, success and button views; any string
     * other than the first three, including "uptodate", falls to the last branch, which shows the
     * up-to-date message.
     */
    private void renderUIByMode(String currentMode) {
        if (currentMode.equals("nofile")) {
            tvCurVersionNumber.setText(strCurVersion);
            tvDownloadHint.setVisibility(View.VISIBLE);
            imgDownloadHint.setVisibility(View.VISIBLE);
            imgUpgradeSuccess.setVisibility(View.INVISIBLE);
            tvUpgradeSuccess.setVisibility(View.INVISIBLE);
            btnUpgradeBtn.setVisibility(View.INVISIBLE);
        } else if (currentMode.equals("updatenow")) {
            tvCurVersionNumber.setText(strCurVersion);
            tvDownloadHint.setVisibility(View.INVISIBLE);
            imgDownloadHint.setVisibility(View.INVISIBLE);
            imgUpgradeSuccess.setVisibility(View.INVISIBLE);
            tvUpgradeSuccess.setVisibility(View.INVISIBLE);
            btnUpgradeBtn.setVisibility(View.VISIBLE);
            btnUpgradeBtn.setText(StringHelper.getString(R.string.firmware_upgrade_btn_text));
        } else if (currentMode.equals("updatecomplete")) {
            tvCurVersionNumber.setText(strCurVersion);
            tvDownloadHint.setVisibility(View.INVISIBLE);
            imgDownloadHint.setVisibility(View.INVISIBLE);
            imgUpgradeSuccess.setVisibility(View.VISIBLE);
            tvUpgradeSuccess.setVisibility(View.VISIBLE);
            tvUpgradeSuccess.setText(StringHelper.getString(R.string.firmware_upgrade_been_update));
            btnUpgradeBtn.setVisibility(View.INVISIBLE);
        } else {
            tvCurVersionNumber.setText(strCurVersion);
            tvDownloadHint.setVisibility(View.INVISIBLE);
            imgDownloadHint.setVisibility(View.INVISIBLE);
            imgUpgradeSuccess.setVisibility(View.VISIBLE);
            tvUpgradeSuccess.setVisibility(View.VISIBLE);
            tvUpgradeSuccess.setText(StringHelper.getString(R.string.firmware_upgrade_up_to_date));
            btnUpgradeBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes local firmware info through SETTING.vGetLocalVersion, then weighs SETTING's file
     * names and versions against the charger's versions to choose a mode.
     */
    private String strGetCurrentMode() {
        SETTING.vGetLocalVersion(this);
        Log.d("Quill", "FirmwareUpgrade.java, file MCU: " + SETTING.FW_FILE_MCU +
                ", file MCU ver: " + SETTING.FW_FILE_MCU_VER +
                ", file BLE: " + SETTING.FW_FILE_BLE +
                ", file BLE ver: " + SETTING.FW_FILE_BLE_VER +
                ", charger MCU ver: " + SETTING.FW_MCU_VER +
                ", charger BLE ver: " + SETTING.FW_BLE_VER);

        // With neither a BLE nor an MCU file name there is nothing to flash, so the comparison is
        // skipped and the need flags keep their earlier values, false on the first run.
        if (SETTING.FW_FILE_BLE.length() == 0 && SETTING.FW_FILE_MCU.length() == 0) {
            Log.d("Quill", "FirmwareUpgrade.java, no MCU & BLE firmware file, set mode to nofile");
            return "nofile";
        }

        Log.d("Quill", "FirmwareUpgrade.java, file MCU ver: " + SETTING.FW_FILE_MCU_VER +
                ", file BLE ver: " + SETTING.FW_FILE_BLE_VER +
                ", charger MCU ver: " + SETTING.FW_MCU_VER +
                ", charger BLE ver: " + SETTING.FW_BLE_VER);

        // Versions are compared as strings, character by character: a file version "1.3" against a
        // charger version "1.2" gives a positive result and marks the MCU for upgrade, while equal
        // strings give 0 and no upgrade.
        if (SETTING.FW_FILE_MCU_VER.compareTo(SETTING.FW_MCU_VER) > 0) {
            bNeedUpgradeMCU = true;
            Log.d("Quill", "FirmwareUpgrade.java, SETTING.FW_FILE_MCU_VER: " + SETTING.FW_FILE_MCU_VER + " > SETTING.FW_MCU_VER: " + SETTING.FW_MCU_VER + ", will update MCU");
        } else {
            bNeedUpgradeMCU = false;
        }

        if (SETTING.FW_FILE_BLE_VER.compareTo(SETTING.FW_BLE_VER) > 0) {
            bNeedUpgradeBLE = true;
            Log.d("Quill", "FirmwareUpgrade.java, SETTING.FW_FILE_BLE_VER: " + SETTING.FW_FILE_BLE_VER + " > SETTING.FW_BLE_VER: " + SETTING.FW_BLE_VER + ", will update BLE");
        } else {
            bNeedUpgradeBLE = false;
        }

        // Either part being newer is enough to offer the upgrade button.
        if (bNeedUpgradeMCU || bNeedUpgradeBLE) {
            return "updatenow";
        } else {
            return "uptodate";
        }
    }

    /**
     * Runs the upgrade as a chain: each StartUpgrade message starts at most one stage, BLE before
     * MCU, and that stage's task sends StartUpgrade again when it finishes; when no stage is left,
     * the last branch re-enables the receiver, reads versions and reports the result.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case StartUpgrade:
                    // The stage flag is set before the task starts, so the message re-posted by
                    // onPostExecute moves on to the MCU stage or the final pass.
                    if (bNeedUpgradeBLE && !bAlreadyUpdateBLE) {
                        bAlreadyUpdateBLE = true;
                        // While the receiver is unregistered, disconnect and adapter broadcasts
                        // sent during flashing reach no code in this activity; the final pass
                        // registers it again.
                        if (bIsRegister) {
                            // disable mGattUpdateReceiver
                            Log.d("Quill", "FirmwareUpgrade, remove register first before firmware upgrade");
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The file is looked up in a "firmware" folder under the app's
                                // private files directory; when it is absent the stage does
                                // nothing and bUpgradeBLESuccess keeps its earlier value.
                                String strUpdateFileName = SETTING.FW_FILE_BLE;
                                Log.d("Quill", "FirmwareUpgrade, start update from file name: " + strUpdateFileName + ", try to check file exist or not");

                                String mFilePath = FirmwareUpgrade.this.getFilesDir().getAbsolutePath() + File.separator + "firmware";
                                File mPath = new File(mFilePath);
                                File mFile = new File(mPath, strUpdateFileName);
                                if (mFile.exists()) {
                                    Log.d("Quill", "FirmwareUpgrade, file:" + mFile.getAbsolutePath() + " existed, start update");
                                    bUpgradeBLESuccess = true;
                                    // Runs on the AsyncTask's background thread; the value
                                    // returned by the BluetoothLeManager call replaces the success
                                    // flag.
                                    bUpgradeBLESuccess = BluetoothLeManager.bStartUpgradeMCUBLE(mBluetoothLeService, mFile, SETTING.FW_FILE_BLE_VER, FirmwareUpgrade.this);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                Log.d("Quill", "FirmwareUpgrade, BLE finished");
                                // onPostExecute runs on the UI thread, so this message re-enters
                                // handleMessage, which then picks the MCU stage or the final pass.
                                Message msg = new Message();
                                msg.what = StartUpgrade;
                                mHandler.sendMessage(msg);
                            }
                        }.execute(null, null, null);
                    } else if (bNeedUpgradeMCU && !bAlreadyUpdateMCU) {
                        // The MCU stage follows the same steps as the BLE stage, using
                        // FW_FILE_MCU, its version and bUpgradeMCUSuccess.
                        bAlreadyUpdateMCU = true;
                        if (bIsRegister) {
                            // disable mGattUpdateReceiver
                            Log.d("Quill", "FirmwareUpgrade, remove register first before firmware upgrade");
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                String strUpdateFileName = SETTING.FW_FILE_MCU;
                                Log.d("Quill", "FirmwareUpgrade, start update from file name: " + strUpdateFileName + ", try to check file exist or not");

                                String mFilePath = FirmwareUpgrade.this.getFilesDir().getAbsolutePath() + File.separator + "firmware";
                                File mPath = new File(mFilePath);
                                File mFile = new File(mPath, strUpdateFileName);
                                // A missing MCU file leaves bUpgradeMCUSuccess at its earlier
                                // value, and the chain still moves on.
                                if (mFile.exists()) {
                                    Log.d("Quill", "FirmwareUpgrade, file:" + mFile.getAbsolutePath() + " existed, start update");
                                    bUpgradeMCUSuccess = true;
                                    bUpgradeMCUSuccess = BluetoothLeManager.bStartUpgradeMCUBLE(mBluetoothLeService, mFile, SETTING.FW_FILE_MCU_VER, FirmwareUpgrade.this);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                Log.d("Quill", "FirmwareUpgrade, MCU finished");
                                Message msg = new Message();
                                msg.what = StartUpgrade;
                                mHandler.sendMessage(msg);
                            }
                        }.execute(null, null, null);
                    } else {
                        // enable mGattUpdateReceiver
                        if (!bIsRegister) {
                            // Every needed stage has now been attempted, so the receiver is
                            // registered again for this device's disconnect and adapter changes.
                            Log.d("Quill", "FirmwareUpgrade, re-register after firmware upgrade complete");
                            bIsRegister = true;
                            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                        }

                        // check again and get latest Version to show
                        String strBLEFW = BluetoothLeManager.strGetBLEFWVersion(mBluetoothLeService);
                        strBLEFW = strBLEFW.toUpperCase();

                        String strMCUVer = BluetoothLeManager.strGetChargerFWVersion(mBluetoothLeService);
                        strMCUVer = strMCUVer.toUpperCase();

                        // Each version string drops its first character and gets a dot after the
                        // next one: for example "A123" becomes "1.23"; a string shorter than two
                        // characters throws StringIndexOutOfBoundsException here.
                        SETTING.FW_BLE_VER = strBLEFW.substring(1, 2) + "." + strBLEFW.substring(2);
                        SETTING.FW_MCU_VER = strMCUVer.substring(1, 2) + "." + strMCUVer.substring(2);
                        // Both SETTING fields now hold the versions the charger just reported,
                        // which the failure recheck below compares against.
                        strCurVersion = SETTING.getFwBleVer() + "/" + SETTING.getFwMcuVer();
                        tvCurVersionNumber.setText(strCurVersion);

                        Log.d("Quill", "FirmwareUpgrade, after upgrading complete, strMCUVer: " + strMCUVer + ", SETTING.FW_MCU_VER: " + SETTING.FW_MCU_VER + ", strCurVersion: " + strCurVersion);

                        stopProgress();

                        // Stages that were not needed, or whose file was absent, count as
                        // successful here.
                        if (bUpgradeMCUSuccess && bUpgradeBLESuccess) {
                            showDialogSuccessfully(StringHelper.getString(R.string.firmware_upgrade_complete), "");
                        } else {
                            // After a reported failure, charger info is fetched again; a non-null
                            // result is saved as SETTING.CUR_CHARGER_INFO, and each failure is
                            // judged again from the versions just read.
                            ChargeInfo newChargeInfo = BluetoothLeManager.objGetChargerInfo(mBluetoothLeService);
                            if (newChargeInfo != null) {
                                SETTING.CUR_CHARGER_INFO = newChargeInfo;
                                if (bNeedUpgradeMCU && !bUpgradeMCUSuccess) {
                                    // If the file version still compares greater than the
                                    // charger's fresh MCU version, the failure stands; otherwise
                                    // the charger already reports the new firmware and the stage
                                    // counts as a success.
                                    if (SETTING.FW_FILE_MCU_VER.compareTo(SETTING.FW_MCU_VER) > 0) {
                                        bUpgradeMCUSuccess = false;
                                        Log.d("Quill", "FirmwareUpgrade, update MCU really failed, SETTING.FW_FILE_MCU_VER:" + SETTING.FW_FILE_MCU_VER + ", SETTING.FW_MCU_VER: " + SETTING.FW_MCU_VER);
                                    } else {
                                        bUpgradeMCUSuccess = true;
                                        Log.d("Quill", "FirmwareUpgrade, update MCU Success");
                                    }
                                }

                                if (bNeedUpgradeBLE && !bUpgradeBLESuccess) {
                                    // The same recheck for BLE: a fresh charger BLE version that
                                    // is equal to or later than the file version turns the failure
                                    // into a success.
                                    if (SETTING.FW_FILE_BLE_VER.compareTo(SETTING.FW_BLE_VER) > 0) {
                                        bUpgradeBLESuccess = false;
                                        Log.d("Quill", "FirmwareUpgrade, update BLE really failed, SETTING.FW_FILE_BLE_VER:" + SETTING.FW_FILE_BLE_VER + ", SETTING.FW_BLE_VER: " + SETTING.FW_BLE_VER);
                                    } else {
                                        bUpgradeBLESuccess = true;
                                        Log.d("Quill", "FirmwareUpgrade, update BLE Success");
                                    }
                                }

                                if (bUpgradeMCUSuccess && bUpgradeBLESuccess) {
                                    showDialogSuccessfully(StringHelper.getString(R.string.firmware_upgrade_complete), "");
                                } else {
                                    Log.d("Quill", "FirmwareUpgrade, update failed");
                                    // The failure warning does not call renderUIByMode, so the
                                    // upgrade button stays visible for another attempt.
                                    LayoutHelper.showDialogWarning(FirmwareUpgrade.this, StringHelper.getString(R.string.error_fail), "");
                                }
                            } else {
                                // A null charger info is treated as a lost connection, and the
                                // disconnect dialog is shown instead of a result.
                                Log.e("Quill", "FirmwareUpgrade.java, newChargeInfo is null!, will disconnect");
                                Log.d("Quill", "FirmwareUpgrade.java, after firmware upgraded, disconnect, jump to charger list");
                                LayoutHelper.showBluetoothDisconnect(FirmwareUpgrade.this);
                            }
                        }
                    }
                    break;
                case ShowBTConnectionFailedManually:
                    // Adapter-off teardown: the receiver is removed first, then the service
                    // connection is closed, before the dialog appears.
                    if (bIsRegister) {
                        // disable mGattUpdateReceiver
                        unregisterReceiver(mGattUpdateReceiver);
                        bIsRegister = false;
                    }

                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }

                    // The dialog is built without being shown, so its settings and message
                    // typeface can be changed first.
                    AlertDialog dialog = LayoutHelper.showBluetoothDisconnect_wo_show(FirmwareUpgrade.this);
                    dialog.setCanceledOnTouchOutside(Boolean.TRUE);
                    TextView tvText = (TextView) dialog.findViewById(android.R.id.message);
                    // The message view may not exist before the dialog is shown, so the typeface
                    // is set only when findViewById finds it.
                    if (tvText != null) {
                        tvText.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    }
                    // Showing a dialog on the window of a finishing activity fails, so the dialog
                    // is skipped then.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // Layout setting
    private void showProgress(String strShow) {
        // The dialog is kept in dialogWaiting so that stopProgress can close it after the final
        // upgrade pass.
        dialogWaiting = LayoutHelper.showDialogProgress(this, StringHelper.getString(R.string.firmware_upgrade_upgrading), false);
    }

    private void stopProgress() {
        // dialogWaiting stays null until a click has opened the progress dialog.
        if (dialogWaiting != null) {
            LayoutHelper.closeDialogProgress(dialogWaiting);
        }
    }

    private void showDialogSuccessfully(String strTitle, String strMessage) {
        LayoutHelper.showDialogSuccessfully(this, strTitle, strMessage, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Switching to "updatecomplete" on dismiss hides the upgrade button and shows the
                // updated message.
                renderUIByMode("updatecomplete");
            }
        });
    }
}
