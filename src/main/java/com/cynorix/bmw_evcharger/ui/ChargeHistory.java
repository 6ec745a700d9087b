/*
 * Shows the charge history stored on a connected charger: it downloads the history over the BLE
 * service each time the screen resumes and lists it newest first under month headers. onResume
 * schedules an UpdateHistory message on mHandler, and the handler starts loadAllHistoryData. That
 * method's background task reads encrypted 144-byte blocks, decrypts them, parses 18-byte records
 * into HistoryData and posts RenderHistoryAll, which sorts and renders the list. The tabs filter
 * the shared HistoryData into AfterFilterHistoryData, which the floating button exports as a CSV
 * file. A receiver registered from onResume to onPause watches for this device's GATT disconnect
 * and for Bluetooth turning off, and the service binding made in onCreate is released on back or
 * destroy.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.ChargeHistory_Adapter;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.tool.AESHelper;
import com.cynorix.bmw_evcharger.tool.CRC16;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChargeHistory extends AppCompatActivity {
    /**
     * Message codes handled by mHandler: UpdateHistory starts a download, RenderHistoryAll shows
     * the finished download, and ShowBTConnectionFailedManually tears down the BLE link and shows
     * the disconnect dialog.
     */
    public static final int UpdateHistory = 1;
    public static final int RenderHistoryAll = 2;
    public static final int ShowBTConnectionFailedManually = 3;
    private Handler mHandler;
    private ListView HistoryDataListView;
    private FloatingActionButton fab;
    private ImageButton mMoreBtn;
    private ImageButton mBackBtn;
    private TextView mTextTitle2;
    /**
     * Text size of the tab labels, captured from the first tab callback; 0 means not captured yet.
     * Later callbacks re-apply it so that changing the typeface does not leave tabs at different
     * sizes.
     */
    private float tabLayoutTextSize = 0;
    private TabLayout tabLayout;
    /**
     * Every parsed record whose account matches the logged-in user, in no set order until it is
     * sorted; it is cleared at the start of each download.
     */
    private List<ChargeHistory_Item> HistoryData = new ArrayList<ChargeHistory_Item>();
    /**
     * The list currently rendered and exported to CSV; when the "all" tab is active it is the
     * HistoryData list itself, not a copy.
     */
    private List<ChargeHistory_Item> AfterFilterHistoryData = new ArrayList<ChargeHistory_Item>();
    private ChargeHistory_Adapter HistoryAdapter;
    /**
     * Used only to format times in the filter log lines.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
    /**
     * Comes from the launching intent's "DeviceName" extra; it forms both the device-specific
     * disconnect action and the CSV file name prefix.
     */
    private String strDeviceName = "";
    private AlertDialog dialogWaiting = null;
    /**
     * True from the moment a download starts until it is rendered or cancelled; it keeps a second
     * UpdateHistory from starting an overlapping download.
     */
    private boolean bIsGettingHistory = false;
    /**
     * Set by dismissing the wait dialog; the background task checks it before each block read and
     * each record parse and returns early when it is set.
     */
    private boolean bCancelGetHistory = false;
    private boolean bIsBinded = false;
    private boolean bIsRegister = false;
    /**
     * Latches on the first disconnect or Bluetooth-off event so that the disconnect dialog appears
     * only once for this activity instance.
     */
    private boolean bIsDisconnected = false;
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_charge_history);
        // The result of bindService is stored at once, so bIsBinded is true even before
        // onServiceConnected runs.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bIsBinded = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Read here, before onResume builds the intent filter, because the disconnect action name
        // ends with this device name.
        strDeviceName = this.getIntent().getStringExtra("DeviceName");

        mTextTitle2 = (TextView) toolbar.findViewById(R.id.tvTitle2);
        mTextTitle2.setText(StringHelper.getString(R.string.charger_menu_charge_history));
        mTextTitle2.setVisibility(View.VISIBLE);
        mTextTitle2.setTextColor(Color.WHITE);

        mMoreBtn = (ImageButton) toolbar.findViewById(R.id.more);
        mMoreBtn.setVisibility(View.INVISIBLE);
        mBackBtn = (ImageButton) toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);

        /*Setup the Tab layout in the second layer*/
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_all)));
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_oneweek)));
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_twoweeks)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("Max", "on tab selected, position: " + tab.getPosition() + ", text: " + tab.getText());
                // Reaches the tab's label by its view position: child 0 of the TabLayout is the
                // tab strip, and child 1 of each tab view is taken as its TextView.
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                float fontSize = tabTextView.getTextSize();
                tabTextView.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                // On the first callback the current size is recorded; afterwards any tab whose
                // size drifted is set back to it in pixels.
                if (tabLayoutTextSize == 0f) {
                    tabLayoutTextSize = fontSize;
                } else if (tabLayoutTextSize != fontSize) {
                    Log.d("Max", "set text size to " + tabLayoutTextSize);
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                }

                int tabPosition = tab.getPosition();
                int filterMins;
                Calendar filterTime = Calendar.getInstance();
                // Tab 1 steps back 144 hours (6 days) and tab 2 steps back 312 hours (13 days);
                // tab 0 leaves filterTime null, which means no filter. Example: at 10:00 on the
                // 20th, tab 1 gives 10:00 on the 14th, then midnight of the 14th, so today plus
                // the six days before it are kept.
                if (tabPosition == 1) {
                    filterMins = -60 * 144;
                    filterTime.add(Calendar.MINUTE, filterMins);
                } else if (tabPosition == 2) {
                    filterMins = -60 * 312;
                    filterTime.add(Calendar.MINUTE, filterMins);
                } else {
                    filterTime = null;
                }
                if (filterTime != null) {
                    int year = filterTime.get(Calendar.YEAR);
                    int month = filterTime.get(Calendar.MONTH);
                    int date = filterTime.get(Calendar.DATE);
                    // set() clears hour, minute and second; getFilterHistoryData clears the
                    // milliseconds, so an entry stamped 00:00 on the boundary day is kept.
                    filterTime.set(year, month, date, 0, 0, 0);
                    Log.d("Max", "ChargeHistory, set filter time: year: " + year + ", Month: " + month + ", Day: " + date);
                }

                // The filtered list is rebuilt from HistoryData on every tab change, so switching
                // tabs never needs a new download.
                AfterFilterHistoryData = getFilterHistoryData(filterTime);
                renderList(AfterFilterHistoryData);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("Max", "on tab Unselected, position: " + tab.getPosition() + ", text: " + tab.getText());
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                tabTextView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                float fontSize = tabTextView.getTextSize();
                if (tabLayoutTextSize == 0f) {
                    tabLayoutTextSize = fontSize;
                } else if (tabLayoutTextSize != fontSize) {
                    Log.d("Max", "set text size to " + tabLayoutTextSize);
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("Max", "on tab Reselected, position: " + tab.getPosition() + ", text: " + tab.getText());
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                tabTextView.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                float fontSize = tabTextView.getTextSize();
                if (tabLayoutTextSize == 0f) {
                    tabLayoutTextSize = fontSize;
                } else if (tabLayoutTextSize != fontSize) {
                    Log.d("Max", "set text size to " + tabLayoutTextSize);
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                }
            }
        });

        HistoryDataListView = (ListView) findViewById(R.id.HistoryMenu);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                SimpleDateFormat downloadFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                String fileName = strDeviceName + "_" + downloadFormat.format(now.getTime()) + ".csv";
                Log.d("Max", "download file name: " + fileName);

                List<String[]> data = new ArrayList<String[]>();

                data.add(new String[]{"Account", "Time", "Duration", "Energy"});
                if (AfterFilterHistoryData.size() > 0) {
                    for (int i = 0; i < AfterFilterHistoryData.size(); i++) {
                        ChargeHistory_Item historyItem = AfterFilterHistoryData.get(i);
                        data.add(new String[]{historyItem.getAccount(), historyItem.getItemTimeString(), historyItem.getTime(), historyItem.getEnergy()});
                    }
                }

                try {
                    File targetFile = new File(getFilesDir(), fileName);
                    // Uses comma as separator, double quote as both quote and escape character,
                    // and a newline as line end.
                    CSVWriter csvWriter = new CSVWriter(new FileWriter(targetFile.getAbsolutePath()), ',', '\"', '\"', "\n");
                    csvWriter.writeAll(data);
                    csvWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Max", "download file exception as follows: ");
                    Log.d("Max", e.getMessage());
                    // On a write error, any partly written file is deleted so that the existence
                    // check below reports failure.
                    File targetFile = new File(getFilesDir(), fileName);
                    targetFile.delete();
                }

                File file = new File(getFilesDir(), fileName);
                // Success is judged only by the file existing; the failure dialog offers a retry
                // that clicks this button again.
                if (file.exists()) {
                    showDialogSuccessfully(StringHelper.getString(R.string.charger_history_download_success), "");
                    Log.d("Max", "download file exist");
                } else {
                    showDialogFailed(StringHelper.getString(R.string.charger_history_download_faild));
                    Log.d("Max", "download file doesn't exist");
                }
            }
        });
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UpdateHistory:
                        // A request that arrives while a download is in progress is ignored, not
                        // queued.
                        if (bIsGettingHistory == false) {
                            bIsGettingHistory = true;
                            bCancelGetHistory = false;
                            Log.d("Max", "ChargeHistory, get history from charger");
                            loadAllHistoryData();
                        } else {
                            Log.d("Max", "ChargeHistory, already downloading history");
                        }
                        break;
                    case RenderHistoryAll:
                        Log.d("Max", "ChargeHistory, after load history, got " + HistoryData.size() + " data");
                        // Clearing the flag here lets the next onResume start a new download.
                        bIsGettingHistory = false;
                        AfterFilterHistoryData = sortHistoryData(HistoryData);
                        renderList(AfterFilterHistoryData);
                        break;
                    case ShowBTConnectionFailedManually:
                        // Stops listening and closes the BLE link before showing the dialog, and
                        // skips showing it if the activity is already finishing.
                        if (bIsRegister) {
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                        AlertDialog dialogBTConnectionFailed = LayoutHelper.showBluetoothDisconnect_wo_show(ChargeHistory.this);
                        dialogBTConnectionFailed.setCanceledOnTouchOutside(true);
                        TextView txtMessageBTConnectionFailed = (TextView) dialogBTConnectionFailed.findViewById(android.R.id.message);
                        if (txtMessageBTConnectionFailed != null) {
                            txtMessageBTConnectionFailed.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                        }
                        if (!isFinishing()) {
                            dialogBTConnectionFailed.show();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /*BLE Related*/
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Max", "ChargeHistory onResume");
        // The flag pairs this registration with the unregister in onPause or in the Bluetooth-off
        // handler, so the receiver is never registered twice.
        if (bIsRegister == false) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // Closes a wait dialog left over from an earlier visit before a new download opens its
        // own.
        if (dialogWaiting != null)
            LayoutHelper.closeDialogProgress(dialogWaiting);
        // The download starts 200 ms later through the handler, so it runs after resume finishes
        // and passes through the same in-progress guard.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = UpdateHistory;
                mHandler.sendMessage(msg);
            }
        }, 200);

        //Restore the selected tab when back to this activity from other pages
        tabLayout.getTabAt(0).select();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Max", "ChargeHistory.java, onPause");
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Max", "ChargeHistory.java, onDestroy");
        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Max", "ChargeHistory.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);
        // Unbinds only while still bound and the service is still running; clearing the flag stops
        // onBackPressed and onDestroy from unbinding twice.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Max", "ChargeHistory, onBackPressed unbind");
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
        super.onBackPressed();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("Max", "ChargeHistory.java, onServiceConnected");
            // The binder is cast to the service's LocalBinder, so this connection works only with
            // that same service class.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (mBluetoothLeService.bIsConnected()) {
                Log.d("Max", "ChargeHistory.java, onServiceConnected, already connected to BLE to: " + SETTING.CUR_CONNECT_ADDRESS);
            }

            // bIsBinded was already set when bindService succeeded, so onBackPressed and onDestroy
            // unbind whether or not the service has a BLE connection.
            if (mBluetoothLeService.bIsConnected()) {
                bIsBinded = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Max", "ChargeHistory.java, mServiceConnection, onServiceDisconnected");
            // Drops the service reference so the Bluetooth-off path skips disconnect and close.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String strData = intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA");
            Log.e("Max", "ChargeHistory.java, mGattUpdateReceiver, get action: " + action + ", with value: " + strData);
            // Only the disconnect broadcast for this activity's device name matches; the dialog is
            // shown straight away rather than through the handler.
            if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName).equals(action)) {
                Log.d("Max", "ChargeHistory.java, mGattUpdateReceiver, jump to charger list");
                if (bIsDisconnected == false) {
                    bIsDisconnected = true;
                    LayoutHelper.showBluetoothDisconnect(ChargeHistory.this);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_OFF acts, by posting ShowBTConnectionFailedManually once; the other
                // states are only logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (bIsDisconnected == false) {
                            bIsDisconnected = true;
                            Log.d("Max", "ChargeHistory.java, mGattUpdateReceiver, BT state changed: Bluetooth off");
                            Message msg = new Message();
                            msg.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(msg);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Max", "ChargeHistory.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Max", "ChargeHistory.java, mGattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Max", "ChargeHistory.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    /**
     * Matches the receiver's two branches: the device-specific disconnect action and the adapter
     * state change.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void renderList(List<ChargeHistory_Item> data) {
        // Expects input sorted newest first, so each month forms one run. A header item (first
        // argument true) is inserted before each run. Example: Mar, Mar, Feb -> [Mar header, Mar,
        // Mar, Feb header, Feb]. Headers go by year and month.
        List<ChargeHistory_Item> renderData = new ArrayList<ChargeHistory_Item>();
        String bufMonth = "";
        for (int i = 0; i < data.size(); i++) {
            ChargeHistory_Item item = data.get(i);

            // The key is year and month together, so the same month in two different years gets
            // two separate headers.
            if (!TextUtils.equals(item.getYear() + "-" + item.getMonth(), bufMonth)) {
                bufMonth = item.getYear() + "-" + item.getMonth();
                renderData.add(new ChargeHistory_Item(true, "", item.getMonth(), "", "", "", "", "", "", "", ""));
                renderData.add(item);
            } else {
                renderData.add(item);
            }
        }

        // A new adapter is built for each render, replacing the whole list instead of updating it
        // in place.
        HistoryAdapter = new ChargeHistory_Adapter(getBaseContext(), renderData);
        HistoryDataListView.setAdapter(HistoryAdapter);
    }

    /**
     * Opens a wait dialog whose dismissal cancels the download, clears HistoryData and runs the
     * BLE reads and parsing off the UI thread.
     */
    public void loadAllHistoryData() {
        if (dialogWaiting != null)
            LayoutHelper.closeDialogProgress(dialogWaiting);
        dialogWaiting = LayoutHelper.showDialogProgress(this, StringHelper.getString(R.string.login_please_wait), false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bCancelGetHistory = true;
                Log.d("Max", "ChargeHistory, cancel get history");
            }
        });

        HistoryData.clear();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                int get_history_count = 300;
                Log.d("Max", "ChargeHistory, start to get history (" + get_history_count + ")");
                /*
                    Record layout after decryption (offset within an 18-byte record):
                    0     Idx (2 Byte)
                    2     Year (1 Byte)             Year = byte2 * 100 + byte3, Ex: 0x14 0x14 -> 2020
                    3     Year (1 Byte)
                    4     Month (1 Byte)
                    5     Day (1 Byte)
                    6     Hour (1 Byte)
                    7     Minute (1 Byte)
                    8     Account - ID (6 Byte)
                    14    Time (2 Byte)
                    16    Energy (2 Byte)           Energy is divided by 10 for kWh
                * */
                //Each data is 18 bytes for get_history_count times

                //For AES encrypt, target_bytes_length must be the multiple of 16
                int target_bytes_length = (get_history_count / 8 + 1) * 8 * 18;
                byte[] bufStartHistory = new byte[target_bytes_length];
                // The session is re-established once before the block reads start.
                BluetoothLeManager.LoginAgain(mBluetoothLeService);
                // Block j selects history index j*8+1 (1, 9, 17 ... 297) and then reads, so each
                // reply holds the 8 records that start at that index; the select must come before
                // the read.
                for (int j = 0; j < target_bytes_length / 144; j++) {
                    if (bCancelGetHistory == true) {
                        return null;
                    }
                    String strSetIndexresult = BluetoothLeManager.strSetHistoryIndex(mBluetoothLeService, j * 8 + 1);
                    Log.d("Max", "ChargeHistory, index: " + (j * 8 + 1) + ", strSetIndexresult: " + strSetIndexresult);
                    byte[] bytesReply = BluetoothLeManager.bytesGetHistoryData(mBluetoothLeService);

                    byte[] bufAfterAES = new byte[144];
                    // The reply carries 3 leading bytes before the 144-byte encrypted payload, so
                    // bytesReply must be at least 147 bytes long.
                    System.arraycopy(bytesReply, 3, bufAfterAES, 0, 144);

                    byte[] afterDecrypt = AESHelper.decrypt(bufAfterAES, "AES_KEY_PLACEHOLDER_000000000000");

                    Log.d("Max", "ChargeHistory, index: " + (j * 8 + 1) + ", get history: " + CRC16.strByteToString(afterDecrypt));
                    // Decrypted block j is placed at offset j*144, so record k of the whole
                    // download starts at k*18.
                    System.arraycopy(afterDecrypt, 0, bufStartHistory, j * 8 * 18, 144);
                }

                for (int j = 0; j < get_history_count; j++) {
                    if (bCancelGetHistory == true) {
                        return null;
                    }
                    byte[] bytesIdx = new byte[2];

                    byte[] bytesYear_1 = new byte[1];
                    byte[] bytesYear_2 = new byte[1];

                    byte[] bytesMonth = new byte[1];

                    byte[] bytesDay = new byte[1];

                    byte[] bytesHour = new byte[1];

                    byte[] bytesMinutes = new byte[1];

                    // Eight bytes are allocated for a six-byte ID: the six ID bytes are copied to
                    // offset 2 and the first two stay zero, giving bytesToLong the 8 bytes it is
                    // passed.
                    byte[] bytesAccountID_byte = new byte[8];

                    byte[] bytesTime = new byte[2];

                    byte[] bytesEnergy = new byte[2];
                    System.arraycopy(bufStartHistory, (j * 18), bytesIdx, 0, 2);
                    System.arraycopy(bufStartHistory, (j * 18) + 2, bytesYear_1, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 3, bytesYear_2, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 4, bytesMonth, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 5, bytesDay, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 6, bytesHour, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 7, bytesMinutes, 0, 1);
                    System.arraycopy(bufStartHistory, (j * 18) + 8, bytesAccountID_byte, 2, 6);
                    System.arraycopy(bufStartHistory, (j * 18) + 14, bytesTime, 0, 2);
                    System.arraycopy(bufStartHistory, (j * 18) + 16, bytesEnergy, 0, 2);

                    Log.d("Max", "ChargeHistory, get history index: " + j + ", idx: " + CRC16.strByteToString(bytesIdx) + ", year: " + CRC16.strByteToString(bytesYear_1) + CRC16.strByteToString(bytesYear_2) + ", month: " + CRC16.strByteToString(bytesMonth) + ", day: " + CRC16.strByteToString(bytesDay) + ", hour: " + CRC16.strByteToString(bytesHour) + ", minute: " + CRC16.strByteToString(bytesMinutes) + ", id: " + CRC16.strByteToString(bytesAccountID_byte) + ", totaltime: " + CRC16.strByteToString(bytesTime) + ", totalenergy: " + CRC16.strByteToString(bytesEnergy));
                    short resultIdx = CRC16.bytesToShort(bytesIdx);
                    short resultYear_1 = bytesYear_1[0];
                    short resultYear_2 = bytesYear_2[0];
                    // The two year bytes are signed Java bytes multiplied out, for example 20 and
                    // 24 give 2024.
                    int fullYear = resultYear_1 * 10 * 10 + resultYear_2;
                    short month = bytesMonth[0];
                    short day = bytesDay[0];
                    short hour = bytesHour[0];
                    short minutes = bytesMinutes[0];
                    long resultAccountID = CRC16.bytesToLong(bytesAccountID_byte);
                    int resultTime = CRC16.bytesToShort(bytesTime);
                    // Time and energy come from bytesToShort and are widened to int; an energy of
                    // 125 is shown as "12.5" kWh through resultEnergy * 0.1 and "%.1f".
                    int resultEnergy = CRC16.bytesToShort(bytesEnergy);
                    Log.d("Max", "ChargeHistory, get history index: " + j + ", idx: " + resultIdx + ", year: " + fullYear + ", month: " + month + ", day: " + day + ", hour: " + hour + ", minute: " + minutes + ", id: " + resultAccountID + ", totaltime: " + resultTime + ", totalenergy: " + resultEnergy);
                    // Slots whose index is zero or negative are skipped, and so is any record
                    // whose account ID, as a decimal string, is not the logged-in user's string.
                    if (resultIdx > 0) {
                        if (SETTING.USER_LOGIN_STRING.equals(String.valueOf(resultAccountID))) {
                            Log.d("Max", "ChargeHistory, add " + String.valueOf(resultAccountID) + " history");
                            // Hour and minute are zero-padded, so 7 and 5 become "07:05".
                            HistoryData.add(new ChargeHistory_Item(false, String.valueOf(fullYear), String.valueOf(month), String.valueOf(day), String.valueOf(resultAccountID), String.format("%02d", hour) + ":" + String.format("%02d", minutes), String.valueOf(resultTime), StringHelper.getString(R.string.charge_time), String.format("%.1f", (resultEnergy * 0.1)), "kWh", ""));
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The wait dialog is closed whether the task finished or was cancelled. Rendering
                // is requested only when it was not cancelled; a cancelled download ends here, so
                // a later UpdateHistory can start a new one.
                LayoutHelper.closeDialogProgress(dialogWaiting);
                if (bCancelGetHistory == false) {
                    Message msg = new Message();
                    msg.what = RenderHistoryAll;
                    mHandler.sendMessage(msg);
                } else {
                    // Clearing the flag is needed here because RenderHistoryAll, which normally
                    // clears it, is not sent after a cancel.
                    bIsGettingHistory = false;
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sorts the given list in place, newest item time first with equal times left as ties, and
     * returns that same list object.
     */
    public List<ChargeHistory_Item> sortHistoryData(List<ChargeHistory_Item> chargeHistoryItems) {
        Collections.sort(chargeHistoryItems, new Comparator<ChargeHistory_Item>() {
            @Override
            public int compare(ChargeHistory_Item item1, ChargeHistory_Item item2) {
                return item1.getItemTime().getTimeInMillis() > item2.getItemTime().getTimeInMillis() ? -1 :
                        item1.getItemTime().getTimeInMillis() < item2.getItemTime().getTimeInMillis() ? 1 : 0;
            }
        });
        return chargeHistoryItems;
    }

    /**
     * Sorts HistoryData in place and keeps items whose time is at or after filterTime; a null
     * filterTime returns HistoryData itself. Zeroing the milliseconds here makes the cutoff
     * exactly midnight of the boundary day.
     */
    public List<ChargeHistory_Item> getFilterHistoryData(Calendar filterTime) {
        List<ChargeHistory_Item> filterData = new ArrayList<ChargeHistory_Item>();
        List<ChargeHistory_Item> sortedHistoryData = sortHistoryData(HistoryData);
        if (filterTime != null) {
            filterTime.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < sortedHistoryData.size(); i++) {
                Log.d("Max", "[" + i + "/" + sortedHistoryData.size() + "] target time: " + format.format(filterTime.getTime()) + ", cur time: " + format.format(sortedHistoryData.get(i).getItemTime().getTime()));

                // Entries at or after the filter time are kept.
                if (sortedHistoryData.get(i).getItemTime().getTimeInMillis() >= filterTime.getTimeInMillis()) {
                    filterData.add(sortedHistoryData.get(i));
                    Log.d("Max", "Add!");
                }
            }
        } else {
            // No copy is made, so the returned list changes whenever HistoryData changes.
            filterData = sortedHistoryData;
        }

        return filterData;
    }

    private void showDialogSuccessfully(String title, String msg) {
        LayoutHelper.showDialogSuccessfully(this, title, msg);
    }

    /**
     * Shows a warning dialog with a title and message and no retry; the one-argument form below
     * offers a retry instead.
     */
    private void showDialogFailed(String title, String msg) {
        LayoutHelper.showDialogWarning(this, title, msg);
    }

    private void showDialogFailed(String title) {
        // The retry button re-runs the whole export by clicking the floating button, and the
        // cancel button only closes the dialog.
        LayoutHelper.showAlertDialogWithButton(this, title, StringHelper.getString(R.string.charger_history_download_retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("Max", "ChargeHistory, positive btn, retry download");
                        fab.performClick();
                    }
                },
                StringHelper.getString(R.string.charger_history_download_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("Max", "ChargeHistory, negative btn");
                    }
                }, null, true);
    }
}
