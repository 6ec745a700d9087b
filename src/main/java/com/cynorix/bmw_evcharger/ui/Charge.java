/*
 * Shows the live status of one charger reached over Bluetooth LE and lets the user start or stop a
 * charging session. The activity binds to BluetoothLeService. Once a connection is reported, a
 * GetChargerInfo message on the main-thread handler starts a worker thread that reads a
 * ChargeInfo, stores it in SETTING.CUR_CHARGER_INFO and posts UpdateUIByInfo. The handler redraws
 * through updateChargeState and queues the next read, so polling is a self-renewing chain that
 * runs only while bStartTimer is true. A broadcast receiver and the ShowBTConnectionFailedManually
 * message stop that chain and show a disconnect dialog at most once per resume.
 */
package com.cynorix.bmw_evcharger.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.model.StatusView;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds every piece of screen state as fields because the handler, the broadcast receiver, the
 * click listeners and the delayed runnables all read and change the same views and flags on the
 * main thread.
 */
public class Charge extends AppCompatActivity {

    /**
     * Message.what codes handled by MyHandler. Callers check hasMessages with the same code before
     * sending, so a second poll chain or rotation loop is not queued on top of a running one.
     */
    public static final int GetChargerInfo = 1;
    public static final int UpdateUIByInfo = 2;
    public static final int CheckPreparingTimeOut = 3;
    public static final int RotateAndBreathe = 4;
    public static final int ShowBTConnectionFailedManually = 5;

    private TextView mTextDeviceName;
    private TextView mTextLastTime;
    private TextView mTextChargeState;
    private TextView mTextChargeSubState1;
    private TextView mTextChargeSubState2;
    private TextView mTextChargeEnergy;
    private TextView mtextChargeUnit;
    private TextView mTextChargeTimeTitle;
    private TextView mTextChargeTime;
    private Button mBtnCharge;

    private ImageButton mMoreBtn;
    private ImageButton mBackBtn;

    private StatusView imgCharging;
    private ImageView imgChargingIcon;

    private Drawable imgBtnCharge;
    private Drawable imgBtnStop;

    /**
     * Pixel Y positions, converted from dp in onCreate. updateChargeState compares the state
     * text's getY() with the 254 and 283 lines to decide whether the icon and text must slide up
     * or down. They are static, so each onCreate overwrites them.
     */
    private static int thresholdY283;
    private static int thresholdY254;
    private static int thresholdY234;
    private static int thresholdY205;

    /**
     * Rotation periods in ms. iCurRotate is both the length of one turn and the delay before the
     * next RotateAndBreathe message, so each turn begins as the previous one ends. A fault uses
     * the faster 1000 ms period.
     */
    private static int iFaultRotate = 1000;
    private static int iNormalRotate = 2000;
    private int iCurRotate = iNormalRotate;

    /**
     * Set by CheckPreparingTimeOut when a start stays in PREPARING too long; the charging branch
     * of updateChargeState dismisses it.
     */
    private AlertDialog dialogWaiting = null;

    /**
     * Read by the RotateAndBreathe case to choose between a rotation with an alpha pulse (0.3 to
     * 1) and a rotation at full alpha.
     */
    private boolean bShouldRotate = false;
    private boolean bShouldBreathe = false;

    /**
     * The most recent rotation set on imgCharging. AnimateRotateAndAlpha cancels it before
     * building a new one. The preparing and available branches call end() on it, which jumps the
     * image to its final alpha and rotation values.
     */
    private AnimatorSet CurAnimateSet;

    /**
     * Makes the disconnect dialog appear at most once; onResume clears it so a later disconnect
     * can be shown again.
     */
    private boolean bAlreadyShowConnectionFailed = false;

    /**
     * The state drawn by the last updateChargeState call. Zero means nothing has been drawn since
     * the last resume, which forces a full redraw instead of a counter-only refresh or a
     * transition animation.
     */
    private int iPreviousState = 0;

    private boolean bIsNextPage = false;
    /**
     * Gate for the polling chain. onResume sets it, and onPause and both disconnect paths clear
     * it. GetChargerInfo will not start a thread and UpdateUIByInfo will not requeue while it is
     * false.
     */
    private boolean bStartTimer = false;
    /**
     * Created on the thread that constructs the activity, the main thread. Its messages and every
     * postDelayed runnable below therefore run on the UI thread and may touch views.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Start-timeout countdown. After a remote start the first check runs at 3000 ms, then one
     * check runs every 1000 ms while the count falls from 10 to 0. If the state stays PREPARING,
     * checks happen at 3, 4, … 12 s and the warning dialog appears at about 13 s.
     */
    private int iPreparingTimeOut_countdown_count = 10;
    private int iPreParingTimeOut_countdown_time = 1000; // ms
    private int iPreParingTimeOut_wait = 3000; // wait for the charging status happened
    /**
     * One runnable instance shared by every poll thread; the lock inside it keeps overlapping
     * threads from reading at the same time.
     */
    private Charge.RunnableChargerInfo oneRunnableGetChargerInfo = new Charge.RunnableChargerInfo();
    /**
     * Delay in ms between finishing one UI update and starting the next read.
     */
    private final Integer TimeToGetStatus = SETTING.CHARGER_STATUS;
    private Lock lock = new ReentrantLock(); //init lock
    private ProgressBar progress_btn;

