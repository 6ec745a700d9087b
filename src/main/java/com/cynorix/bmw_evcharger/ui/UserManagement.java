/*
 * Shows and edits the charger's user accounts over a bound Bluetooth LE service: onCreate binds
 * the service and builds the toolbar and list, and onResume registers a receiver and then either
 * re-reads the list from the charger after a two-second wait or copies the shared
 * SETTING.USER_LIST. User actions (add, long-click reset or delete, Bluetooth loss) become Message
 * codes handled on the main thread by MyHandler. UserData holds the full list and FilteredUserData
 * the rows the adapter shows; search narrows only the second list. Flags guard receiver
 * registration and service binding so each is undone at most once, from onPause, onDestroy, back
 * navigation or the Bluetooth-off path.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.UserListView_Adapter;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserManagement extends AppCompatActivity {
    /**
     * These codes are Message.what values for mHandler; ResetAccount (0) and DeleteAccount (1)
     * must stay equal to the positions of the reset and delete entries in actionArray, because the
     * action dialog sends its clicked position directly as the message code.
     */
    public static final int ResetAccount   = 0x00;
    public static final int DeleteAccount  = 0x01;
    public static final int AddAccount     = 0x02;
    public static final int UpdateUser     = 0x03;
    public static final int ShowBTConnectionFailedManually   = 0x04;

    private ListView UserDataListView;

    /**
     * UserData is the full list copied from SETTING.USER_LIST; FilteredUserData backs the adapter
     * and is cleared and refilled from UserData by search, so the two must be rebuilt together
     * whenever the source list changes.
     */
    private List<UserListview_Item> UserData           = new ArrayList<UserListview_Item>();
    private List<UserListview_Item> FilteredUserData   = new ArrayList<UserListview_Item>();
    private UserListView_Adapter    UserAdapter;

    private AlertDialog userDialog;

    private String strDeviceName              = "";
    /**
     * Order matters: index 0 is reset and index 1 is delete, matching ResetAccount and
     * DeleteAccount.
     */
    private String[] actionArray              = {StringHelper.getString(R.string.user_management_reset), StringHelper.getString(R.string.user_management_delete)};

    private DialogInterface.OnClickListener btnUserCancelOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (userDialog != null) {
                if (userDialog.isShowing())
                    userDialog.dismiss();
            }
        }
    };

    private Handler              mHandler;
    /**
     * Set by the long-click handler from the pressed row and read later by the reset and delete
     * branches of MyHandler, so they describe the last row long-pressed.
     */
    private long                 curSelectAccount    = 0L;
    private short                curSelectChargerIdx = 0;

    private BluetoothLeService   mBluetoothLeService;
    private AlertDialog          dialogWaiting             = null;
    /**
     * Loaded from the "Refresh" intent extra on every onResume; true means the list is fetched
     * from the charger instead of copied from SETTING.USER_LIST.
     */
    private boolean              bShouldRefreshUser        = true;
    private boolean              bIsSearchMode             = false;
    /**
     * bIsBinded and bIsRegister record whether unbindService and unregisterReceiver are still
     * owed; each undo path checks and clears them so the platform never sees a second unbind or
     * unregister.
     */
    private boolean              bIsBinded                 = false;
    private boolean              bIsRegister              = false;
    /**
     * Set on the first disconnect or Bluetooth-off event and never cleared, so at most one
     * disconnect dialog is raised during this activity's life.
     */
    private boolean              bIsDisconnected           = false;


    private TextView             mTextTitle;
    private ImageButton          mBackBtn;
    private ImageButton          mAddBtn;
    private ImageButton          mSearchBtn;
    private EditText             mSearchText;
    private Toolbar              mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_user_management);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // bindService returns whether binding started; that result, not a live BLE link, decides
        // whether onDestroy and onBackPressed later unbind.
        bIsBinded = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mToolbar = (Toolbar) findViewById(R.id.actionBar);
        mToolbar.setTitle("");
        mToolbar.setBackgroundColor(getResources().getColor(R.color.final_black_background_222426));
        setSupportActionBar(mToolbar);

        // Needed before onResume registers the receiver, because the disconnect action string is
        // built from this name.
        strDeviceName = getIntent().getStringExtra("DeviceName");

        mTextTitle = (TextView) mToolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setText(StringHelper.getString(R.string.user_management_title));
        mTextTitle.setVisibility(View.VISIBLE);

        mAddBtn = (ImageButton) mToolbar.findViewById(R.id.more);
        mAddBtn.setVisibility(View.VISIBLE);
        mAddBtn.setImageResource(R.drawable.nav_icon_add);

        int pxval = (int) LayoutHelper.dpToPx(UserManagement.this, 11);
        mAddBtn.setPadding(0, 0, pxval, 0);

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button doubles as a clear-search button in search mode (renderToolbar
                // swaps its icon).
                if (!bIsSearchMode) {
                    // Twenty is the account capacity also shown as "n / 20" by updatePeopleCnt;
                    // adding is only offered below it.
                    if (SETTING.USER_LIST.size() == 20) {
                        LayoutHelper.showDialogWarning(UserManagement.this, StringHelper.getString(R.string.charger_password_account_full), "");
                    }
                    else {
                        Message msg = new Message();
                        msg.what = AddAccount;
                        mHandler.sendMessage(msg);
                    }
                }
                else {
                    Log.d("Ray", "clear search string");
                    mSearchText.setText("");
                    mSearchText.requestFocus();
                }
            }
        });


        mBackBtn = (ImageButton) mToolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);

        mSearchText = (EditText) mToolbar.findViewById(R.id.editTitle);
        mSearchText.setVisibility(View.INVISIBLE);
        mSearchText.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the visible rows from the full list on every keystroke. String.contains
                // is case-sensitive and an empty query matches every account, so clearing the text
                // restores the whole list.
                FilteredUserData.clear();
                for (int i = 0; i < UserData.size(); i++) {
                    Log.d("Ray", "UserManagement, onTextChanged, cur user: " + UserData.get(i).getAccount());
                    if (UserData.get(i).getAccount().contains(s.toString())) {
                        Log.d("Ray", "UserManagement, onTextChanged, cur user: " + UserData.get(i).getAccount() + " was added into list");
                        FilteredUserData.add(UserData.get(i));
                    }
                }

                Log.d("Ray", "UserManagement, onTextChanged, FilteredUserData.size: " + FilteredUserData.size());
                UserAdapter.notifyDataSetChanged();
            }
        });

        mSearchBtn         = (ImageButton) mToolbar.findViewById(R.id.search);
        mSearchBtn.setVisibility(View.VISIBLE);
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIsSearchMode = true;
                renderToolbar(bIsSearchMode);
            }
        });


        mHandler = new MyHandler();

        UserDataListView  = (ListView) findViewById(R.id.UserList);
        // The adapter shares the FilteredUserData list object itself, so later code mutates that
        // list in place and calls notifyDataSetChanged instead of replacing it.
        UserAdapter       = new UserListView_Adapter(getBaseContext(), FilteredUserData);
        UserDataListView.setAdapter(UserAdapter);
        UserDataListView.setLongClickable(true);

        UserDataListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                Log.v("long clicked", "pos: " + pos);
                if (userDialog != null) {
                    if (userDialog.isShowing()) {
                        Log.d("Ray", "User Management, show user dialog twice");
                        userDialog.dismiss();
                        userDialog = null;
                    }
                }

                // pos is a position in FilteredUserData, the adapter's list, not in UserData;
                // during a search these differ.
                curSelectAccount    = FilteredUserData.get(pos).getAccountLong();
                curSelectChargerIdx = FilteredUserData.get(pos).getChargerIndex();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserManagement.this, android.R.layout.simple_list_item_1, actionArray) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView textView=(TextView) view.findViewById(android.R.id.text1);
                        textView.setTextColor(getResources().getColor(R.color.final_privacy_policy_message));
                        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                        int pxval = (int) LayoutHelper.dpToPx(UserManagement.this, 30);
                        textView.setPadding(pxval, 0, 0, 0);
                        return view;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(UserManagement.this);
                // Item 0 starts checked. The clicked position is sent unchanged as msg.what, so
                // choosing reset sends ResetAccount (0) and delete sends DeleteAccount (1).
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d("Ray", "User Management, show action select (0=reset,1=delete): " + which + ", actionArray[which]: " + actionArray[which]);
                        Message msg = new Message();
                        msg.what = which;
                        mHandler.sendMessage(msg);
                    }
                })
                .setNegativeButton(StringHelper.getString(R.string.user_management_cancel), btnUserCancelOnClick);

                // Kept in userDialog so the handler and the cancel listener can dismiss it, and so
                // a second long-press replaces rather than stacks dialogs.
                userDialog = builder.create();

                TextView title = new TextView(UserManagement.this);
                title.setGravity(Gravity.LEFT);
                int pxval = (int) LayoutHelper.dpToPx(UserManagement.this, 24);
                int pyval = (int) LayoutHelper.dpToPx(UserManagement.this, 21);
                title.setPadding(pxval,pyval, 0, 0);
                title.setText(FilteredUserData.get(pos).getAccount());
                title.setTextSize(20);
                title.setTextColor(Color.BLACK);
                title.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                userDialog.setCustomTitle(title);
                userDialog.show();
                return true;
            }
        });


        // Runs before any list is loaded, so the chart first shows the count of the still-empty
        // UserData (0 / 20).
        updatePeopleCnt();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Ray", "UserManagement onResume");


        // The flag prevents registering twice when onResume repeats without onPause having
        // unregistered.
        if (!bIsRegister) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        Intent intent = getIntent();
        bShouldRefreshUser = intent.getBooleanExtra("Refresh", true);
        // Removing the extra makes a false value apply only once: on the next resume
        // getBooleanExtra falls back to true and the list is fetched again.
        intent.removeExtra("Refresh");
        Log.d("Ray", "UserManagement onResume, bShouldRefreshUser: " + bShouldRefreshUser);

        // The fetch is deferred by 2000 ms behind a progress dialog; the UpdateUser branch closes
        // that dialog when it finishes. Any earlier progress dialog is closed first so only one
        // stays open.
        if (bShouldRefreshUser) {
            if (dialogWaiting != null) {
                LayoutHelper.closeDialogProgress(dialogWaiting);
            }
            dialogWaiting = LayoutHelper.showDialogProgress(this, StringHelper.getString(R.string.login_please_wait), false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = UpdateUser;
                    mHandler.sendMessage(msg);
                }
            }, 2000L);
        }
        else {
            // Uses the list already held in SETTING.USER_LIST without contacting the charger, in
            // that list's current order.
            UserData.clear();
            FilteredUserData.clear();
            for (int i = 0; i < SETTING.USER_LIST.size(); i++) {
                UserData.add(SETTING.USER_LIST.get(i));
                FilteredUserData.add(SETTING.USER_LIST.get(i));
            }
            Log.d("Ray", "User Management, update user list from SETTING.USER_LIST, FilteredUserData.size: " + FilteredUserData.size());
            UserAdapter.notifyDataSetChanged();
            updatePeopleCnt();
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("Ray", "UserManagement.java, onPause");
        // Also cleared by the Bluetooth-off branch of MyHandler, in which case this skips
        // unregistering again.
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Ray", "UserManagement.java, onDestroy");

        // Unbinds only while the flag is set and the service is still running; clearing the flag
        // keeps onBackPressed and this method from both unbinding.
        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, UserManagement.this);
        Log.e("Ray", "UserManagement.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);
        if (bIsBinded && isServiceRunning) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Ray", "UserManagement, onBackPressed unbind");

        // Back first leaves search mode; only a second back press, made outside search mode,
        // unbinds and closes the activity.
        if (bIsSearchMode) {
            Log.d("Ray", "quit search mode");
            bIsSearchMode = false;
            renderToolbar(bIsSearchMode);
        } else {
            if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, UserManagement.this)) {
                unbindService(mServiceConnection);
                bIsBinded = false;
            }
            super.onBackPressed();
        }
    }

    /**
     * Created in onCreate with no Looper argument, so it runs on the main thread and may touch
     * views; it is the single place where user actions, delayed refreshes and Bluetooth-off events
     * are acted on.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Closes the action dialog and opens PasswordManagement with the row chosen by the
                // last long-press.
                case ResetAccount:
                    if (userDialog != null) {
                        if (userDialog.isShowing())
                            userDialog.dismiss();
                    }
                    Log.d("Ray", "User Management, reset account: " + curSelectAccount + ", charger idx: " + curSelectChargerIdx);
                    gotoResetUser();
                    break;
                case DeleteAccount:
                    if (userDialog != null) {
                        if (userDialog.isShowing())
                            userDialog.dismiss();
                    }
                    Log.d("Ray", "User Management, delete account: " + curSelectAccount + ", charger idx: " + curSelectChargerIdx);
                    // The progress dialog and delayed refresh follow only when deleteUser returns
                    // true; on false the dialog just closes and the list stays as it is.
                    if (BluetoothLeManager.deleteUser(mBluetoothLeService, curSelectChargerIdx)) {
                        if (dialogWaiting != null) {
                            LayoutHelper.closeDialogProgress(dialogWaiting);
                        }
                        dialogWaiting = LayoutHelper.showDialogProgress(UserManagement.this, StringHelper.getString(R.string.login_please_wait), false);
                        // After 2000 ms the UpdateUser branch re-reads the list from the charger
                        // so the deleted account disappears.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = UpdateUser;
                                mHandler.sendMessage(msg);
                            }
                        }, 2000L);
                    }
                    break;
                case AddAccount:
                    Log.d("Ray", "User Management, add account");
                    gotoAddUser();
                    break;
                case UpdateUser:
                    Log.d("Ray", "User Management, update user list from charger");
                    // Replaces the shared SETTING.USER_LIST with the charger's list and sorts it
                    // by account before copying, so the displayed order comes from
                    // AccountComparator.
                    SETTING.USER_LIST = BluetoothLeManager.getUserList(mBluetoothLeService);
                    Collections.sort(SETTING.USER_LIST, UserListview_Item.AccountComparator);

                    UserData.clear();
                    FilteredUserData.clear();
                    for (int i = 0; i < SETTING.USER_LIST.size(); i++) {
                        UserData.add(SETTING.USER_LIST.get(i));
                        FilteredUserData.add(SETTING.USER_LIST.get(i));
                    }
                    Log.d("Ray", "User Management, update user list from charger, FilteredUserData.size: " + FilteredUserData.size() + ", UserDataListView.getVisibility(): " + UserDataListView.getVisibility() + ", visible: " + View.VISIBLE);
                    // Any active search text is not re-applied; both lists now hold every user
                    // until the next keystroke.
                    UserAdapter.notifyDataSetChanged();
                    updatePeopleCnt();
                    // Closes whichever progress dialog started this refresh, the one from onResume
                    // or from a delete.
                    LayoutHelper.closeDialogProgress(dialogWaiting);
                    break;
                case ShowBTConnectionFailedManually:
                    // Unregistering here stops further Bluetooth events; clearing the flag makes
                    // the later onPause skip its own unregister.
                    if (bIsRegister) {
                        unregisterReceiver(mGattUpdateReceiver);
                        bIsRegister = false;
                    }
                    // disconnect and then close on the service; the null check covers a service
                    // that was never connected or was reported disconnected.
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }

                    // The dialog is built without being shown so its message font can be changed;
                    // findViewById may still return null at this point, hence the check.
                    AlertDialog dialog = LayoutHelper.showBluetoothDisconnect_wo_show(UserManagement.this);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    }

                    // Skips showing when the activity is already finishing, as a dialog cannot be
                    // attached to a window that is going away.
                    if (!isFinishing())
                        dialog.show();

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }


    /**
     * Delivers the service instance that MyHandler passes to BluetoothLeManager; until
     * onServiceConnected runs, mBluetoothLeService is null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {


    @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {

            Log.e("Ray", "UserManagement.java, onServiceConnected");
            // The cast assumes the binder comes from BluetoothLeService in this process, which
            // holds for the intent built in onCreate.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (mBluetoothLeService.bIsConnected()) {
                Log.d("Ray", "UserManagement.java, onServiceConnected, already connected to BLE to: " + SETTING.CUR_CONNECT_ADDRESS);
            }



            // bIsBinded was already set when bindService succeeded, so onDestroy and onBackPressed
            // unbind whether or not the service reports a live connection.
            if (mBluetoothLeService.bIsConnected()) {
                bIsBinded =  true;
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Ray", "UserManagement.java, mServiceConnection, onServiceDisconnected");
            // Clearing bIsBinded here means onDestroy and onBackPressed will not unbind a
            // connection the platform already dropped.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };



    /**
     * Handles two events: the device-specific GATT disconnect broadcast and the adapter state
     * change; both routes share bIsDisconnected so only the first raises a dialog.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String Data = intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA");
            Log.e("Ray", "UserManagement.java, mGattUpdateReceiver, get action: " + action + ", with value: " + Data);

            // The action name ends with strDeviceName, matching the filter from
            // makeGattUpdateIntentFilter; a disconnect of a different device produces a different
            // action and is ignored.
            final String disconnectString = "com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName;
            if (disconnectString.equals(action)) {
                Log.d("Ray", "UserManagement.java, mGattUpdateReceiver, jump to charger list");

                if (!bIsDisconnected) {
                    bIsDisconnected = true;
                    LayoutHelper.showBluetoothDisconnect(UserManagement.this);
                }

            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; it matches none of the cases
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter-off takes the longer path through MyHandler, which also
                        // unregisters this receiver and closes the service before showing its
                        // dialog.
                        if (!bIsDisconnected) {
                            bIsDisconnected = true;
                            Log.d("Ray", "UserManagement.java, mGattUpdateReceiver, BT state changed: Bluetooth off");
                            Message msg = new Message();
                            msg.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(msg);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Ray", "UserManagement.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Ray", "UserManagement.java, mGattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Ray", "UserManagement.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                }
            }
        }
    };


    /**
     * Must build the same per-device action string as onReceive compares against, so both depend
     * on strDeviceName being set before onResume.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void updatePeopleCnt()
    {
        int user_cnt = 0;
        // Counts UserData, not the filtered rows, so the chart and "n / 20" text show the full
        // user count even during a search.
        user_cnt = UserData.size();

        TextView peopleCntStringTextView = (TextView) findViewById(R.id.peoplecntstring);
        peopleCntStringTextView.setText(StringHelper.getString(R.string.user_management_number_of_user));
        peopleCntStringTextView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        ImageView imageView = (ImageView) findViewById(R.id.peoplepiechart);
        // The chart drawable is found by name at runtime: with 7 users the name looked up is
        // chart_7, so a drawable must exist for each count that can occur.
        String cur_res = "chart_" + user_cnt;
        int res_id = getResources().getIdentifier(cur_res, "drawable", getPackageName());
        Log.d("Ray", "UserManagement, pie char user count: " + cur_res + ", res_id: " + res_id);
        imageView.setImageResource(res_id);

        TextView peopleCntTextView = (TextView) findViewById(R.id.peoplecnt);
        peopleCntTextView.setText(user_cnt + " / 20");
        peopleCntTextView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
    }

    /**
     * Opens PasswordManagement in add mode with an empty account and the first unused charger
     * index.
     */
    private void gotoAddUser()
    {
        Intent intent = new Intent();
        intent.setClass(UserManagement.this, PasswordManagement.class);
        intent.putExtra("Mode", "addaccount");
        intent.putExtra("DeviceName", strDeviceName);

        // Pick the first charger index (1-based) not yet taken by an existing user
        short idx = 1;
        if (SETTING.USER_LIST.size() > 0) {
            Log.d("Ray", "UserManagement, try to get available index: " + idx + ", SETTING.USER_LIST.size(): " + SETTING.USER_LIST.size());
            // Sorts the shared SETTING.USER_LIST in place by charger index, so it stays in index
            // order after this call; UserData is a separate list and keeps its own order.
            Collections.sort(SETTING.USER_LIST, UserListview_Item.IndexComparator);
            Log.d("Ray", "UserManagement, try to get available index, after sort");
            // Walks the index-sorted list looking for the first gap. With indices 1, 2, 4 the test
            // fails at i = 2 (4 ≠ 3), giving 3; with 1, 2, 3 the loop runs past the list at i = 3,
            // giving 4.
            for (int i = 0; i < 20; i++) {
                if (i >= SETTING.USER_LIST.size()) {
                    idx = (short)(i + 1);
                    break;
                }
                else {
                    Log.d("Ray", "UserManagement, try to get available index: " + idx + ", SETTING.USER_LIST.size(): " + SETTING.USER_LIST.size() + ", cur idx at " + i + " is: " + SETTING.USER_LIST.get(i).getChargerIndex());
                    if (SETTING.USER_LIST.get(i).getChargerIndex() != (i+1)) {
                        idx = (short)(i+1);
                        break;
                    }
                }
            }
        }

        // Sent as a string; gotoResetUser uses the same key and string form.
        intent.putExtra("ChargerIdx", String.valueOf(idx));

        intent.putExtra("Account", "");
        startActivity(intent);
    }

    /**
     * Passes the account and charger index saved by the last long-press, both as strings, to
     * PasswordManagement in reset mode.
     */
    private void gotoResetUser()
    {
        Intent intent = new Intent();
        intent.setClass(UserManagement.this, PasswordManagement.class);
        intent.putExtra("Mode", "reset");
        intent.putExtra("DeviceName", strDeviceName);

        intent.putExtra("ChargerIdx", String.valueOf(curSelectChargerIdx));
        intent.putExtra("Account", String.valueOf(curSelectAccount));
        startActivity(intent);
    }


    /**
     * Swaps the toolbar between its normal and search looks, switching icons, title or text field,
     * background and keyboard. Both branches refill FilteredUserData with the full UserData list,
     * so entering or leaving search always starts from every user.
     */
    private void renderToolbar(boolean bSearchMode)
    {
        if (bSearchMode)
        {
            mBackBtn.setImageResource(R.drawable.search_icon_back);
            mAddBtn.setImageResource(R.drawable.search_icon_close);
            mTextTitle.setVisibility(View.GONE);
            mSearchText.setVisibility(View.VISIBLE);
            mSearchText.requestFocus();
            mToolbar.setBackgroundColor(Color.WHITE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(mSearchText, 0);

            mSearchBtn.setVisibility(View.INVISIBLE);

            FilteredUserData.clear();
            for (UserListview_Item item : UserData) {
                FilteredUserData.add(item);
            }

            UserAdapter.notifyDataSetChanged();

        }
        else
        {
            mBackBtn.setImageResource(R.drawable.nav_icon_left);
            mAddBtn.setImageResource(R.drawable.btn_add);
            mTextTitle.setVisibility(View.VISIBLE);
            // Clearing the text also fires onTextChanged, which refills the filtered list with
            // every user before the explicit refill below.
            mSearchText.setText("");
            mSearchText.clearFocus();
            mSearchText.setVisibility(View.INVISIBLE);
            mToolbar.setBackgroundColor(getResources().getColor(R.color.final_black_background_222426));
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchBtn.setVisibility(View.VISIBLE);

            FilteredUserData.clear();
            for (UserListview_Item item : UserData) {
                FilteredUserData.add(item);
            }

            UserAdapter.notifyDataSetChanged();
        }
    }


}
