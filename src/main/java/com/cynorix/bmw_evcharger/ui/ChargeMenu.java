/*
 * Builds the charge menu's rows and, on a tap, opens the matching screen with the device name
 * passed along. Labels and target classes sit in two lists kept in step, so a tapped position
 * picks both. A tap is handled on a background thread because building the intent may query the
 * charger through the bound BluetoothLeService, and startActivity is then posted back to the main
 * thread. SETTING.CLICK_MENU blocks further taps until onResume clears it. While the screen is
 * resumed, a receiver shows the disconnect notice once, either on this device's GATT disconnect
 * broadcast or when Bluetooth is switched off.
 */
package com.cynorix.bmw_evcharger.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.ChargeMenuListView_Adapter;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeMenuListView_Item;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
import com.cynorix.bmw_evcharger.tool.CRC16;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The charge menu behind the Charge screen's gear button. Its rows open the history, user
 * management (admin only), the own password change and the firmware upgrade.
 */
public class ChargeMenu extends AppCompatActivity {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; BluetoothLeManager then
     * returns empty results, so getUserList gives an empty list and each version read gives
     * "0000".
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Index i of MenuData is the row shown at position i and index i of MenuTarget the screen it
     * opens; only addItem adds to either, and it adds to both.
     */
    private List<ChargeMenuListView_Item> MenuData = new ArrayList<ChargeMenuListView_Item>();
    private List<Class<?>> MenuTarget = new ArrayList<Class<?>>();

    private String strDeviceName = "";
    /**
     * True only between onServiceConnected and onServiceDisconnected, so onDestroy unbinds only a
     * live binding.
     */
    private boolean bIsBinded = false;
    /**
     * Once set, further disconnect or Bluetooth-off broadcasts show nothing, so the notice appears
     * once per screen.
     */
    private boolean bIsDisconnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_charge_menu);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous, so a tap that comes before onServiceConnected queries a null
        // service.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        strDeviceName = getIntent().getStringExtra("DeviceName");

        TextView mTextTitle = (TextView) toolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setVisibility(View.VISIBLE);
        mTextTitle.setText(StringHelper.getString(R.string.charge_menu_title));
        mTextTitle.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        ImageButton mMoreBtn = (ImageButton) toolbar.findViewById(R.id.more);
        mMoreBtn.setVisibility(View.GONE);
        ImageButton mBackBtn = (ImageButton) toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);

        // strLogin sets LOGIN_MODE to MODE_MANAGER for role 1. Row positions follow this: an admin
        // gets history 0, user management 1, password 2, firmware 3; a user gets history 0,
        // password 1, firmware 2.
        boolean bManager = SETTING.LOGIN_MODE.equals(SETTING.MODE_MANAGER);
        addItem(R.string.charger_menu_charge_history, bManager ? ChargeHistoryAdmin.class : ChargeHistory.class);
        if (bManager) {
            addItem(R.string.user_management_title, UserManagement.class);
        }
        addItem(R.string.charger_password_title_change, PasswordManagement.class);
        addItem(R.string.firmware_upgrade_title, FirmwareUpgrade.class);

        ListView menuList = (ListView) findViewById(R.id.ChargeMenuList);
        menuList.setAdapter(new ChargeMenuListView_Adapter(this, MenuData));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The flag is static and stays set until onResume runs again, so a second tap
                // while the first is still being prepared is dropped.
                if (SETTING.CLICK_MENU) {
                    return;
                }
                SETTING.CLICK_MENU = true;
                // intentFor may send several charger commands, each waiting up to the time-out,
                // which must not block the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = intentFor(MenuTarget.get(position));
                        // startActivity runs on the main thread through the handler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void addItem(int resId, Class<?> target) {
        MenuData.add(new ChargeMenuListView_Item(ChargeMenuListView_Item.MODE_ITEM, StringHelper.getString(resId), "", "", true));
        MenuTarget.add(target);
    }

    /**
     * Runs off the UI thread: the password change needs the account's user slot, and the firmware
     * upgrade the charger's versions, both read from the charger.
     */
    private Intent intentFor(Class<?> target) {
        Intent intent = new Intent();
        intent.setClass(ChargeMenu.this, target);
        intent.putExtra("DeviceName", strDeviceName);
        // The password screen needs the account as a number and its user slot index on the
        // charger.
        if (target == PasswordManagement.class) {
            long account;
            short idx = 0;
            if (SETTING.USER_LOGIN_STRING.equals("admin")) {
                // The admin account is the bytes of the string "admin" read big-endian as a long,
                // 0x61646D696E, and keeps slot index 0.
                account = CRC16.bytesToLong(SETTING.USER_LOGIN_STRING.getBytes());
            } else {
                // Other accounts are read as decimal, e.g. "12345678901" becomes 12345678901L, and
                // matched against the slots listed by the charger. Without a match idx stays 0;
                // when several slots match, the last one wins.
                account = Long.valueOf(SETTING.USER_LOGIN_STRING);
                for (UserListview_Item user : BluetoothLeManager.getUserList(mBluetoothLeService)) {
                    if (user.getAccountLong() == account) {
                        idx = user.getChargerIndex();
                    }
                }
            }
            intent.putExtra("Mode", "change_confirm");
            intent.putExtra("Account", String.valueOf(account));
            intent.putExtra("ChargerIdx", String.valueOf(idx));
        } else if (target == FirmwareUpgrade.class) {
            // Upper case turns the reply's lowercase hex into e.g. "010A".
            String strBLEFW = BluetoothLeManager.strGetBLEFWVersion(mBluetoothLeService).toUpperCase();
            String strMCUVer = BluetoothLeManager.strGetChargerFWVersion(mBluetoothLeService).toUpperCase();
            // The first hex digit is dropped, the second becomes the major part and the last two
            // the minor: "010A" gives "1.0A", the form bStartUpgradeMCUBLE parses; an unread
            // "0000" gives "0.00".
            SETTING.FW_BLE_VER = strBLEFW.substring(1, 2) + "." + strBLEFW.substring(2);
            SETTING.FW_MCU_VER = strMCUVer.substring(1, 2) + "." + strMCUVer.substring(2);
        }
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the opened screen lifts the tap lock; the receiver listens only while
        // this screen is in front.
        SETTING.CLICK_MENU = false;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bound and the service still runs.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder hands out the service object itself, which is used directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            bIsBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Quill", "ChargeMenu.java, onServiceDisconnected");
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the STATE_OFF value counts; other adapter state changes, such as turning off,
            // are ignored.
            boolean bBluetoothOff = BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF;
            // The action must match the one in makeGattUpdateIntentFilter exactly, including the
            // device name suffix.
            if ((("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName).equals(action) || bBluetoothOff)
                    && !bIsDisconnected) {
                bIsDisconnected = true;
                LayoutHelper.showBluetoothDisconnect(ChargeMenu.this);
            }
        }
    };

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
}