    /**
     * Tracks receiver registration, since unregistering a receiver that is not registered throws
     * IllegalArgumentException. Both onPause and the disconnect handler can unregister it.
     */
    private boolean bIsRegister = false;
    /**
     * Set only when the service connects with a live link. onResume reuses the service when this
     * is set and binds again when it is not.
     */
    private boolean bIsBinded = false;
    private BluetoothLeService mBluetoothLeService;

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("Tobin", "Charge.java, onServiceConnected");
            // The binder is this app's LocalBinder, so the cast gives the service object directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Without a live link, the service is initialised (the activity finishes if that
            // fails) and the disconnect dialog is queued, because no charger data can be read.
            if (mBluetoothLeService == null || !mBluetoothLeService.bIsConnected()) {
                Log.d("Tobin", "Charge.java, !mBluetoothLeService.bIsConnected()");

                if (!mBluetoothLeService.initialize()) {
                    Log.e("Tobin", "Charge.java, onServiceConnected, Unable to initialize Bluetooth");
                    finish();
                }

                Message message = new Message();
                message.what = ShowBTConnectionFailedManually;
                mHandler.sendMessage(message);
            } else {
                // Only here, with a live link, does the activity count itself as bound and start
                // polling.
                bIsBinded = true;
                BluetoothLeManager.LoginAgain(mBluetoothLeService);
                // onResume or the login-ready broadcast may already have queued a poll, so a
                // second chain is not started.
                if (!mHandler.hasMessages(GetChargerInfo)) {
                    Message message = new Message();
                    message.what = GetChargerInfo;
                    mHandler.sendMessage(message); // start timer
                }
                // The result of setting the charger time is only logged; the call runs every time
                // the service connects with a live link.
                Log.d("Tobin", "Charge.java, set charger time result: " + BluetoothLeManager.strSetChargerTime(mBluetoothLeService));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Tobin", "Charge.java, mServiceConnection, onServiceDisconnected");
            // With the reference cleared, the charge button takes its disconnect branch instead of
            // sending commands.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    // Handles events fired by the Service and the Bluetooth adapter:
    // login ready, GATT disconnected for this device, and adapter state changes.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // When the service signals it is ready, polling restarts if the link is up and no poll
            // is already queued.
            if ("com.cynorix.bmw_evcharger.bluetooth.le.login.ready.for.auto.login".equals(action)) {
                Log.d("Tobin", "Charger, GattUpdateReceiver, connect to BLE success, try to start timer to update status");

                if (mBluetoothLeService.bIsConnected()) {
                    if (!mHandler.hasMessages(GetChargerInfo)) {
                        Message message = new Message();
                        message.what = GetChargerInfo;
                        mHandler.sendMessage(message); // start timer
                    }
                }
            } else if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + mTextDeviceName.getText()).equals(action)) {
                if (!bAlreadyShowConnectionFailed) {
                    bAlreadyShowConnectionFailed = true;
                    Log.d("Tobin", "Charger, mGattUpdateReceiver, jump to charger list");
                    // Stops the poll chain before the dialog. Unlike
                    // ShowBTConnectionFailedManually, this path leaves the receiver registered and
                    // does not close the service link.
                    bStartTimer = false;
                    mHandler.removeMessages(GetChargerInfo);
                    mHandler.removeMessages(UpdateUIByInfo);
                    LayoutHelper.showBluetoothDisconnect(Charge.this);
                } else {
                    Log.d("Tobin", "Charge.java, already show BT disconnect!");
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the default when the extra is missing; it matches no case below and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Adapter off goes through the same handler message as a failed read, so the
                    // once-only dialog rule applies to both.
                    case BluetoothAdapter.STATE_OFF: {
                        Log.d("Tobin", "Charger, GattUpdateReceiver, BT state changed: Bluetooth off");
                        Message message = new Message();
                        message.what = ShowBTConnectionFailedManually;
                        mHandler.sendMessage(message);
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Log.d("Tobin", "Charger, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        Log.d("Tobin", "Charger, GattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Log.d("Tobin", "Charger, GattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                    }
                }
            } else {
                Log.e("Tobin", "Charger, unknow action: " + action);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_charge);
        //let the window extend beyond the screen decorations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above, the window may lay out beyond the screen decorations.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        Log.d("Tobin", "Charge.java, on create");

        //bind BLE service first
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding starts here. onServiceConnected can arrive after onResume, which is why both of
        // them can start polling.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.actionBar);
        myToolbar.setTitle(""); // set empty string, instead of app name
        setSupportActionBar(myToolbar);

        //right btn menu
        this.mMoreBtn = (ImageButton) myToolbar.findViewById(R.id.more);
        this.mMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A static flag blocks a second tap from opening ChargeMenu twice before it
                // appears; onResume clears it when this screen returns.
                if (!SETTING.CLICK_STATE_MENU) {
                    SETTING.CLICK_STATE_MENU = true;
                    bIsNextPage = true;
                    Intent intentToMenu = new Intent();
                    intentToMenu.setClass(Charge.this, ChargeMenu.class);
                    intentToMenu.putExtra("DeviceName", mTextDeviceName.getText());
                    startActivity(intentToMenu);
                } else {
                    Log.e("Tobin", "Charge.java, double click menu");
                }
            }
        });
        this.mMoreBtn.setVisibility(ImageView.VISIBLE);
        this.mMoreBtn.setImageResource(R.drawable.nav_icon_setting);

        //left btn back
        this.mBackBtn = (ImageButton) myToolbar.findViewById(R.id.back);
        this.mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, which returns to MainActivity rather than finishing
                // this activity.
                onBackPressed();
            }
        });
        this.mBackBtn.setVisibility(ImageView.VISIBLE);
        this.mBackBtn.setImageResource(R.drawable.nav_icon_left);

        //get the intent info
        mTextDeviceName = (TextView) findViewById(R.id.txDeviceName);
        // The charger name must come in the "DeviceName" extra. It is stored globally, saved as
        // the last charger, and later forms the device-specific disconnect action.
        final String strDeviceName = getIntent().getStringExtra("DeviceName");
        SETTING.DEVICE_NAME = strDeviceName;
        SETTING.bSaveLastLoginCharger(this, strDeviceName);
        // The name must be in the TextView before onResume builds the intent filter from it;
        // onCreate always runs first.
        mTextDeviceName.setText(strDeviceName);
        mTextDeviceName.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        //text last time
        mTextLastTime = (TextView) findViewById(R.id.txLastTime);
        mTextLastTime.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //text charge state
        mTextChargeState = (TextView) findViewById(R.id.txChargeState);
        mTextChargeState.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // update the UI first, every time
        mTextChargeState.post(new Runnable() {
            public void run() {
                if (SETTING.CUR_CHARGER_INFO != null) {
                    Log.d("Tobin", "Charge.java, try update UI first");
                    updateChargeState(SETTING.CUR_CHARGER_INFO);
                } else {
                    Log.e("Tobin", "!!!!! SETTING.CUR_CHARGER_INFO == null !!!!!");
                }
            }
        });

        //text charge subcharge state 1
        mTextChargeSubState1 = (TextView) findViewById(R.id.txChargeSubState1);
        mTextChargeSubState1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //text charge subcharge state 2
        mTextChargeSubState2 = (TextView) findViewById(R.id.txChargeSubState2);
        mTextChargeSubState2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //text energy
        mTextChargeEnergy = (TextView) findViewById(R.id.txChargeEnergy);
        mTextChargeEnergy.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        //text Unit
        mtextChargeUnit = (TextView) findViewById(R.id.txChargeUnit);
        mtextChargeUnit.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //text charge time title
        mTextChargeTimeTitle = (TextView) findViewById(R.id.txChargeTimeTitle);
        mTextChargeTimeTitle.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //text charge time
        mTextChargeTime = (TextView) findViewById(R.id.txChargeTime);
        mTextChargeTime.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        //btn charge
        mBtnCharge = (Button) findViewById(R.id.btnCharge);
        mBtnCharge.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
        mBtnCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true branch of SETTING.bShowMenu() sends a remote start and the false branch
                // sends a remote stop. Each first checks for a live service and otherwise shows
                // the disconnect dialog.
                if (SETTING.bShowMenu()) {
                    // start charger
                    if (mBluetoothLeService == null || !mBluetoothLeService.bIsConnected()) {
                        Message message = new Message();
                        message.what = ShowBTConnectionFailedManually;
                        mHandler.sendMessage(message);
                    } else {
                        Log.d("Tobin", "Charge.java, try to start charge, add timeout");
                        // The spinner shows and the button stays disabled until a later state
                        // redraw re-enables or hides it. The countdown is reset so each start gets
                        // the full timeout.
                        BluetoothLeManager.bRemoteStart(mBluetoothLeService);
                        progress_btn.setVisibility(View.VISIBLE);
                        mBtnCharge.setEnabled(false);
                        iPreparingTimeOut_countdown_count = 10;
                        Message message = new Message();
                        message.what = CheckPreparingTimeOut;
                        mHandler.sendMessageDelayed(message, iPreParingTimeOut_wait); // wait for 3 second, for preparing status
                    }
                } else {
                    // Stop charger
                    if (mBluetoothLeService == null || !mBluetoothLeService.bIsConnected()) {
                        Message message = new Message();
                        message.what = ShowBTConnectionFailedManually;
                        mHandler.sendMessage(message);
                    } else {
                        // If the user who is charging is the logged-in user, the stop is sent at
                        // once. Otherwise a confirmation dialog must be accepted first. USER_USE
                        // is updated by updateChargeState when it sees a transition into charging.
                        if (SETTING.USER_USE.equals(SETTING.USER_LOGIN_STRING)) {
                            Log.d("Tobin", "Charge.java, try to stop charge, SETTING.USER_USE: " +
                                    SETTING.USER_USE + ", SETTING.USER_LOGIN_STRING: " + SETTING.USER_LOGIN_STRING);
                            BluetoothLeManager.bRemoteStop(mBluetoothLeService);
                            progress_btn.setVisibility(View.VISIBLE);
                            mBtnCharge.setEnabled(false);
                        } else {
                            Log.d("Tobin", "Charge.java, cur user: " + SETTING.USER_LOGIN_STRING + ", charging user: " + SETTING.USER_USE);
                            LayoutHelper.showAlertDialogWithButton(Charge.this, StringHelper.getString(R.string.charge_btn_end_warning),
                                    StringHelper.getString(R.string.charge_btn_end_warning_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("Tobin", "Charge.java, will stop other user's charging session");
                                            BluetoothLeManager.bRemoteStop(mBluetoothLeService);
                                            progress_btn.setVisibility(View.VISIBLE);
                                            mBtnCharge.setEnabled(false);
                                        }
                                    }, StringHelper.getString(R.string.charge_btn_end_warning_no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("Tobin", "Charge.java, will NOT stop other user's charging session");
                                        }
                                    });
                        }
                    }
                }
                // A poll is queued after either action so the result is shown. After the
                // disconnect dialog bStartTimer is false, so this message starts no thread.
                if (!mHandler.hasMessages(GetChargerInfo)) {
                    Message message = new Message();
                    message.what = GetChargerInfo;
                    mHandler.sendMessage(message); // start timer
                }
            }
        });
        progress_btn = (ProgressBar) findViewById(R.id.progress_id);
        progress_btn.setVisibility(View.INVISIBLE);

        //charing image
        imgCharging = (StatusView) findViewById(R.id.imgChargingImg);
        // The status image's radius is half of its 280dp size.
        imgCharging.setRadius(LayoutHelper.dpToPx(this, 280) / 2); // defult value

        //img charging icon
        imgChargingIcon = (ImageView) findViewById(R.id.imgChargingIcon);
        // setCompoundDrawables uses each drawable's own bounds, so both icons get explicit 20dp
        // square bounds here.
        int btnImgSize = (int) LayoutHelper.dpToPx(this, 20);
        imgBtnCharge = getResources().getDrawable(R.drawable.btn_start);
        imgBtnCharge.setBounds(0, 0, btnImgSize, btnImgSize);
        imgBtnStop = getResources().getDrawable(R.drawable.btn_stop);
        imgBtnStop.setBounds(0, 0, btnImgSize, btnImgSize);

        thresholdY283 = (int) LayoutHelper.dpToPx(this, 283);
        thresholdY254 = (int) LayoutHelper.dpToPx(this, 254);
        thresholdY234 = (int) LayoutHelper.dpToPx(this, 234);
        thresholdY205 = (int) LayoutHelper.dpToPx(this, 205);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Tobin", "Charge.java, onResume");
        // register
        if (!bIsRegister) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // An already bound service is reused. Login is repeated, then polling starts on a live
        // link, or the service is re-initialised and the disconnect dialog is queued.
        if (bIsBinded && mBluetoothLeService != null) {
            BluetoothLeManager.LoginAgain(mBluetoothLeService);
            if (mBluetoothLeService.bIsConnected()) {
                if (!mHandler.hasMessages(GetChargerInfo)) {
                    Message message = new Message();
                    message.what = GetChargerInfo;
                    mHandler.sendMessage(message); // start timer
                }
            } else {
                Log.e("Tobin", "Charge.java, onResume, !mBluetoothLeService.bIsConnected()");
                boolean bInitSuccess = mBluetoothLeService.initialize();
                if (!bInitSuccess) {
                    Log.e("Tobin", "Charge.java, onResume, onServiceConnected, Unable to initialize Bluetooth");
                    finish();
                }

                Message message = new Message();
                message.what = ShowBTConnectionFailedManually;
                mHandler.sendMessage(message);
            }

        }else{
            //bind BLE service first
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // When not bound, binding again leaves it to onServiceConnected to start polling.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        // The messages sent above are handled only after onResume returns on this thread, so
        // bStartTimer is already true when GetChargerInfo runs.
        bStartTimer = true;
        // Forces the next update into a full redraw, which restarts the rotation loop that onPause
        // removed.
        iPreviousState = 0;
        SETTING.CLICK_STATE_MENU = false;
        bAlreadyShowConnectionFailed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Tobin", "Charge.java, onPause");
        // Pending polls and updates are dropped. A worker thread already reading can still post
        // UpdateUIByInfo, which redraws once but does not requeue because bStartTimer is false.
        bStartTimer = false; // just for remove
        mHandler.removeMessages(GetChargerInfo);
        mHandler.removeMessages(UpdateUIByInfo);
        // The first update after a resume draws anew and starts the rotation loop again.
        mHandler.removeMessages(RotateAndBreathe);

        // register
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }

        // Stops the status image's own animation while the screen is hidden.
        if (imgCharging.bIsAnimate) {
            imgCharging.stopAnimate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Tobin", "Charge.java, onDestroy");
        // The running check is logged here and evaluated again in the condition below.
        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Tobin", "Charge.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);

        // Unbinds when bound (the flag, or a service reached but not connected) and the service is
        // still running.
        if((bIsBinded || mBluetoothLeService != null) && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)){
            unbindService(mServiceConnection);
            bIsBinded = false;
        }

    }

    @Override
    protected void onStop() {
        Log.e("Tobin", "Charge.java, onStop");
        super.onStop();

    }

    /**
     * handle back press
     */
    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity, this
        // one included, and hands the intent to that instance instead of creating a new one. super
        // is not called, so back never just pops this screen.
        Intent intentToForward = new Intent();
        intentToForward.setClass(this, MainActivity.class);
        intentToForward.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentToForward);
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        // Listens for three actions. The device-specific one is read from mTextDeviceName, so this
        // must run after onCreate has set the name.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.login.ready.for.auto.login");
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + mTextDeviceName.getText());
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void updateChargeState(ChargeInfo curInfo) {
        // Called on the UI thread from the handler and from the onCreate post. The branch is
        // chosen from the new state and iPreviousState.
        int iState = curInfo.getState();
        // The same nonzero state as last time only refreshes the energy, duration and last-read
        // texts. A state of 0 never takes this shortcut.
        if (iPreviousState == iState && iState > 0) {
            //only update counter
            if (mTextChargeEnergy.getVisibility() == View.VISIBLE) {
                // The raw energy string is in tenths, for example "123" × 0.1 = 12.3, shown as
                // "12.3". String.format uses the default locale, so the separator may be a comma.
                // A non-numeric string makes parseDouble throw NumberFormatException.
                Double dEnergy = Double.parseDouble(curInfo.getEnergy())*0.1;
                Log.d("Tobin", "Charge.java, curInfo.getEnergy(): " + curInfo.getEnergy() + ", dEnergy: " + dEnergy + ", toString: " + dEnergy.toString());
                mTextChargeEnergy.setText(String.format("%.1f", dEnergy)); // double, round to one decimal place
            }
            if (mTextChargeTime.getVisibility() == View.VISIBLE) {
                mTextChargeTime.setText(curInfo.getEnergyTime());
            }
            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));
            return;
        }
        if (iState == SETTING.CHARGE_STATE_CHARGING) { // charging
            Log.d("Tobin", "Charge.java, status Charging");
            bShouldRotate = false;
            bShouldBreathe = false;
            mHandler.removeMessages(RotateAndBreathe);
            // USER_USE takes the current login only when charging follows another state observed
            // on this screen, not on the first draw after a resume. A session seen already running
            // keeps its recorded owner.
            if (iPreviousState != 0 && iPreviousState != iState) { // if first update, do not change
                SETTING.USER_USE = SETTING.USER_LOGIN_STRING;
            }
            // Charging has arrived, so the start-timeout warning is no longer relevant.
            if (dialogWaiting != null && dialogWaiting.isShowing()) {
                Log.d("Tobin", "Charge.java, status Charging, dismiss alert dialog");
                dialogWaiting.dismiss();
            }

            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));

            // check is moved
            if (mTextChargeState.getY() > thresholdY254) {
                Log.e("Tobin", "Charge.java, animate, to CHARGING, icon and state move to 254");
                int iOffset = (int) mTextChargeState.getY() - thresholdY254;
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 1f, imgChargingIcon.getY(), imgChargingIcon.getY() - iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 1f, mTextChargeState.getY(), mTextChargeState.getY() - iOffset);
            }

            mTextChargeEnergy.setVisibility(View.VISIBLE);
            Double dEnergy = Double.parseDouble(curInfo.getEnergy())*0.1;
            Log.d("Tobin", "Charge.java, curInfo.getEnergy(): " + curInfo.getEnergy() + ", dEnergy: " + dEnergy + ", toString: " + dEnergy.toString());
            mTextChargeEnergy.setText(String.format("%.1f", dEnergy)); // double, round to one decimal place
            mtextChargeUnit.setVisibility(View.VISIBLE);
            mtextChargeUnit.setText(curInfo.getEnergyUnit());
            mTextChargeTimeTitle.setVisibility(View.VISIBLE);
            mTextChargeTimeTitle.setText(StringHelper.getString(R.string.charge_time));
            mTextChargeTime.setVisibility(View.VISIBLE);
            mTextChargeTime.setText(curInfo.getEnergyTime());

            mTextChargeSubState1.setVisibility(View.INVISIBLE);
            mTextChargeSubState2.setVisibility(View.INVISIBLE);

            mBtnCharge.setVisibility(View.VISIBLE);
            mBtnCharge.setText(StringHelper.getString(R.string.charge_btn_end));
            mBtnCharge.setTextColor(getResources().getColor(R.color.final_gray_175));
            mBtnCharge.setBackground(getResources().getDrawable(R.drawable.background_login_button4));
            mBtnCharge.setCompoundDrawables(imgBtnStop, null, null, null);
            int iButtonPaddingHorizontal = (int) LayoutHelper.dpToPx(this, 20);
            mBtnCharge.setPadding(iButtonPaddingHorizontal, 0, iButtonPaddingHorizontal, 0);
            mBtnCharge.setEnabled(true);
            progress_btn.setVisibility(View.INVISIBLE);

            // With nothing drawn yet, the text, icon and image are set directly and the rotation
            // loop starts. On a change of state, a timed transition runs instead: the text fades
            // out and back in at 500 ms, the icon flips 0→180° at 500 ms and 180→360° with the new
            // image at 750 ms, and steady charging with rotation begins at 1000 ms.
            if (iPreviousState == 0) { // if fisrt or error recover
                mTextChargeState.setText(StringHelper.getString(R.string.charge_state_charging));
                mTextChargeState.setTextColor(SETTING.COLOR_FINAL_BMW_BLUE);
                imgCharging.stopAnimate(); // only load once
                imgCharging.SetStatus(SETTING.CHARGE_STATE_CHARGING);
                imgChargingIcon.setImageResource(R.drawable.icon_charging);
                imgCharging.startAnimate(2000, 0);

                bShouldRotate = true;
                bShouldBreathe = true;
                iCurRotate = iNormalRotate;
                // The loop may still be queued from an earlier state, so it is only started when
                // absent.
                if (!mHandler.hasMessages(RotateAndBreathe)) {
                    Log.e("Tobin", "Charge.java, create rotate message");
                    Message message = new Message();
                    message.what = RotateAndBreathe;
                    mHandler.sendMessage(message);
                }
            } else {
                // status change
                AnimateAplha(mTextChargeState, 500, 0, 0, 1f, 0f);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mTextChargeState.setText(StringHelper.getString(R.string.charge_state_charging));
                        mTextChargeState.setTextColor(SETTING.COLOR_FINAL_BMW_BLUE);
                        AnimateAplha(mTextChargeState, 500, 0, 0, 0f, 1f);
                    }
                }, 500);

                imgCharging.stopAnimate(); // only load once;
                imgCharging.SetStatus(SETTING.CHARGE_STATE_CHARGING_ANIMATE);
                imgCharging.startAnimate(1000, 0);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AnimateRotateYAndAlpha(imgChargingIcon, 250, 0, 0, 1f, 0f, 0f, 180f);
                    }
                }, 500);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        imgChargingIcon.setImageResource(R.drawable.icon_charging);
                        AnimateRotateYAndAlpha(imgChargingIcon, 250, 0, 0, 0f, 1f, 180f, 360f);
                    }
                }, 750);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        imgCharging.stopAnimate(); // just for remove
                        imgCharging.SetStatus(SETTING.CHARGE_STATE_CHARGING);
                        imgCharging.startAnimate(2000, 0);
                        bShouldRotate = true;
                        bShouldBreathe = true;
                        iCurRotate = iNormalRotate;
                        if (!mHandler.hasMessages(RotateAndBreathe)) {
                            Log.e("Tobin", "Charge.java, create rotate message");
                            Message message = new Message();
                            message.what = RotateAndBreathe;
                            mHandler.sendMessage(message);
                        }
                    }
                }, 1000);
            }


        } else if (iState == SETTING.CHARGE_STATE_PREPARING) { // preparing
            // Preparing stops the rotation and breathing. end() leaves the image at alpha 1 and
            // rotation 0 rather than mid-turn.
            Log.d("Tobin", "Charge.java, status Preparing");
            bShouldRotate = false;
            bShouldBreathe = false;
            mHandler.removeMessages(RotateAndBreathe);
            if (CurAnimateSet != null) {
                CurAnimateSet.end();
            }

            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));
            // check is moved
            mTextChargeState.setText(StringHelper.getString(R.string.charge_state_preparing));
            mTextChargeState.setTextColor(getResources().getColor(R.color.final_preparing_ffad1f));
            if (mTextChargeState.getY() > thresholdY254) {
                Log.e("Tobin", "Charge.java, animate, to PREPARING, icon and state move to 254");
                int iOffset = (int) mTextChargeState.getY() - thresholdY254;
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 1f, imgChargingIcon.getY(), imgChargingIcon.getY() - iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 1f, mTextChargeState.getY(), mTextChargeState.getY() - iOffset);
            }

            mTextChargeEnergy.setVisibility(View.VISIBLE);
            Double dEnergy = Double.parseDouble(curInfo.getEnergy())*0.1;
            mTextChargeEnergy.setText(String.format("%.1f", dEnergy)); // double, round to one decimal place
            mtextChargeUnit.setVisibility(View.VISIBLE);
            mtextChargeUnit.setText(curInfo.getEnergyUnit());
            mTextChargeTimeTitle.setVisibility(View.INVISIBLE);
            mTextChargeTime.setVisibility(View.INVISIBLE);
            mTextChargeSubState1.setVisibility(View.INVISIBLE);
            mTextChargeSubState2.setVisibility(View.INVISIBLE);
            // The button is hidden while preparing because a start is already under way.
            mBtnCharge.setVisibility(View.INVISIBLE);
            mBtnCharge.setEnabled(false);
            progress_btn.setVisibility(View.INVISIBLE);

            imgCharging.stopAnimate();
            imgCharging.SetStatus(SETTING.CHARGE_STATE_PREPARING);
            imgChargingIcon.setImageResource(R.drawable.icon_preparing);

            // The image's own animation restarts 100 ms after stopAnimate, on the UI thread.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    imgCharging.startAnimate(1000, 0);
                }
            }, 100);
        } else if (iState == SETTING.CHARGE_STATE_PREPARING2) {
            Log.d("Tobin", "Charge.java, status Preparing2");
            bShouldRotate = false;
            bShouldBreathe = false;
            mHandler.removeMessages(RotateAndBreathe);
            if (CurAnimateSet != null) {
                CurAnimateSet.end();
            }

            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));

            mTextChargeEnergy.setVisibility(View.VISIBLE);
            Double dEnergy = Double.parseDouble(curInfo.getEnergy())*0.1;
            mTextChargeEnergy.setText(String.format("%.1f", dEnergy)); // double, round to one decimal place
            mtextChargeUnit.setVisibility(View.VISIBLE);
            mtextChargeUnit.setText(curInfo.getEnergyUnit());
            mTextChargeTimeTitle.setVisibility(View.INVISIBLE);
            mTextChargeTime.setVisibility(View.INVISIBLE);

            mTextChargeSubState1.setVisibility(View.INVISIBLE);
            mTextChargeSubState2.setVisibility(View.INVISIBLE);

            mBtnCharge.setVisibility(View.VISIBLE);
            // In this state the button offers a start, with the start icon and blue styling.
            mBtnCharge.setText(StringHelper.getString(R.string.charge_btn_start));
            mBtnCharge.setTextColor(getResources().getColor(R.color.final_bmw_blue));
            mBtnCharge.setBackground(getResources().getDrawable(R.drawable.background_login_button3));
            mBtnCharge.setCompoundDrawables(imgBtnCharge, null, null, null);
            int iButtonPaddingHorizontal = (int) LayoutHelper.dpToPx(this, 20);
            mBtnCharge.setPadding(iButtonPaddingHorizontal, 0, iButtonPaddingHorizontal, 0);
            mBtnCharge.setEnabled(true);
            progress_btn.setVisibility(View.INVISIBLE);

            // check is moved
            if (mTextChargeState.getY() > thresholdY254) {
                Log.e("Tobin", "Charge.java, animate, to PREPARING2, icon and state move to 254");
                imgCharging.stopAnimate();
                imgCharging.SetStatus(SETTING.CHARGE_STATE_AVAILABLE_ANIMATE);
                imgCharging.startAnimate(1000, 0);

                int iOffset = (int) mTextChargeState.getY() - thresholdY254;
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 0f, imgChargingIcon.getY(), imgChargingIcon.getY() - iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 0f, mTextChargeState.getY(), mTextChargeState.getY() - iOffset);
                AnimateAplha(mTextChargeSubState1, 1000, 0, 0, 1f, 0f);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mTextChargeState.setText(StringHelper.getString(R.string.charge_state_preparing));
                        mTextChargeState.setTextColor(SETTING.COLOR_FINAL_BMW_BLUE);
                        AnimateAplha(mTextChargeState, 1000, 0, 0, 0f, 1f);

                        imgChargingIcon.setImageResource(R.drawable.icon_preparing);
                        AnimateAplha(imgChargingIcon, 1000, 0, 0, 0f, 1f);

                        imgCharging.stopAnimate();
                        imgCharging.SetStatus(StatusView.CHARGE_STATE_PREPARING2);
                        imgCharging.startAnimate(1000, 0);
                    }
                }, 1000);
            } else {
                // Already at the upper position, the text, icon and image are switched at once
                // with no movement.
                mTextChargeState.setText(StringHelper.getString(R.string.charge_state_preparing));
                mTextChargeState.setTextColor(SETTING.COLOR_FINAL_BMW_BLUE);
                imgChargingIcon.setImageResource(R.drawable.icon_preparing);
                imgCharging.stopAnimate();
                imgCharging.SetStatus(SETTING.CHARGE_STATE_PREPARING2);
                imgCharging.startAnimate(1000, 0);
            }


        } else if (iState == SETTING.CHARGE_STATE_AVAILABLE) {
            Log.d("Tobin", "Charge.java, status Available");
            bShouldRotate = false;
            bShouldBreathe = false;
            mHandler.removeMessages(RotateAndBreathe);
            if (CurAnimateSet != null) {
                CurAnimateSet.end();
            }

            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));

            // check is moved
            if (mTextChargeState.getY() < thresholdY283) {
                Log.e("Tobin", "Charge.java, animate, to AVAILABLE, icon and state move to 283");
                int iOffset = thresholdY283 - (int) mTextChargeState.getY();
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 0f, imgChargingIcon.getY(), imgChargingIcon.getY() + iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 0f, mTextChargeState.getY(), mTextChargeState.getY() + iOffset);
            }

            // Energy, duration and the button are hidden; only the available subtitle is shown.
            mTextChargeEnergy.setVisibility(View.INVISIBLE);
            mtextChargeUnit.setVisibility(View.INVISIBLE);
            mTextChargeTimeTitle.setVisibility(View.INVISIBLE);
            mTextChargeTime.setVisibility(View.INVISIBLE);

            mTextChargeSubState1.setVisibility(View.VISIBLE);
            mTextChargeSubState1.setText(StringHelper.getString(R.string.charge_state_available_subtitle));
            mTextChargeSubState1.setTextColor(getResources().getColor(R.color.final_gray_175));
            mTextChargeSubState2.setVisibility(View.INVISIBLE);

            mBtnCharge.setVisibility(View.INVISIBLE);
            mBtnCharge.setEnabled(false);
            progress_btn.setVisibility(View.INVISIBLE);

            imgCharging.stopAnimate();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mTextChargeState.setText(StringHelper.getString(R.string.charge_state_available));
                    mTextChargeState.setTextColor(SETTING.COLOR_FINAL_BMW_BLUE);
                    imgCharging.SetStatus(SETTING.CHARGE_STATE_AVAILABLE);
                    imgChargingIcon.setImageResource(R.drawable.icon_available);
                    imgCharging.startAnimate(1000, 0);

                    AnimateAplha(imgChargingIcon, 1000, 0, 0, 0f, 1f);
                    AnimateAplha(mTextChargeState, 1000, 0, 0, 0f, 1f);
                    AnimateAplha(mTextChargeSubState1, 1000, 0, 0, 0f, 1f);

                }
            }, 100);


        } else if (iState == SETTING.CHARGE_STATE_FINISH) {
            Log.d("Tobin", "Charge.java, status Finish");
            // Finish keeps a slow full-alpha rotation (1 to 1) with no breathing.
            bShouldRotate = true;
            bShouldBreathe = false;
            iCurRotate = iNormalRotate;
            if (!mHandler.hasMessages(RotateAndBreathe)) {
                Log.e("Tobin", "Charge.java, create rotate message");
                Message message = new Message();
                message.what = RotateAndBreathe;
                mHandler.sendMessage(message);
            }

            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));

            // check is moved
            mTextChargeState.setText(StringHelper.getString(R.string.charge_state_finish));
            mTextChargeState.setTextColor(getResources().getColor(R.color.final_bmw_green));
            if (mTextChargeState.getY() > thresholdY254) {
                Log.e("Tobin", "Charge.java, animate, to FINISH, icon and state move to 254");
                int iOffset = (int) mTextChargeState.getY() - thresholdY254;
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 1f, imgChargingIcon.getY(), imgChargingIcon.getY() - iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 1f, mTextChargeState.getY(), mTextChargeState.getY() - iOffset);
            }

            // The final energy and duration remain visible with no button.
            mTextChargeEnergy.setVisibility(View.VISIBLE);
            Double dEnergy = Double.parseDouble(curInfo.getEnergy())*0.1;
            Log.d("Tobin", "Charge.java, curInfo.getEnergy(): " + curInfo.getEnergy() + ", dEnergy: " + dEnergy + ", toString: " + dEnergy.toString());
            mTextChargeEnergy.setText(String.format("%.1f", dEnergy)); // double, round to one decimal place
            mtextChargeUnit.setVisibility(View.VISIBLE);
            mtextChargeUnit.setText(curInfo.getEnergyUnit());
            mTextChargeTimeTitle.setVisibility(View.VISIBLE);
            mTextChargeTimeTitle.setText(StringHelper.getString(R.string.charge_time));
            mTextChargeTime.setVisibility(View.VISIBLE);
            mTextChargeTime.setText(curInfo.getEnergyTime());

            mTextChargeSubState1.setVisibility(View.INVISIBLE);
            mTextChargeSubState2.setVisibility(View.INVISIBLE);

            mBtnCharge.setVisibility(View.INVISIBLE);
            mBtnCharge.setEnabled(false);
            progress_btn.setVisibility(View.INVISIBLE);
            imgChargingIcon.setImageResource(R.drawable.icon_finish);

            imgCharging.stopAnimate(); // only load once
            imgCharging.SetStatus(SETTING.CHARGE_STATE_FINISH);
            imgCharging.startAnimate(2000, 0);
        } else if (iState == SETTING.CHARGE_STATE_FAULT) {
            // Fault uses the faster 1000 ms rotation with breathing, and moves the icon and text
            // down to the 283dp line without fading them.
            bShouldRotate = true;
            bShouldBreathe = true;
            iCurRotate = iFaultRotate;
            if (!mHandler.hasMessages(RotateAndBreathe)) {
                Log.e("Tobin", "Charge.java, create rotate message");
                Message message = new Message();
                message.what = RotateAndBreathe;
                mHandler.sendMessage(message);
            }
            mTextLastTime.setText(curInfo.getSearchTime(StringHelper.getCurLanguage(), StringHelper.getString(R.string.charge_lasttime)));

            // check is moved
            mTextChargeState.setText(StringHelper.getString(R.string.charge_state_fault));
            mTextChargeState.setTextColor(getResources().getColor(R.color.final_error_d20000));
            if (mTextChargeState.getY() < thresholdY283) {
                Log.e("Tobin", "Charge.java, animate, to FAULT, icon and state move to 283");
                int iOffset = thresholdY283 - (int) mTextChargeState.getY();
                AnimateYupAndAplha(imgChargingIcon, 1000, 0, 0, 1f, 1f, imgChargingIcon.getY(), imgChargingIcon.getY() + iOffset);
                AnimateYupAndAplha(mTextChargeState, 1000, 0, 0, 1f, 1f, mTextChargeState.getY(), mTextChargeState.getY() + iOffset);
            }

            mTextChargeEnergy.setVisibility(View.INVISIBLE);
            mtextChargeUnit.setVisibility(View.INVISIBLE);
            mTextChargeTimeTitle.setVisibility(View.INVISIBLE);
            mTextChargeTime.setVisibility(View.INVISIBLE);

            Log.e("Tobin", "Charge.java, mTextChargeSubState1.getAlpha(): " + mTextChargeSubState1.getAlpha());
            mTextChargeSubState1.setVisibility(View.VISIBLE);
            mTextChargeSubState1.setText(StringHelper.getString(R.string.charge_state_fault_subtitle1));
            mTextChargeSubState1.setTextColor(getResources().getColor(R.color.final_error_d20000));
            // The first subtitle fades in only if a previous transition left it fully transparent,
            // as the PREPARING2 slide does by fading it to 0.
            if (mTextChargeSubState1.getAlpha() == 0.0f) {
                AnimateAplha(mTextChargeSubState1, 1000, 0, 0, 0f, 1f);
            }
            mTextChargeSubState2.setVisibility(View.VISIBLE);
            mTextChargeSubState2.setText(StringHelper.getString(R.string.charge_state_fault_subtitle2));
            mTextChargeSubState2.setTextColor(getResources().getColor(R.color.final_error_d20000));

            mBtnCharge.setVisibility(View.INVISIBLE);
            mBtnCharge.setEnabled(false);
            progress_btn.setVisibility(View.INVISIBLE);

            imgChargingIcon.setImageResource(R.drawable.icon_fault);
            imgCharging.stopAnimate(); // only load once
            imgCharging.SetStatus(SETTING.CHARGE_STATE_FAULT);
            imgCharging.startAnimate(1000, 0);
        } else {
            Log.d("Tobin", "Charge.java, unknow state");
        }

        // Recorded after every branch, unknown states included, so the next call compares against
        // it.
        iPreviousState = iState;
    }

    /**
     * show dialog note to user
     * and select another charger
     *
     * @param strTitle
     * @param strContent
     */
    private void showDialogSelectAnotherCharger(String strTitle, String strContent) {
        // Dismissing the note returns to MainActivity through onBackPressed.
        LayoutHelper.showDialogNote(this, strTitle, strContent, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onBackPressed(); // back to device list
            }
        });
    }

    private void AnimateAplha(View v, int iDuration, int iLoopNum, long lStartTime, float fromA, float toA) {
        // An INFINITE loop count starts nothing here; callers pass 0, so each fade runs once.
        if (iLoopNum != ValueAnimator.INFINITE) {
            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v, "alpha", fromA, toA);
            oaAlpha.setDuration(iDuration);
            oaAlpha.setRepeatCount(iLoopNum);
            oaAlpha.setStartDelay(lStartTime);
            oaAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
            oaAlpha.start();
        }
    }

    /**
     * Animates the absolute "y" property, so fromY and toY are pixel positions as returned by
     * getY(), played together with the alpha change.
     */
    private void AnimateYupAndAplha(View v, int iDuration, int iLoopNum, long lStartTime, float fromA, float toA, float fromY, float toY) {
        if (iLoopNum != ValueAnimator.INFINITE) {
            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v, "alpha", fromA, toA);
            oaAlpha.setDuration(iDuration);
            oaAlpha.setRepeatCount(iLoopNum);
            oaAlpha.setStartDelay(lStartTime);
            oaAlpha.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator oaMoveY = ObjectAnimator.ofFloat(v, "y", fromY, toY);
            oaMoveY.setDuration(iDuration);
            oaMoveY.setRepeatCount(iLoopNum);
            oaMoveY.setStartDelay(lStartTime);
            oaMoveY.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(oaAlpha, oaMoveY); //Play oaAlpha and oaMoveY at the same time
            animatorSet.start();
        }
    }

    /**
     * rotationY turns the view about its vertical axis. Callers use two halves, 0→180° fading out
     * and then 180→360° fading in, so the new icon faces forward at the end.
     */
    private void AnimateRotateYAndAlpha(View v, int iDuration, int iLoopNum, long lStartTime, float fromA, float toA, float fromRotateY, float toRotateY) {
        if (iLoopNum != ValueAnimator.INFINITE) {
            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v, "alpha", fromA, toA);
            oaAlpha.setDuration(iDuration);
            oaAlpha.setRepeatCount(iLoopNum);
            oaAlpha.setStartDelay(lStartTime);
            oaAlpha.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator oaRotateY = ObjectAnimator.ofFloat(v, "rotationY", fromRotateY, toRotateY);
            oaRotateY.setDuration(iDuration);
            oaRotateY.setRepeatCount(iLoopNum);
            oaRotateY.setStartDelay(lStartTime);
            oaRotateY.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(oaAlpha, oaRotateY); //Play oaAlpha and oaRotateY at the same time
            animatorSet.start();
        }
    }

    /**
     * There is no INFINITE guard here. The previous set is cancelled first so only one rotation
     * drives imgCharging, and the new set is kept in CurAnimateSet for the state branches to end.
     */
    private void AnimateRotateAndAlpha(View v, int iDuration, int iLoopNum, long lStartTime, float fromA, float toA, float fromRotate, float toRotate) {
        if (CurAnimateSet != null) {
            CurAnimateSet.cancel();
        }

        ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v, "alpha", fromA, toA);
        oaAlpha.setDuration(iDuration);
        oaAlpha.setRepeatCount(iLoopNum);
        oaAlpha.setStartDelay(lStartTime);
        oaAlpha.setInterpolator(new AccelerateDecelerateInterpolator());

        // Callers pass 360→0, one full counter-clockwise turn per period, since positive View
        // rotation is clockwise.
        ObjectAnimator oaRotate = ObjectAnimator.ofFloat(v, "rotation", fromRotate, toRotate);
        oaRotate.setDuration(iDuration);
        oaRotate.setRepeatCount(iLoopNum);
        oaRotate.setStartDelay(lStartTime);
        oaRotate.setInterpolator(new AccelerateDecelerateInterpolator());

        CurAnimateSet = new AnimatorSet();
        CurAnimateSet.playTogether(oaAlpha, oaRotate); //Play oaAlpha and oaRotate at the same time
        CurAnimateSet.start();
    }

    /**
     * private class for repeat call info api
     */
    private class RunnableChargerInfo implements Runnable {
        @Override
        public void run() {
            // Reads only in manager mode or when bIsSameUser() holds. Otherwise nothing is posted
            // and the chain stops until another GetChargerInfo is sent by a tap, a resume or the
            // login broadcast.
            if (SETTING.LOGIN_MODE.equals(SETTING.MODE_MANAGER) || SETTING.bIsSameUser()) {
                Log.d("Tobin", "Charge.java, RunnableChargerInfo, time to get charge info");

                // Each poll runs on its own thread, so the lock keeps two reads from reaching the
                // service at once.
                lock.lock();
                // With no service, nothing is posted, which also ends the chain.
                if (mBluetoothLeService != null) {
                    ChargeInfo newChargeInfo = BluetoothLeManager.objGetChargerInfo(mBluetoothLeService);
                    if (newChargeInfo != null) {
                        // Stored before posting so the handler reads the new info when it runs
                        // updateChargeState.
                        SETTING.CUR_CHARGER_INFO = newChargeInfo;
                        Message message = new Message();
                        message.what = UpdateUIByInfo;
                        mHandler.sendMessage(message);
                    } else {
                        // A null read is treated as a lost link and routed to the once-only
                        // disconnect dialog.
                        Log.e("Tobin", "Charge.java, newChargeInfo is null!, will disconnect");
                        //jump to the disconnect page
                        Message message = new Message();
                        message.what = ShowBTConnectionFailedManually;
                        mHandler.sendMessage(message);
                    }
                }
                lock.unlock();
            } else {
                Log.e("Tobin", "Charge.java, RunnableChargerInfo, will NOT start timer, because is admin? " + SETTING.LOGIN_MODE.equals(SETTING.MODE_MANAGER) + ", is same user? " + SETTING.bIsSameUser());
            }
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case GetChargerInfo:
                    if (bStartTimer) {
                        // The Bluetooth read runs off the main thread; its result returns through
                        // UpdateUIByInfo.
                        new Thread(oneRunnableGetChargerInfo).start();
                    }
                    break;
                case UpdateUIByInfo: {
                    // update UI
                    updateChargeState(SETTING.CUR_CHARGER_INFO);

                    // The next read is queued only after this redraw, so the real interval is
                    // SETTING.CHARGER_STATUS ms plus the read time.
                    if (bStartTimer) {
                        if (!mHandler.hasMessages(GetChargerInfo)) {
                            Message messageGetChargerInfo = new Message();
                            messageGetChargerInfo.what = GetChargerInfo;
                            mHandler.sendMessageDelayed(messageGetChargerInfo, TimeToGetStatus); //start timer
                        }
                    }
                    break;
                }
                case CheckPreparingTimeOut: {
                    Log.d("Tobin", "Charge.java, MyHandler, CheckPreparingTimeOut");
                    // Checks the last polled state. Once it is no longer PREPARING the countdown
                    // ends without requeueing.
                    if (SETTING.CUR_CHARGER_INFO.getState() == SETTING.CHARGE_STATE_PREPARING) {
                        // still Preparing? cannot get charging or failed info
                        if (iPreparingTimeOut_countdown_count > 0) {
                            Log.d("Tobin", "Charge.java, MyHandler, CheckPreparingTimeOut, still preparing, count down: " + iPreparingTimeOut_countdown_count);

                            iPreparingTimeOut_countdown_count -= 1; // decrease the count
                            Message messageCheckPreparingTimeOut = new Message();
                            messageCheckPreparingTimeOut.what = CheckPreparingTimeOut;
                            mHandler.sendMessageDelayed(messageCheckPreparingTimeOut, iPreParingTimeOut_countdown_time); // count down
                        } else {
                            // Kept so the charging branch can dismiss it if charging starts after
                            // all.
                            dialogWaiting = LayoutHelper.showDialogWarningWithDialog(Charge.this, StringHelper.getString(R.string.charge_state_preparing_alert), "", null);
                        }
                    }
                    break;
                }
                case RotateAndBreathe: {
                    // Chooses the alpha range from the flags. When neither flag is set no turn
                    // starts, although the message is still requeued; the branches that clear both
                    // flags also remove the pending message.
                    if (bShouldRotate && bShouldBreathe) {
                        AnimateRotateAndAlpha(imgCharging, iCurRotate, 0, 0, 0.3f, 1f, 360, 0);
                    } else if (bShouldRotate && !bShouldBreathe) {
                        AnimateRotateAndAlpha(imgCharging, iCurRotate, 0, 0, 1f, 1f, 360, 0);
                    } else if (!bShouldRotate && bShouldBreathe) {
                        AnimateRotateAndAlpha(imgCharging, iCurRotate, 0, 0, 0.3f, 1f, 360, 0);
                    }
                    // build next message
                    Message messageRotateAndBreathe = new Message();
                    messageRotateAndBreathe.what = RotateAndBreathe;
                    // Delay equal to the turn length makes back-to-back turns.
                    mHandler.sendMessageDelayed(messageRotateAndBreathe, iCurRotate);
                    break;
                }
                case ShowBTConnectionFailedManually:
                    // Handles all disconnect causes once: it stops the broadcasts, disconnects and
                    // closes the service link, ends polling, then builds the dialog.
                    if (!bAlreadyShowConnectionFailed) {
                        bAlreadyShowConnectionFailed = true;
                        Log.d("Tobin", "Charger.java, mHandler, ShowBTConnectionFailedManually, show BT disconnect");
                        if (bIsRegister) {
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }

                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                        bStartTimer = false;
                        mHandler.removeMessages(GetChargerInfo);
                        mHandler.removeMessages(UpdateUIByInfo);

                        AlertDialog alertDialog = LayoutHelper.showBluetoothDisconnect_wo_show(Charge.this);
                        // A touch outside the dialog dismisses it.
                        alertDialog.setCanceledOnTouchOutside(true);
                        TextView textframe = (TextView)alertDialog.findViewById(android.R.id.message);
                        // The light typeface is applied only if the message view is found.
                        if(textframe != null) {
                            textframe.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                        }
                        // The dialog is shown only while the activity is not finishing.
                        if (!isFinishing()) {
                            alertDialog.show();
                        }
                    }
                    break;
            }
        }
    }
}
