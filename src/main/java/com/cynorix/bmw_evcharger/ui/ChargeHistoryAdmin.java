/*
 * Shows a charger's charge history for the admin account, downloads it from the charger over
 * Bluetooth LE and exports it as a CSV file. onResume posts UpdateHistory to mHandler, which
 * starts loadAllHistoryData. Its background task reads and decrypts pages and parses the records
 * into HistoryData. If the download was not cancelled it posts RenderHistoryAll, which sorts the
 * records newest first and passes them to renderList to add month header rows. The tabs (all, one
 * week, two weeks) and the account picked in the search overlay all go through
 * getFilterHistoryData and renderList, and the export button writes out AfterFilterHistoryData.
 * The activity binds BluetoothLeService for every charger call, and it listens for disconnect and
 * adapter-off broadcasts between onResume and onPause.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.ChargeHistoryAdminSearch_Adapter;
import com.cynorix.bmw_evcharger.adapter.ChargeHistoryAdmin_Adapter;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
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

public class ChargeHistoryAdmin extends AppCompatActivity {
    private Toolbar mToolbar;
    private ImageButton mBackBtn;
    private ImageButton mSearchBtn;
    private EditText mSearchText;
    private TextView mTextTitle2;
    private TextView mTextTop;

    private FloatingActionButton mFab;
    private TabLayout tabLayout;
    /**
     * Pixel size of the first tab label the tab listener measures; later labels whose size differs
     * are reset to it, so changing typeface never leaves tabs at different sizes. Zero means
     * nothing has been recorded yet.
     */
    private float tabLayoutTextSize = 0;

    private ListView HistoryDataListView;
    private ListView HistorySearchListView;
    private ChargeHistoryAdmin_Adapter HistoryAdapter;
    /**
     * Every record parsed by the last download, appended on the background thread and later sorted
     * in place by sortHistoryData.
     */
    private List<ChargeHistory_Item> HistoryData = new ArrayList<>();
    /**
     * Records left after the tab cutoff and account filter, without month header rows; this is the
     * list the export button writes.
     */
    private List<ChargeHistory_Item> AfterFilterHistoryData = new ArrayList<>();
    /**
     * AfterFilterHistoryData with month header rows interleaved; it backs the main list and is
     * read by the scroll listener to label the top bar.
     */
    private List<ChargeHistory_Item> AfterFilterAndSearchHistoryData = new ArrayList<>();
    /**
     * Used only to format times in the filter's log output.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
    /**
     * Taken from the launching intent; it is the CSV file name prefix and the suffix of the
     * device-specific disconnect broadcast action.
     */
    private String strDeviceName = "";
    /**
     * True while the toolbar shows the search field instead of the title; the search button and
     * onBackPressed both branch on it.
     */
    private boolean bIsSearchMode = false;
    /**
     * Rows of the search overlay: section header rows plus the admin and user accounts that match
     * the typed text.
     */
    private List<ChargeHistory_Item> HistorySearchData = new ArrayList<>();
    private ChargeHistoryAdminSearch_Adapter HistorySearchAdapter;
    /**
     * The progress dialog currently shown; every opener closes the previous one first, so only one
     * is tracked at a time.
     */
    private AlertDialog dialogWaiting = null;
    /**
     * Set while a download task is running, so a second UpdateHistory only logs and returns.
     */
    private boolean bIsGettingHistory = false;
    /**
     * Set by dismissing the download progress dialog; the background task checks it before each
     * page and each record and stops early.
     */
    private boolean bCancelGetHistory = false;

    /**
     * Message codes handled by the switch in mHandler.
     */
    public static final int UpdateHistory = 1;
    public static final int RenderHistoryAll = 2;
    public static final int UpdateUser = 3;
    public static final int ShowBTConnectionFailedManually = 4;

    private Handler mHandler;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every
     * BluetoothLeManager call receives it.
     */
    private BluetoothLeService mBluetoothLeService;    private boolean bIsBinded = false;
    /**
     * bIsBinded is set when bindService succeeds, whether or not the service reports a connection.
     * Unbinding in onBackPressed and onDestroy depends on this flag.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("Dana", "ChargeHistoryAdmin.java, onServiceConnected");
            // The service is bound in-process, so the binder is its LocalBinder, which returns the
            // service object itself.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService.bIsConnected()) {
                Log.d("Dana", "ChargeHistoryAdmin.java, onServiceConnected, already connected to BLE to: " + SETTING.CUR_CONNECT_ADDRESS);
            }
            if (mBluetoothLeService.bIsConnected()) {
                bIsBinded = true;
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Dana", "ChargeHistoryAdmin.java, mServiceConnection, onServiceDisconnected");
            // ShowBTConnectionFailedManually checks this reference for null before it disconnects.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_charge_history_admin);

        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        // mBluetoothLeService stays null until onServiceConnected runs later on the main thread;
        // the user-list and history requests are posted with delays of 100 and 200 ms instead of
        // being made here.
        bIsBinded = bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mToolbar = (Toolbar) findViewById(R.id.actionBar);
        mToolbar.setTitle("");
        mToolbar.setBackgroundColor(getResources().getColor(R.color.final_black_background_222426));
        setSupportActionBar(mToolbar);

        // Without the extra this is null, and string concatenation then puts "null" into the file
        // name and the broadcast action.
        strDeviceName = getIntent().getStringExtra("DeviceName");

        mTextTitle2 = (TextView) mToolbar.findViewById(R.id.tvTitle2);
        mTextTitle2.setText(StringHelper.getString(R.string.charger_menu_charge_history));
        mTextTitle2.setVisibility(View.VISIBLE);
        mTextTitle2.setTextColor(Color.WHITE);

        mSearchBtn = (ImageButton) mToolbar.findViewById(R.id.more);
        mSearchBtn.setVisibility(View.VISIBLE);
        mSearchBtn.setImageResource(R.drawable.nav_icon_search);
        // 19 dp of right padding converted to pixels for the screen density.
        int right = (int) LayoutHelper.dpToPx(ChargeHistoryAdmin.this, 19);
        mSearchBtn.setPadding(0, 0, right, 0);
        // The first press opens search mode; in search mode a press clears the typed text and
        // keeps focus in the field.
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bIsSearchMode == false) {
                    Log.d("Dana", "enter search mode");
                    bIsSearchMode = true;
                    renderToolbar(bIsSearchMode);
                }
                else {
                    Log.d("Dana", "clear search string");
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the overlay rows from the cached user list and sets a
                // new adapter.
                HistorySearchData.clear();
                HistorySearchData = getFilterSearchData(SETTING.USER_LIST, s.toString());
                HistorySearchAdapter = new ChargeHistoryAdminSearch_Adapter(getBaseContext(), HistorySearchData);
                HistorySearchListView.setAdapter(HistorySearchAdapter);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The overlay and the history view are shown one at a time: focus in the field shows the
        // account suggestions and hides the tabs, history list and export button, and losing focus
        // brings them back.
        mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tabLayout.setVisibility(View.GONE);
                    HistoryDataListView.setVisibility(View.GONE);
                    HistorySearchListView.setVisibility(View.VISIBLE);
                    mFab.hide();
                }
                else {
                    tabLayout.setVisibility(View.VISIBLE);
                    HistoryDataListView.setVisibility(View.VISIBLE);
                    HistorySearchListView.setVisibility(View.GONE);
                    mFab.show();
                }
            }
        });


        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The filter code matches on tab positions 0, 1 and 2, in the order added here; position 0
        // has no time cutoff.
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_all)));
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_oneweek)));
        tabLayout.addTab(tabLayout.newTab().setText(StringHelper.getString(R.string.charger_history_twoweeks)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("Dana", "on tab selected, position: " + tab.getPosition() + ", text: " + tab.getText());
                // The tab strip is child 0, and each tab's text view is child 1 of its tab view.
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                float fontSize = tabTextView.getTextSize();

                tabTextView.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                // The first label measured sets the reference size; any later label of a different
                // size is forced back to it in pixels.
                if (tabLayoutTextSize == 0) {
                    tabLayoutTextSize = fontSize;
                }
                else {
                    if (tabLayoutTextSize != fontSize) {
                        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                    }
                }

                int pos = tab.getPosition();
                Calendar mCalendar = Calendar.getInstance();
                if (pos == 1) {
                    // 60*24*6 = 8640 minutes, which is six days back. With the time then set to
                    // midnight, the cutoff covers today plus six earlier days: at 14:00 on the
                    // 15th it becomes 00:00:00 on the 9th. getFilterHistoryData clears the
                    // milliseconds that Calendar.set leaves.
                    mCalendar.add(Calendar.MINUTE, -60*24*6);
                    int year = mCalendar.get(Calendar.YEAR);
                    int month = mCalendar.get(Calendar.MONTH);
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    mCalendar.set(year, month, day, 0, 0, 0);
                    Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
                }
                else if (pos == 2) {
                    // 60*24*13 = 18720 minutes, thirteen days back, then truncated to midnight, so
                    // the cutoff covers today plus thirteen earlier days: at 14:00 on the 15th it
                    // becomes 00:00:00 on the 2nd.
                    mCalendar.add(Calendar.MINUTE, -60*24*13);
                    int year = mCalendar.get(Calendar.YEAR);
                    int month = mCalendar.get(Calendar.MONTH);
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    mCalendar.set(year, month, day, 0, 0, 0);
                    Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
                }
                else {
                    // The All tab passes null, which makes getFilterHistoryData skip the time
                    // test.
                    mCalendar = null;
                }
                // The search field's text is the account filter, so a picked account stays applied
                // when the tab changes; an empty field keeps every account.
                AfterFilterHistoryData = getFilterHistoryData(mCalendar, mSearchText.getText().toString());
                renderList(AfterFilterHistoryData);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("Dana", "on tab Unselected, position: " + tab.getPosition() + ", text: " + tab.getText());
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                // The tab losing selection goes back to the light face, so only the selected tab
                // is bold.
                tabTextView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                float fontSize = tabTextView.getTextSize();
                if (tabLayoutTextSize == 0) {
                    tabLayoutTextSize = fontSize;
                }
                else {
                    if (tabLayoutTextSize != fontSize) {
                        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                    }
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting only restyles the label; it does not filter the list again.
                Log.d("Dana", "on tab Reselected, position: " + tab.getPosition() + ", text: " + tab.getText());
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                tabTextView.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                float fontSize = tabTextView.getTextSize();
                if (tabLayoutTextSize == 0) {
                    tabLayoutTextSize = fontSize;
                }
                else {
                    if (tabLayoutTextSize != fontSize) {
                        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayoutTextSize);
                    }
                }
            }
        });

        mTextTop = (TextView) findViewById(R.id.tvTop);
        // Stays empty until the first scroll event sets it to a month.
        mTextTop.setText("");
        HistoryDataListView = (ListView) findViewById(R.id.HistoryMenu);
        // Only onScroll does any work; the scroll-state cases are empty.
        HistoryDataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The guard skips calls where the list is shorter than the first visible index, as
                // when it is empty. A header row at the top hides the bar because the header
                // already shows the month; otherwise the bar shows the first visible record's
                // month.
                if (AfterFilterAndSearchHistoryData.size() > firstVisibleItem) {
                    ChargeHistory_Item item = AfterFilterAndSearchHistoryData.get(firstVisibleItem);
                    if (item.getIsSection()) {
                        mTextTop.setVisibility(View.GONE);
                    }
                    else {
                        mTextTop.setText(item.getMonthString());
                        mTextTop.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        HistorySearchListView = (ListView) findViewById(R.id.SearchResult);
        HistorySearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The picked account goes into the field and becomes the exact-match filter for
                // getFilterHistoryData; setText also fires onTextChanged, which rebuilds the
                // overlay rows behind the hidden list.
                String account = HistorySearchData.get(position).getAccountString();
                Log.d("Dana", "item clicked: pos: " + position + ", name: " + account);
                mSearchText.setText(account);
                // Clearing focus also triggers the focus listener; the visibility calls below set
                // the same state directly.
                mSearchText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                }
                tabLayout.setVisibility(View.VISIBLE);
                HistoryDataListView.setVisibility(View.VISIBLE);
                HistorySearchListView.setVisibility(View.GONE);
                mFab.show();

                // Same cutoff rules as the tab listener: tab 1 is today plus six earlier days from
                // midnight, tab 2 is today plus thirteen, and tab 0 has no cutoff.
                int pos = tabLayout.getSelectedTabPosition();
                Calendar mCalendar = Calendar.getInstance();
                if (pos == 1) {
                    mCalendar.add(Calendar.MINUTE, -60*24*6);
                    int year = mCalendar.get(Calendar.YEAR);
                    int month = mCalendar.get(Calendar.MONTH);
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    mCalendar.set(year, month, day, 0, 0, 0);
                    Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
                }
                else if (pos == 2) {
                    mCalendar.add(Calendar.MINUTE, -60*24*13);
                    int year = mCalendar.get(Calendar.YEAR);
                    int month = mCalendar.get(Calendar.MONTH);
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    mCalendar.set(year, month, day, 0, 0, 0);
                    Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
                }
                else {
                    mCalendar = null;
                }
                AfterFilterHistoryData = getFilterHistoryData(mCalendar, mSearchText.getText().toString());
                renderList(AfterFilterHistoryData);
            }
        });

        // Created on the main thread, so it handles messages there; download results and Bluetooth
        // events reach the views and dialogs only through these four codes.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case UpdateHistory:
                        // This guard prevents overlapping downloads. The flag is cleared by
                        // RenderHistoryAll after a download that was not cancelled, and by
                        // onPostExecute after one that was.
                        if (!bIsGettingHistory) {
                            bIsGettingHistory = true;
                            bCancelGetHistory = false;
                            Log.d("Dana", "ChargeHistoryAdmin, get history from charger");
                            loadAllHistoryData();
                        }
                        else {
                            Log.d("Dana", "ChargeHistoryAdmin, already downloading history");
                        }
                        break;
                    case RenderHistoryAll:
                        Log.d("Dana", "ChargeHistoryAdmin, after load history, got " + HistoryData.size() + " data");
                        // Clearing the flag lets the next UpdateHistory, posted by a later
                        // onResume, start a fresh download.
                        bIsGettingHistory = false;
                        // sortHistoryData sorts HistoryData in place and returns it, so
                        // AfterFilterHistoryData is the same list object as HistoryData until a
                        // filter call replaces it. Every record is shown, whatever text is in the
                        // search field.
                        AfterFilterHistoryData = sortHistoryData(HistoryData);
                        renderList(AfterFilterHistoryData);
                        break;
                    case UpdateUser:
                        Log.d("Dana", "User Management, update user list from charger");
                        // Replaces the shared user list with the one read through the bound
                        // service, sorted by account; the search overlay builds its rows from this
                        // list.
                        SETTING.USER_LIST = BluetoothLeManager.getUserList(mBluetoothLeService);
                        Collections.sort(SETTING.USER_LIST, UserListview_Item.AccountComparator);
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                        break;
                    case ShowBTConnectionFailedManually: {
                        // The receiver is removed before the dialog appears, and the flag is
                        // cleared so onPause does not unregister it again.
                        if (bIsRegister) {
                            unregisterReceiver(mGattUpdateReceiver);
                            bIsRegister = false;
                        }
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                        AlertDialog dialog = LayoutHelper.showBluetoothDisconnect_wo_show(ChargeHistoryAdmin.this);
                        dialog.setCanceledOnTouchOutside(true);
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                        }
                        // The dialog is built without being shown, and shown only if the activity
                        // is not finishing.
                        if (!ChargeHistoryAdmin.this.isFinishing()) {
                            dialog.show();
                        }
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // With no cached users, a non-cancelable wait dialog opens and UpdateUser is posted after
        // 100 ms; that case closes the dialog once the list is loaded.
        if (SETTING.USER_LIST.size() == 0) {
            Log.d("Dana", "ChargeHistoryAdmin, no user list");
            if (dialogWaiting != null) LayoutHelper.closeDialogProgress(dialogWaiting);
            dialogWaiting = LayoutHelper.showDialogProgress(ChargeHistoryAdmin.this, StringHelper.getString(R.string.login_please_wait), false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = UpdateUser;
                    mHandler.sendMessage(message);
                }
            }, 100);
        }

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mCalendar = Calendar.getInstance();
                SimpleDateFormat downloadFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                String dateTime = downloadFormat.format(mCalendar.getTime());
                String fileName = strDeviceName + "_" + dateTime + ".csv";
                Log.d("Dana", "download file name: " + fileName);

                List<String[]> data = new ArrayList<String[]>();
                // The header row comes first; with no filtered records the file holds only this
                // row.
                data.add(new String[] { "Account", "Time", "Duration", "Energy" });
                if (AfterFilterHistoryData.size() > 0) {
                    for (int i = 0; i < AfterFilterHistoryData.size(); i++) {
                        ChargeHistory_Item item = AfterFilterHistoryData.get(i);
                        // One row per record: account, formatted time, duration and energy, as
                        // strings taken from the item.
                        data.add(new String[] { item.getAccount(), item.getItemTimeString(), item.getTime(), item.getEnergy() });
                    }

                }

                try {
                    File mFile = new File(getFilesDir(), fileName);
                    FileWriter mFileWriter = new FileWriter(mFile.getAbsolutePath());
                    // Comma separator, double quote as both quote and escape character, and "\n"
                    // line ends.
                    CSVWriter writer = new CSVWriter(mFileWriter, ',', '"', '"', "\n");
                    writer.writeAll(data);
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Dana", "download file exception as follows: ");
                    Log.d("Dana", e.getMessage());
                    // On an IOException the partly written file is deleted, so the existence check
                    // below reports failure.
                    File mFile = new File(getFilesDir(), fileName);
                    mFile.delete();
                }
                // Success is judged only by whether the file exists afterwards.
                File file = new File(getFilesDir(), fileName);
                if (file.exists()) {
                    showDialogSuccessfully(StringHelper.getString(R.string.charger_history_download_success), "");
                    Log.d("Dana", "download file exist");
                }
                else {
                    // The failure dialog's retry button runs this handler again.
                    showDialogFailed(StringHelper.getString(R.string.charger_history_download_faild));
                    Log.d("Dana", "download file doesn't exist");
                }

            }
        });
    }

    /**
     * Tracks whether mGattUpdateReceiver is registered, so register and unregister each happen
     * only once per cycle.
     */
    private boolean bIsRegister = false;
    /**
     * Set by the first disconnect or adapter-off event; in this code it is never cleared, so only
     * one such alert appears per activity instance.
     */
    private boolean bIsDisconnected = false;
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Dana", "ChargeHistoryAdmin onResume");
        // Registered here and removed in onPause, so broadcasts are handled only while the screen
        // is in front.
        if (!bIsRegister) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        // Closes any leftover progress dialog, such as the user-list wait, before the download
        // opens its own.
        if (dialogWaiting != null) LayoutHelper.closeDialogProgress(dialogWaiting);
        // check history and setup list
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = UpdateHistory;
                mHandler.sendMessage(message);
            }
        }, 200);
        // Every resume selects the All tab, which resets the time filter.
        tabLayout.getTabAt(0).select();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Dana", "ChargeHistoryAdmin.java, onPause");
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Dana", "ChargeHistoryAdmin.java, onDestroy");
        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Dana", "ChargeHistoryAdmin.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);
        // Unbinds only if still bound and the service is still running; onBackPressed may already
        // have unbound and cleared the flag.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }
    @Override
    public void onBackPressed() {
        Log.d("Dana", "ChargeHistoryAdmin, onBackPressed unbind");
        // Back first leaves search mode, which restores the title and shows all accounts for the
        // selected tab; only the next back unbinds and closes the screen.
        if (bIsSearchMode) {
            Log.d("Dana", "quit search mode");
            bIsSearchMode = false;
            renderToolbar(bIsSearchMode);
        }
        else {
            if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
                unbindService(mServiceConnection);
                bIsBinded = false;
            }
            super.onBackPressed();
        }
    }

    // for broadcast listener
    // Managing Broadcast
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The disconnect action ends in the device name, so only this charger's disconnect
        // broadcast matches.
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.e("Dana", "ChargeHistoryAdmin.java, mGattUpdateReceiver, get action: " + action + ", with value: " + intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA"));
            if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName).equals(action)) {
                Log.d("Dana", "ChargeHistoryAdmin.java, mGattUpdateReceiver, jump to charger list");
                // bIsDisconnected is shared with the adapter-off case, so whichever event arrives
                // first shows its alert and the other is ignored.
                if (!bIsDisconnected) {
                    bIsDisconnected = true;
                    LayoutHelper.showBluetoothDisconnect(ChargeHistoryAdmin.this);
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as ERROR, which matches none of the cases, so nothing
                // happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter off goes through the handler, which unregisters this receiver
                        // and closes the BLE connection before showing the alert.
                        if (!bIsDisconnected) {
                            bIsDisconnected = true;
                            Log.d("Dana", "ChargeHistoryAdmin.java, mGattUpdateReceiver, BT state changed: Bluetooth off");
                            Message message = new Message();
                            message.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(message);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Dana", "ChargeHistoryAdmin.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Dana", "ChargeHistoryAdmin.java, mGattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Dana", "ChargeHistoryAdmin.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    /**
     * A header row is inserted whenever the year or month changes, so the input must be sorted with
     * each month's records together. For example Mar, Mar, Feb becomes [Mar header, Mar, Mar, Feb
     * header, Feb]. The year and month are compared, so a year's month gets its own header.
     */
    private void renderList(List<ChargeHistory_Item> list) {
        AfterFilterAndSearchHistoryData.clear();
        // The key is "year-month"; it starts empty, so the first record always gets a header.
        String month = "";
        for (int i = 0; i < list.size(); i++) {
            ChargeHistory_Item item = list.get(i);
            if (!TextUtils.equals(item.getYear() + "-" + item.getMonth(), month)) {
                month = item.getYear() + "-" + item.getMonth();
                // The header row carries only the month; all its other fields are empty.
                AfterFilterAndSearchHistoryData.add(new ChargeHistory_Item(true, "", item.getMonth(), "", "", "", "", "", "", "", ""));
                AfterFilterAndSearchHistoryData.add(item);
            }
            else {
                AfterFilterAndSearchHistoryData.add(item);
            }
        }

        // Each render creates a new adapter over the rebuilt list instead of updating the old one.
        HistoryAdapter = new ChargeHistoryAdmin_Adapter(getBaseContext(), AfterFilterAndSearchHistoryData);
        HistoryDataListView.setAdapter(HistoryAdapter);
    }

    public void renderToolbar(boolean searchActivate) {
        // On: white toolbar, back and close icons, the search field visible and focused with the
        // keyboard shown, and overlay rows built from the current text. Off: the title comes back,
        // the text is cleared and the history list is filtered again.
        if (searchActivate) {
            mBackBtn.setImageResource(R.drawable.search_icon_back);
            mSearchBtn.setImageResource(R.drawable.search_icon_close);
            mTextTitle2.setVisibility(View.GONE);
            mSearchText.setVisibility(View.VISIBLE);
            mSearchText.requestFocus();
            mToolbar.setBackgroundColor(Color.WHITE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSearchText, 0);
            }

            // The overlay is built here as well, because entering search mode does not change the
            // text and so fires no onTextChanged.
            HistorySearchData.clear();
            HistorySearchData = getFilterSearchData(SETTING.USER_LIST, mSearchText.getText().toString());
            Log.d("Dana", "ChargerHistoryAdmin, get searched data size: " + HistorySearchData.size());
            HistorySearchAdapter = new ChargeHistoryAdminSearch_Adapter(getBaseContext(), HistorySearchData);
            HistorySearchListView.setAdapter(HistorySearchAdapter);

            mTextTop.setVisibility(View.INVISIBLE);
        }
        else {
            mBackBtn.setImageResource(R.drawable.nav_icon_left);
            mSearchBtn.setImageResource(R.drawable.nav_icon_search);
            mTextTitle2.setVisibility(View.VISIBLE);
            // Clearing the text removes the account filter, so the filter below shows all accounts
            // within the selected tab's window.
            mSearchText.setText("");
            mSearchText.clearFocus();
            mSearchText.setVisibility(View.INVISIBLE);
            mToolbar.setBackgroundColor(getResources().getColor(R.color.final_black_background_222426));

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }

            int pos = tabLayout.getSelectedTabPosition();
            Calendar mCalendar = Calendar.getInstance();
            if (pos == 1) {
                mCalendar.add(Calendar.MINUTE, -60*24*6);
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                mCalendar.set(year, month, day, 0, 0, 0);
                Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
            }
            else if (pos == 2) {
                mCalendar.add(Calendar.MINUTE, -60*24*13);
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                mCalendar.set(year, month, day, 0, 0, 0);
                Log.d("Dana", "ChargeHistoryAdmin, set filter time: year: " + year + ", Month: " + month + ", Day: " + day);
            }
            else {
                mCalendar = null;
            }
            AfterFilterHistoryData = getFilterHistoryData(mCalendar, mSearchText.getText().toString());
            renderList(AfterFilterHistoryData);
        }
    }

    public void loadAllHistoryData() {
        // The dismiss listener is the cancel path: dismissing the dialog sets bCancelGetHistory,
        // which both background loops check.
        if (dialogWaiting != null) LayoutHelper.closeDialogProgress(dialogWaiting);
        dialogWaiting = LayoutHelper.showDialogProgress(ChargeHistoryAdmin.this, StringHelper.getString(R.string.login_please_wait), false,
                new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bCancelGetHistory = true;
                Log.d("Dana", "ChargeHistoryAdmin, cancel get history");
            }
        });
        // Cleared on the main thread before the task starts; records are appended in the
        // background and read after RenderHistoryAll.
        HistoryData.clear();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                Log.d("Dana", "ChargeHistoryAdmin, start to get history (300)");
                final int HISTORY_DATA_MAX_NUM = 300;
                // log in again before downloading the history
                BluetoothLeManager.LoginAgain(mBluetoothLeService);
                // 38 pages of 8 records of 18 bytes each: 144 bytes per page and 5472 in all, room
                // for 304 records, of which the first 300 are parsed.
                final int PAGE_COUNT = 38;
                final int ONE_ITEM_SIZE = 18;
                byte[] mResult = new byte[PAGE_COUNT*ONE_ITEM_SIZE*8];
                for (int i = 0; i < PAGE_COUNT; i++) {
                    if (bCancelGetHistory) return null;

                    // Page i starts at record index 1+i*8, so 1, 9, 17 and so on up to 297 for the
                    // last page; the index is set before the page is read.
                    String strSetIndexresult = BluetoothLeManager.strSetHistoryIndex(mBluetoothLeService, 1+i*8);
                    Log.d("Dana", "ChargeHistoryAdmin, index: " + (1+i*8) + ", strSetIndexresult: " + strSetIndexresult);
                    byte[] bDataValue = BluetoothLeManager.bytesGetHistoryData(mBluetoothLeService);
                    byte[] pageData = new byte[144];
                    // The first 3 bytes of the reply are skipped and the next 144 are decrypted,
                    // then copied to offset i*144 in mResult.
                    System.arraycopy(bDataValue, 3, pageData, 0, 144);
                    pageData = AESHelper.decrypt(pageData, "AES_KEY_PLACEHOLDER_000000000000");
                    Log.d("Dana", "ChargeHistoryAdmin, index: " + (1+i*8) + ", get history: " + CRC16.strByteToString(pageData));
                    System.arraycopy(pageData, 0, mResult, i*144, 144);
                }

                // Each 18-byte record holds a 2-byte index, year high, year low, month, day, hour,
                // minute, a 6-byte user id, a 2-byte duration and a 2-byte energy.
                for (int i = 0; i < HISTORY_DATA_MAX_NUM; i++) {
                    if (bCancelGetHistory) return null;
                    byte[] historyIndex = new byte[2];
                    byte[] year_h = new byte[1];
                    byte[] year_l = new byte[1];
                    byte[] month = new byte[1];
                    byte[] day = new byte[1];
                    byte[] hour = new byte[1];
                    byte[] minute = new byte[1];
                    byte[] userID = new byte[8];
                    byte[] totaltime = new byte[2];
                    byte[] totalenergy = new byte[2];
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+0, historyIndex, 0, 2);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+2, year_h, 0, 1);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+3, year_l, 0, 1);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+4, month, 0, 1);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+5, day, 0, 1);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+6, hour, 0, 1);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+7, minute, 0, 1);
                    // The 6 id bytes go into the last six places of an 8-byte array whose first
                    // two bytes stay zero, so the id fills eight bytes.
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+8, userID, 2, 6);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+14, totaltime, 0, 2);
                    System.arraycopy(mResult, i*ONE_ITEM_SIZE+16, totalenergy, 0, 2);
                    Log.d("Dana", "ChargeHistoryAdmin, get history index: " + i + ", idx: " + CRC16.strByteToString(historyIndex) +
                            ", year: " + CRC16.strByteToString(year_h) + CRC16.strByteToString(year_l) +
                            ", month: " + CRC16.strByteToString(month) +
                            ", day: " + CRC16.strByteToString(day) +
                            ", hour: " + CRC16.strByteToString(hour) +
                            ", minute: " + CRC16.strByteToString(minute) +
                            ", id: " + CRC16.strByteToString(userID) +
                            ", totaltime: " + CRC16.strByteToString(totaltime) +
                            ", totalenergy: " + CRC16.strByteToString(totalenergy));
                    // The year is the high byte times 100 plus the low byte, so bytes 12 and 34
                    // give 1234. Java bytes are signed, so a field byte above 127 reads as
                    // negative.
                    int year = year_h[0]*100 + year_l[0];
                    Log.d("Dana", "ChargeHistoryAdmin, get history index: " + i +
                            ", idx: " + CRC16.bytesToShort(historyIndex) +
                            ", year: " + year +
                            ", month: " + month[0] +
                            ", day: " + day[0] +
                            ", hour: " + hour[0] +
                            ", minute: " + minute[0] +
                            ", id: " + CRC16.bytesToLong(userID) +
                            ", totaltime: " + CRC16.bytesToShort(totaltime) +
                            ", totalenergy: " + CRC16.bytesToShort(totalenergy));
                    // manager
                    if (CRC16.strByteToString(userID).equals("00000061646d696e") && SETTING.USER_LOGIN_STRING.toLowerCase().equals("admin")) {
                        // Records whose id equals the fixed id string are listed as "admin" only
                        // when the login name is "admin" in any letter case; otherwise they go to
                        // the index test below.
                        Log.d("Dana", "ChargeHistoryAdmin, add admin history");
                        // Energy is the raw count times 0.1 with one decimal, so a raw 123 gives
                        // "12.3" kWh; hour and minute are zero-padded, so 9 and 5 become "09:05".
                        HistoryData.add(new ChargeHistory_Item(false, String.valueOf(year), String.valueOf(month[0]), String.valueOf(day[0]),
                                "admin",
                                String.format("%02d", hour[0]) + ":" + String.format("%02d", minute[0]),
                                String.valueOf(CRC16.bytesToShort(totaltime)),
                                StringHelper.getString(R.string.charge_time),
                                String.format("%.1f", CRC16.bytesToShort(totalenergy)*0.1),
                                "kWh", ""));
                    }
                    else {
                        // Only records with a positive index are kept.
                        if (CRC16.bytesToShort(historyIndex) > 0) {
                            // other users
                            Log.d("Dana", "ChargeHistoryAdmin, add " + String.valueOf(CRC16.bytesToLong(userID)) + " history");
                            // The account shown is the user id read as a decimal number.
                            HistoryData.add(new ChargeHistory_Item(false, String.valueOf(year), String.valueOf(month[0]), String.valueOf(day[0]),
                                    String.valueOf(CRC16.bytesToLong(userID)),
                                    String.format("%02d", hour[0]) + ":" + String.format("%02d", minute[0]),
                                    String.valueOf(CRC16.bytesToShort(totaltime)),
                                    StringHelper.getString(R.string.charge_time),
                                    String.format("%.1f", CRC16.bytesToShort(totalenergy)*0.1),
                                    "kWh", ""));
                        }
                    }
                }
                return null;
            }
            // This runs on the UI thread after doInBackground, also after an early return on
            // cancel. The render message is sent only for a download that was not cancelled; a
            // cancelled one ends here, so a later UpdateHistory can start a new one.
            protected void onPostExecute(Void arg) {
                LayoutHelper.closeDialogProgress(dialogWaiting);
                if (!bCancelGetHistory) {
                    Message msg = new Message();
                    msg.what = RenderHistoryAll;
                    mHandler.sendMessage(msg);
                }
                else {
                    bIsGettingHistory = false;
                }
            }
        }.execute(null, null, null);
    }

    public List<ChargeHistory_Item> sortHistoryData(List<ChargeHistory_Item> chargeHistoryItems) {
        Collections.sort(chargeHistoryItems, new Comparator<ChargeHistory_Item>() {
            @Override
            public int compare(final ChargeHistory_Item object1, final ChargeHistory_Item object2) {
                // The larger millisecond time sorts first, so the newest record is first; equal
                // times compare as 0, and Collections.sort is stable, so such records keep their
                // order.
                return object1.getItemTime().getTimeInMillis() > object2.getItemTime().getTimeInMillis() ? -1 :
                        (object1.getItemTime().getTimeInMillis() < object2.getItemTime().getTimeInMillis() ) ? 1 : 0 ;
            }
        } );
        // Returns the same list object, now sorted.
        return chargeHistoryItems;
    }

    /**
     * This sorts HistoryData itself newest first. It then keeps records at or after the cutoff
     * and, when account is non-empty, only those whose account string equals it exactly and
     * case-sensitively. An empty account keeps every record.
     */
    public List<ChargeHistory_Item> getFilterHistoryData(Calendar mCalendar, String account) {
        List<ChargeHistory_Item> mList = new ArrayList<>();
        List<ChargeHistory_Item> sortedList = sortHistoryData(HistoryData);
        if (mCalendar != null) {
            // Calendar.set on date fields keeps the old milliseconds, so they are zeroed here; a
            // record stamped exactly at the cutoff then passes the >= test.
            mCalendar.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < sortedList.size(); i++) {
                Log.d("Dana", "[" + i + "/" + sortedList.size() + "] target time: " + format.format(mCalendar.getTime()) + " = " + mCalendar.getTimeInMillis() +
                        ", cur time: " + format.format(sortedList.get(i).getItemTime().getTime()) + " = " + sortedList.get(i).getItemTime().getTimeInMillis());
                if (sortedList.get(i).getItemTime().getTimeInMillis() >= mCalendar.getTimeInMillis()) {
                    if (account.length() > 0) {
                        if (sortedList.get(i).getAccountString().equals(account)) {
                            Log.d("Dana", "Add " + i + " into list");
                            mList.add(sortedList.get(i));
                        }
                    }
                    else {
                        mList.add(sortedList.get(i));
                    }
                }
            }
        }
        else {
            // No cutoff: the same account test is applied to every record.
            for (int i = 0; i < sortedList.size(); i++) {
                if (account.length() > 0) {
                    if (sortedList.get(i).getAccountString().equals(account)) {
                        mList.add(sortedList.get(i));
                    }
                }
                else {
                    mList.add(sortedList.get(i));
                }
            }
        }
        return mList;
    }

    public List<ChargeHistory_Item> getFilterSearchData(List<UserListview_Item> user_list, String original) {
        List<ChargeHistory_Item> mList = new ArrayList<>();
        // The empty and admin tests read the field's text, while user matching uses the original
        // argument; the callers shown pass the same text.
        String search = mSearchText.getText().toString();
        // Empty search: manager header, admin row, user header, then every cached user numbered
        // 01, 02 and so on in list order.
        if (search.length() == 0) {
            mList.add(new ChargeHistory_Item(true, "", "", "", StringHelper.getString(R.string.charger_history_admin_search_manager),
                    "", "", "", "", "", ""));
            mList.add(new ChargeHistory_Item(false, "", "", "", "admin",
                    "", "", "", "", "", ""));
            mList.add(new ChargeHistory_Item(true, "", "", "", StringHelper.getString(R.string.charger_history_admin_search_user),
                    "", "", "", "", "", ""));
            int count = 0;
            for (UserListview_Item user : user_list) {
                count++;
                mList.add(new ChargeHistory_Item(false, "", "", "", user.getAccount(),
                        "", "", "", "", "", String.format("%02d", count)));
            }
        }
        else {
            // A non-empty search that is part of "admin", such as "dm", shows only the manager
            // section, even if some user accounts also contain it.
            if ("admin".contains(search)) {
                mList.add(new ChargeHistory_Item(true, "", "", "", StringHelper.getString(R.string.charger_history_admin_search_manager),
                        "", "", "", "", "", ""));
                mList.add(new ChargeHistory_Item(false, "", "", "", "admin",
                        "", "", "", "", "", ""));
            }
            else {
                mList.add(new ChargeHistory_Item(true, "", "", "", StringHelper.getString(R.string.charger_history_admin_search_user),
                        "", "", "", "", "", ""));
                int count = 0;
                for (UserListview_Item user : user_list) {
                    // Case-sensitive substring match; the numbering counts matches only, so the
                    // second match is "02" wherever it sits in the list.
                    if (user.getAccount().contains(original)) {
                        count++;
                        mList.add(new ChargeHistory_Item(false, "", "", "", user.getAccount(),
                                "", "", "", "", "", String.format("%02d", count)));
                    }
                }
            }
        }
        return mList;
    }

    private void showDialogSuccessfully(String title, String content) {
        // Delegates to LayoutHelper; the export handler passes an empty content string.
        LayoutHelper.showDialogSuccessfully(ChargeHistoryAdmin.this, title, content);
    }
    private void showDialogFailed(String title, String content) {
        LayoutHelper.showDialogWarning(ChargeHistoryAdmin.this, title, content);
    }
    private void showDialogFailed(String title) {
        // Retry runs the export again by clicking the export button in code; cancel only logs.
        LayoutHelper.showAlertDialogWithButton(ChargeHistoryAdmin.this,
                title,
                StringHelper.getString(R.string.charger_history_download_retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Dana", "ChargeHistoryAdmin, positive btn, retry download");
                        mFab.performClick();
                    }
                },
                StringHelper.getString(R.string.charger_history_download_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Dana", "ChargeHistoryAdmin, negative btn");
                    }
                }, null, true);
    }
}
