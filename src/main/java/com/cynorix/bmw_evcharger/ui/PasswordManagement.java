/*
 * Runs a charger user screen that adds an account with a password, resets a user's password, or
 * changes the logged-in user's password, and sends the result over a bound BLE service. The "Mode"
 * extra chooses the first step. The submit handler checks the input and either moves to the next
 * step (addaccount to addpassword, change_confirm to change_new) and redraws the same two fields
 * through renderUIByMode, or calls BluetoothLeManager.setUser. Two text watchers switch submit on
 * and off as the fields fill. After the login password changes, MyHandler runs timed messages that
 * clear the login and log in again, while a receiver registered from onResume to onPause watches
 * for disconnects.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;
import com.cynorix.bmw_evcharger.tool.TextHelper;

public class PasswordManagement extends AppCompatActivity {
    private TextView mTextTitle;
    private ImageButton mMoreBtn;
    private ImageButton mBackBtn;

    /**
     * Current step, one of addaccount, addpassword, reset, change_confirm or change_new;
     * renderUIByMode draws any other value with the change_new layout. The default here is
     * replaced in onCreate by the intent extra or the saved state.
     */
    private String strMode = "addaccount";
    /**
     * Account digits, taken from the intent or from the first field when leaving addaccount; every
     * setUser call parses them with Long.valueOf.
     */
    private String strCurUserAccount = "";
    private String strCurUserPassword = "";
    /**
     * Charger user index kept as text and parsed with Short.valueOf for every setUser call.
     */
    private String strCurIndex = "";
    /**
     * Progress dialog shown while the re-login steps run; step 1 closes any earlier one before
     * opening a new one, and step 3 closes it before showing the result.
     */
    private AlertDialog dialogWaiting = null;
    /**
     * Suffix of the disconnect broadcast action; makeGattUpdateIntentFilter and the receiver build
     * the same string from it, so it must be set before onResume registers the receiver.
     */
    private String strDeviceName = "";
    /**
     * Created with the activity, so its messages and posted runnables run on the main thread's
     * looper and can touch views directly.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Message codes: 1, 2 and 3 form the re-login chain, sent in order with 2000 ms and then 5000
     * ms between them, and 4 comes from the receiver when Bluetooth is switched off.
     */
    private static final int ResetPasswordUser_1 = 1;
    private static final int ResetPasswordUser_2 = 2;
    private static final int ResetPasswordUser_3 = 3;
    private static final int ShowBTConnectionFailedManually = 4;

    private ImageView imgUserIcon;
    private TextView tvAccountNumber;

    private TextView tvInput1Text;
    private EditText etInput1Edit;
    private TextView tvInput2Text;
    private EditText etInput2Edit;
    private View line1;
    private View line2;
    private Button btnSumbit;
    private TextView tvNotMacth;
    private TextView tvNotMacth2;

    /**
     * The first two flags guard unbindService and unregisterReceiver so neither runs twice.
     * bIsDisconnected makes the disconnect dialog appear once for this screen; nothing here resets
     * it.
     */
    private boolean bIsBinded = false;
    private boolean bIsRegister = false;
    private boolean bIsDisconnected = false;
    /**
     * Bounds for both icons are set in onCreate (24 dp and 35 dp), because setCompoundDrawables
     * draws a drawable at its bounds rather than at its intrinsic size.
     */
    private Drawable imgUserIconNormal;
    private Drawable imgOK;
    private int dpAsPixels_7;
    private int dpAsPixels_24;
    private int dpAsPixels_35;
    /**
     * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * The original field text size is restored in addaccount mode; the computed size is used for
     * every password field.
     */
    private float mAccountHeight;
    private float mAccoutWidth;
    private float mOriAccountTextSize;
    private float mNewAccountTextSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SETTING.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_password_management);

        Log.d("Alex", "PasswordManagement onCreate");

        // bind service in activity
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // bindService returns at once with whether the bind request was accepted. The service
        // object arrives later in onServiceConnected, so mBluetoothLeService stays null until that
        // callback runs.
        bIsBinded = bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // end of toolbar

        dpAsPixels_7 = (int) LayoutHelper.dpToPx(this, 7);
        dpAsPixels_24 = (int) LayoutHelper.dpToPx(this, 24);
        dpAsPixels_35 = (int) LayoutHelper.dpToPx(this, 35);

        // Mode, Account and ChargerIdx are read and then removed from the intent.
        // onSaveInstanceState keeps them across a re-creation instead.
        Intent receivedIntent = getIntent();
        strMode = receivedIntent.getStringExtra("Mode");
        strCurUserAccount = receivedIntent.getStringExtra("Account");
        strCurIndex = receivedIntent.getStringExtra("ChargerIdx");
        receivedIntent.removeExtra("Mode");
        receivedIntent.removeExtra("Account");
        receivedIntent.removeExtra("ChargerIdx");
        // A screen made again (e.g. after a rotation) takes them from its saved state instead.
        if (savedInstanceState != null) {
            strMode = savedInstanceState.getString("Mode");
            strCurUserAccount = savedInstanceState.getString("Account");
            strCurIndex = savedInstanceState.getString("ChargerIdx");
        }

        // DeviceName is neither removed nor saved, so it is always read from the intent.
        strDeviceName = receivedIntent.getStringExtra("DeviceName");

        mTextTitle = (TextView) toolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setVisibility(View.VISIBLE);

        mMoreBtn = (ImageButton) toolbar.findViewById(R.id.more);
        mMoreBtn.setVisibility(View.GONE);

        mBackBtn = (ImageButton) toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PasswordManagement.this.onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        // The close icon and the system back key both go through onBackPressed, which hides the
        // keyboard and unbinds the service before the screen finishes.
        mBackBtn.setImageResource(R.drawable.nav_icon_close);

        imgUserIcon = (ImageView) findViewById(R.id.user_icon);

        tvAccountNumber = (TextView) findViewById(R.id.account_text);
        tvAccountNumber.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        btnSumbit = (Button) findViewById(R.id.btnSubmit);
        btnSumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each mode branch checks the input. On a rejection it turns submit off and shows
                // one of the two message views; only a text watcher turns submit on again.
                Log.d("Alex", "PasswordManagement, submit click: " + strMode);

                // hide key board
                android.view.inputmethod.InputMethodManager inputManager = (android.view.inputmethod.InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (strMode.equals("addaccount")) {
                    // the new account shall not be the same with other account before
                    boolean bIsSameAccount = false;
                    // The leading-zero test runs only on a non-empty field. Since the account is
                    // later parsed with Long.valueOf, "0123" would be sent as 123, not as the
                    // digits typed.
                    boolean bIsStartWithZero = false;

                    if (etInput1Edit.getText().toString().length() > 0) {
                        if (etInput1Edit.getText().toString().startsWith("0")) {
                            bIsStartWithZero = true;
                        }
                    }

                    // Exact string comparison against every account in SETTING.USER_LIST; the
                    // first match stops the loop.
                    for (UserListview_Item user : SETTING.USER_LIST) {
                        if (user.getAccount().equals(etInput1Edit.getText().toString())) {
                            bIsSameAccount = true;
                            break;
                        }
                    }

                    // Passing both checks only moves to the password step; nothing is sent to the
                    // charger until the password is confirmed.
                    if (bIsSameAccount == false && !bIsStartWithZero) {
                        // new -> password
                        strMode = "addpassword";
                        strCurUserAccount = etInput1Edit.getText().toString();
                        renderUIByMode(strMode);
                    }
                    else {
                        // The duplicate message takes priority when both checks fail.
                        if (bIsSameAccount) {
                            btnSumbit.setEnabled(false);
                            tvNotMacth.setText(StringHelper.getString(R.string.charger_password_error_same_account));
                            tvNotMacth.setTextColor(PasswordManagement.this.getResources().getColor(R.color.fault));
                            tvNotMacth.setVisibility(View.VISIBLE);
                        }
                        else {
                            btnSumbit.setEnabled(false);
                            tvNotMacth.setText(StringHelper.getString(R.string.charger_password_error_start_zero));
                            tvNotMacth.setTextColor(PasswordManagement.this.getResources().getColor(R.color.fault));
                            tvNotMacth.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only one message view is shown at a time, so the second is hidden here.
                    tvNotMacth2.setVisibility(View.INVISIBLE);
                }
                else if (strMode.equals("addpassword")) {
                    // Case-sensitive comparison of the two password fields.
                    if (etInput2Edit.getText().toString().equals(etInput1Edit.getText().toString())) {
                        // add password
                        strCurUserPassword = etInput1Edit.getText().toString();
                        // Sends index, account and password in one call. The 11-digit limit set in
                        // addaccount keeps the account well inside the 19-digit range of a long.
                        // On success the dialog's dismissal closes the screen; on failure nothing
                        // is shown.
                        boolean bSetResult = BluetoothLeManager.setUser(mBluetoothLeService, Short.valueOf(strCurIndex), Long.valueOf(strCurUserAccount), strCurUserPassword);

                        if (bSetResult)
                            showDialogSuccessfully(StringHelper.getString(R.string.charger_password_success_add));
                    }
                    else {
                        // A mismatch removes the check icon from the second field only, and the
                        // message appears under that field.
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth2.setText(StringHelper.getString(R.string.charger_password_not_match));
                        tvNotMacth2.setTextColor(PasswordManagement.this.getResources().getColor(R.color.final_bmw_blue));
                        tvNotMacth2.setVisibility(View.VISIBLE);
                    }

                    tvNotMacth.setVisibility(View.INVISIBLE);
                }
                else if (strMode.equals("reset")) {
                    // Same flow as addpassword, but the account comes from the intent and the
                    // success text differs.
                    if (etInput2Edit.getText().toString().equals(etInput1Edit.getText().toString())) {
                        // change password
                        strCurUserPassword = etInput1Edit.getText().toString();
                        boolean bSetResult = BluetoothLeManager.setUser(mBluetoothLeService, Short.valueOf(strCurIndex), Long.valueOf(strCurUserAccount), strCurUserPassword);

                        if (bSetResult)
                            showDialogSuccessfully(StringHelper.getString(R.string.charger_password_success_reset));
                    }
                    else {
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth2.setText(StringHelper.getString(R.string.charger_password_not_match));
                        tvNotMacth2.setTextColor(PasswordManagement.this.getResources().getColor(R.color.final_bmw_blue));
                        tvNotMacth2.setVisibility(View.VISIBLE);
                    }

                    tvNotMacth.setVisibility(View.INVISIBLE);
                }
                else if (strMode.equals("change_confirm")) {
                    // The old password is checked only against the copy held in SETTING; the
                    // charger is not asked at this step.
                    if (SETTING.USER_LOGIN_PASSWORD_STRING.equals(etInput1Edit.getText().toString())) {
                        // done and go to new
                        strMode = "change_new";
                        renderUIByMode(strMode);
                    }
                    else {
                        btnSumbit.setEnabled(false);
                        tvNotMacth.setText(StringHelper.getString(R.string.charger_password_not_match));
                        tvNotMacth.setTextColor(PasswordManagement.this.getResources().getColor(R.color.final_bmw_blue));
                        tvNotMacth.setVisibility(View.VISIBLE);
                    }

                    tvNotMacth2.setVisibility(View.INVISIBLE);
                }
                else if (strMode.equals("change_new")) {
                    // Sends the new password for the current index and account, the same way as
                    // the other two branches.
                    if (etInput2Edit.getText().toString().equals(etInput1Edit.getText().toString())) {
                        // change password
                        strCurUserPassword = etInput1Edit.getText().toString();
                        boolean bSetResult = BluetoothLeManager.setUser(mBluetoothLeService, Short.valueOf(strCurIndex), Long.valueOf(strCurUserAccount), strCurUserPassword);

                        if (bSetResult) {
                            // update password
                            SETTING.USER_LOGIN_PASSWORD_STRING = strCurUserPassword;
                            Message message = new Message();
                            message.what = ResetPasswordUser_1;
                            mHandler.sendMessage(message);
                        }
                        else {
                            // On failure a warning is shown and the screen stays on the change_new
                            // step.
                            LayoutHelper.showDialogWarning(PasswordManagement.this, StringHelper.getString(R.string.charger_password_change_fail), "");
                        }
                    }
                    else {
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth2.setText(StringHelper.getString(R.string.charger_password_not_match));
                        tvNotMacth2.setTextColor(PasswordManagement.this.getResources().getColor(R.color.final_bmw_blue));
                        tvNotMacth2.setVisibility(View.VISIBLE);
                    }

                    tvNotMacth.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnSumbit.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        // These start with default texts and colours; the submit handler rewrites both before
        // showing them, and renderUIByMode hides them.
        tvNotMacth = (TextView) findViewById(R.id.tv_not_match);
        tvNotMacth.setText(StringHelper.getString(R.string.charger_password_error_start_zero));
        tvNotMacth.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tvNotMacth.setTextColor(PasswordManagement.this.getResources().getColor(R.color.fault));

        tvNotMacth2 = (TextView) findViewById(R.id.tv_not_match2);
        tvNotMacth2.setText(StringHelper.getString(R.string.charger_password_not_match));
        tvNotMacth2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tvNotMacth2.setTextColor(PasswordManagement.this.getResources().getColor(R.color.final_bmw_blue));

        imgUserIconNormal = getResources().getDrawable(R.drawable.icon_user_normal);
        imgUserIconNormal.setBounds(0, 0, dpAsPixels_24, dpAsPixels_24);

        imgOK = getResources().getDrawable(R.drawable.btn_check);
        imgOK.setBounds(0, 0, dpAsPixels_35, dpAsPixels_35);

        tvInput1Text = (TextView) findViewById(R.id.first_input_text);

        etInput1Edit = (EditText) findViewById(R.id.first_input_edittext);
        etInput1Edit.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // First field watcher: it recomputes submit state, icons and messages after every edit, in
        // every mode.
        etInput1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In addaccount mode, any edit hides the errors and re-enables submit, unless it
                // leaves the field empty (an empty account can't be sent as a long). This is the
                // only way out of the disabled state after a duplicate or leading-zero rejection.
                if (strMode.equals("addaccount")) {
                    btnSumbit.setEnabled(s.length() > 0);
                    tvNotMacth.setVisibility(View.INVISIBLE);
                    tvNotMacth2.setVisibility(View.INVISIBLE);
                }
                else {
                    // With both fields visible, submit turns on only when both are non-empty;
                    // whether they match is left to submit. For example "abc" with an empty second
                    // field shows a check on field one only and keeps submit off.
                    if (etInput1Edit.getVisibility() == View.VISIBLE && etInput2Edit.getVisibility() == View.VISIBLE) {
                        if (s.length() != 0 && etInput2Edit.getText().length() != 0) {
                            etInput1Edit.setCompoundDrawables(null, null, imgOK, null);
                            etInput2Edit.setCompoundDrawables(null, null, imgOK, null);
                            btnSumbit.setEnabled(true);
                            tvNotMacth.setVisibility(View.INVISIBLE);
                            tvNotMacth2.setVisibility(View.INVISIBLE);
                        }
                        else if (s.length() != 0 && etInput2Edit.getText().length() == 0) {
                            etInput1Edit.setCompoundDrawables(null, null, imgOK, null);
                            etInput2Edit.setCompoundDrawables(null, null, null, null);
                            btnSumbit.setEnabled(false);
                            tvNotMacth.setVisibility(View.INVISIBLE);
                            tvNotMacth2.setVisibility(View.INVISIBLE);
                        }
                        else if (s.length() == 0 && etInput2Edit.getText().length() != 0) {
                            etInput1Edit.setCompoundDrawables(null, null, null, null);
                            etInput2Edit.setCompoundDrawables(null, null, null, null);
                            btnSumbit.setEnabled(false);
                            tvNotMacth.setVisibility(View.INVISIBLE);
                            tvNotMacth2.setVisibility(View.INVISIBLE);
                        }
                        else {
                            etInput1Edit.setCompoundDrawables(null, null, null, null);
                            etInput2Edit.setCompoundDrawables(null, null, null, null);
                            btnSumbit.setEnabled(false);
                            tvNotMacth.setVisibility(View.INVISIBLE);
                            tvNotMacth2.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (etInput1Edit.getVisibility() == View.VISIBLE && etInput2Edit.getVisibility() != View.VISIBLE) {
                        if (s.length() != 0) {
                            if (strMode.equals("addaccount")) {
                                etInput1Edit.setCompoundDrawables(imgUserIconNormal, null, null, null);
                                etInput1Edit.setCompoundDrawablePadding(dpAsPixels_7);
                                etInput2Edit.setCompoundDrawables(null, null, null, null);
                                btnSumbit.setEnabled(true);
                                tvNotMacth.setVisibility(View.INVISIBLE);
                                tvNotMacth2.setVisibility(View.INVISIBLE);
                            }
                            else {
                                etInput1Edit.setCompoundDrawables(null, null, null, null);
                                etInput2Edit.setCompoundDrawables(null, null, null, null);
                                btnSumbit.setEnabled(true);
                                tvNotMacth.setVisibility(View.INVISIBLE);
                                tvNotMacth2.setVisibility(View.INVISIBLE);
                            }
                        }
                        else {
                            if (strMode.equals("addaccount")) {
                                etInput1Edit.setCompoundDrawables(imgUserIconNormal, null, null, null);
                                etInput1Edit.setCompoundDrawablePadding(dpAsPixels_7);
                                etInput2Edit.setCompoundDrawables(null, null, null, null);
                                btnSumbit.setEnabled(false);
                                tvNotMacth.setVisibility(View.INVISIBLE);
                                tvNotMacth2.setVisibility(View.INVISIBLE);
                            }
                            else {
                                etInput1Edit.setCompoundDrawables(null, null, null, null);
                                etInput2Edit.setCompoundDrawables(null, null, null, null);
                                btnSumbit.setEnabled(false);
                                tvNotMacth.setVisibility(View.INVISIBLE);
                                tvNotMacth2.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else {
                        etInput1Edit.setCompoundDrawables(null, null, null, null);
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth.setVisibility(View.INVISIBLE);
                        tvNotMacth2.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        line1 = findViewById(R.id.line_first);

        // Read before any renderUIByMode call changes the size. getTextSize returns pixels, which
        // is why every later setTextSize uses COMPLEX_UNIT_PX.
        mOriAccountTextSize = etInput1Edit.getTextSize();
        // Box of 216 by 20 dp, converted to pixels, that TextHelper uses to compute the password
        // text size.
        mAccoutWidth = LayoutHelper.dpToPx(this, 216);
        mAccountHeight = LayoutHelper.dpToPx(this, 20);

        // Computed once, from the sample text "ABC", the field's paint, the box in whole pixels
        // and the current size; every password layout uses it.
        mNewAccountTextSize = TextHelper.getTextSizeByWidthAndHeight("ABC", etInput1Edit.getPaint(), (int) mAccoutWidth, (int) mAccountHeight, etInput1Edit.getTextSize());
        Log.d("Alex", "PasswordManagement, mOriAccountTextSize: " + mOriAccountTextSize + ", mAccoutWidth: " + mAccoutWidth + ", mAccountHeight: " + mAccountHeight + ", mNewAccountTextSize: " + mNewAccountTextSize);

        tvInput2Text = (TextView) findViewById(R.id.second_input_text);

        etInput2Edit = (EditText) findViewById(R.id.second_input_edittext);
        etInput2Edit.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // Second field watcher, the mirror of the first: when only field two has text neither
        // field shows a check, and when only field one has text field one keeps its check.
        etInput2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit stays off unless both fields are visible and non-empty.
                if (etInput1Edit.getVisibility() == View.VISIBLE && etInput2Edit.getVisibility() == View.VISIBLE) {
                    if (s.length() != 0 && etInput1Edit.getText().length() != 0) {
                        etInput1Edit.setCompoundDrawables(null, null, imgOK, null);
                        etInput2Edit.setCompoundDrawables(null, null, imgOK, null);
                        btnSumbit.setEnabled(true);
                        tvNotMacth.setVisibility(View.INVISIBLE);
                        tvNotMacth2.setVisibility(View.INVISIBLE);
                    }
                    else if (s.length() != 0 && etInput1Edit.getText().length() == 0) {
                        etInput1Edit.setCompoundDrawables(null, null, null, null);
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth.setVisibility(View.INVISIBLE);
                        tvNotMacth2.setVisibility(View.INVISIBLE);
                    }
                    else if (s.length() == 0 && etInput1Edit.getText().length() != 0) {
                        etInput1Edit.setCompoundDrawables(null, null, imgOK, null);
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth.setVisibility(View.INVISIBLE);
                        tvNotMacth2.setVisibility(View.INVISIBLE);
                    }
                    else {
                        etInput1Edit.setCompoundDrawables(null, null, null, null);
                        etInput2Edit.setCompoundDrawables(null, null, null, null);
                        btnSumbit.setEnabled(false);
                        tvNotMacth.setVisibility(View.INVISIBLE);
                        tvNotMacth2.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    etInput1Edit.setCompoundDrawables(null, null, null, null);
                    etInput2Edit.setCompoundDrawables(null, null, null, null);
                    btnSumbit.setEnabled(false);
                    tvNotMacth.setVisibility(View.INVISIBLE);
                    tvNotMacth2.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        line2 = findViewById(R.id.line_second);

        // rendering
        renderUIByMode(strMode);
    }

    /**
     * Keeps the current step, account and index, so a re-created screen resumes where it stopped;
     * a step moved to by submit is kept too.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Mode", strMode);
        outState.putString("Account", strCurUserAccount);
        outState.putString("ChargerIdx", strCurIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Alex", "PasswordManagement onResume");

        // Registration is paired with onPause; the flag stops a second registration and lets the
        // handler's case 4 unregister early without onPause doing it again.
        if (bIsRegister == false) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // Repeats, after 100 ms on the main thread, the focus and keyboard request that
        // renderUIByMode already made in onCreate.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                etInput1Edit.setFocusableInTouchMode(true);
                etInput1Edit.requestFocus();
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etInput1Edit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Alex", "PasswordManagement.java, onPause");

        // Unregisters only if onResume registered and case 4 has not already done so.
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Alex", "PasswordManagement.java, onDestroy");

        boolean isServiceRunning = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Alex", "PasswordManagement.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + isServiceRunning);
        // bIsBinded is set when bindService succeeds. onBackPressed may have unbound first; it
        // clears the flag so this does not unbind twice.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Alex", "PasswordManagement, onBackPressed unbind");
        // With no focused view a new unattached View is used, whose window token is null.
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View focusView = getCurrentFocus() == null ? new View(this) : getCurrentFocus();
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // Reached from the close button, the back key and a dismissed success dialog. The flag is
        // cleared so onDestroy does not unbind again.
        if (bIsBinded && CommandHelper.isMyServiceRunning(BluetoothLeService.class, this)) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }

        super.onBackPressed();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("Alex", "PasswordManagement.java, onServiceConnected");

            // The binder is cast to BluetoothLeService.LocalBinder, which only works for a service
            // in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // Logging only; connection state does not change what this screen does here.
            if (mBluetoothLeService.bIsConnected()) {
                Log.d("Alex", "PasswordManagement.java, onServiceConnected, already connected to BLE to: " + SETTING.CUR_CONNECT_ADDRESS);
            }

            // bIsBinded was already set when bindService succeeded, connected or not.
            if (mBluetoothLeService.bIsConnected()) {
                bIsBinded = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Alex", "PasswordManagement.java, mServiceConnection, onServiceDisconnected");

            // Clearing the reference makes case 4 skip disconnect and close; clearing the flag
            // stops unbindService from running later.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The extra is used only in the log line.
            final String strData = intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA");
            Log.e("Alex", "PasswordManagement.java, mGattUpdateReceiver, get action: " + action + ", with value: " + strData);

            // The action ends with this charger's name, so only its disconnect matches.
            // bIsDisconnected is shared with the STATE_OFF case, so whichever event comes first
            // shows a dialog and the other is ignored.
            if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName).equals(action)) {
                Log.d("Alex", "PasswordManagement.java, mGattUpdateReceiver, jump to charger list");
                if (bIsDisconnected == false) {
                    bIsDisconnected = true;
                    LayoutHelper.showBluetoothDisconnect(PasswordManagement.this);
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state reads as Integer.MIN_VALUE and falls to the default case.
                final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (blueState) {
                    // The turning-on, on and turning-off states are only logged.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Alex", "PasswordManagement.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");

                        break;

                    case BluetoothAdapter.STATE_ON:
                        Log.d("Alex", "PasswordManagement.java, mGattUpdateReceiver, BT state changed: Bluetooth on");

                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Alex", "PasswordManagement.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");

                        break;

                    // Bluetooth off is handled through a handler message, so the unregister,
                    // teardown and dialog all happen in MyHandler case 4.
                    case BluetoothAdapter.STATE_OFF:
                        if (bIsDisconnected == false) {
                            bIsDisconnected = true;
                            Log.d("Alex", "PasswordManagement.java, mGattUpdateReceiver, BT state changed: Bluetooth off");

                            // Manual update
                            Message message = new Message();
                            message.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(message);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Listens for the per-device disconnect action and adapter state changes; strDeviceName must
     * match the value the receiver compares against.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + strDeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Each branch sets visibility, texts, input type, length filter, text size and icons for both
     * fields, so any step can be drawn over any other. Every mode turns submit off until a watcher
     * turns it on.
     */
    private void renderUIByMode(final String strModeEx) {
        if (strModeEx.equals("addaccount")) {
            imgUserIcon.setVisibility(View.GONE);
            tvAccountNumber.setVisibility(View.VISIBLE);
            tvAccountNumber.setText(StringHelper.getString(R.string.charger_password_add_account));
            mTextTitle.setText(StringHelper.getString(R.string.charger_password_title_add));
            btnSumbit.setText(StringHelper.getString(R.string.charger_password_add_btntxt));
            btnSumbit.setEnabled(false);
            tvNotMacth.setVisibility(View.INVISIBLE);
            tvNotMacth2.setVisibility(View.INVISIBLE);

            tvInput1Text.setVisibility(View.INVISIBLE);
            etInput1Edit.setVisibility(View.VISIBLE);
            // setInputType can replace the typeface (password types switch to monospace), so the
            // current typeface is saved and put back.
            Typeface savedTypeface = etInput1Edit.getTypeface();
            etInput1Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etInput1Edit.setTypeface(savedTypeface);
            etInput1Edit.setCompoundDrawables(imgUserIconNormal, null, null, null);
            etInput1Edit.setCompoundDrawablePadding(dpAsPixels_7);
            // Numeric account of at most 11 characters, drawn at the original size with the user
            // icon on the left.
            etInput1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            etInput1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriAccountTextSize);
            line1.setVisibility(View.VISIBLE);

            tvInput2Text.setVisibility(View.INVISIBLE);
            etInput2Edit.setVisibility(View.INVISIBLE);
            etInput2Edit.setCompoundDrawables(null, null, null, null);
            line2.setVisibility(View.INVISIBLE);
        }
        else if (strModeEx.equals("addpassword")) {
            imgUserIcon.setVisibility(View.VISIBLE);
            tvAccountNumber.setVisibility(View.VISIBLE);
            tvAccountNumber.setText(strCurUserAccount);
            mTextTitle.setText(StringHelper.getString(R.string.charger_password_title_add));
            btnSumbit.setText(StringHelper.getString(R.string.charger_password_submit));
            btnSumbit.setEnabled(false);
            tvNotMacth.setVisibility(View.INVISIBLE);
            tvNotMacth2.setVisibility(View.INVISIBLE);

            tvInput1Text.setVisibility(View.VISIBLE);
            tvInput1Text.setText(StringHelper.getString(R.string.charger_password_add_password));
            etInput1Edit.setVisibility(View.VISIBLE);
            etInput1Edit.setText("");
            Typeface savedTypeface = etInput1Edit.getTypeface();
            etInput1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etInput1Edit.setTypeface(savedTypeface);
            etInput1Edit.setCompoundDrawables(null, null, null, null);
            // Passwords in both fields are limited to 22 characters.
            etInput1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line1.setVisibility(View.VISIBLE);

            tvInput2Text.setVisibility(View.VISIBLE);
            tvInput2Text.setText(StringHelper.getString(R.string.charger_password_new_check));
            etInput2Edit.setVisibility(View.VISIBLE);
            etInput2Edit.setCompoundDrawables(null, null, null, null);
            etInput2Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line2.setVisibility(View.VISIBLE);
        }
        else if (strModeEx.equals("reset")) {
            imgUserIcon.setVisibility(View.VISIBLE);
            tvAccountNumber.setVisibility(View.VISIBLE);
            tvAccountNumber.setText(strCurUserAccount);
            mTextTitle.setText(StringHelper.getString(R.string.charger_password_title_reset));
            btnSumbit.setText(StringHelper.getString(R.string.charger_password_submit));
            btnSumbit.setEnabled(false);
            tvNotMacth.setVisibility(View.INVISIBLE);
            tvNotMacth2.setVisibility(View.INVISIBLE);

            tvInput1Text.setVisibility(View.VISIBLE);
            tvInput1Text.setText(StringHelper.getString(R.string.charger_password_new_reset));
            etInput1Edit.setCompoundDrawables(null, null, null, null);
            etInput1Edit.setVisibility(View.VISIBLE);
            Typeface savedTypeface = etInput1Edit.getTypeface();
            etInput1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etInput1Edit.setTypeface(savedTypeface);
            etInput1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line1.setVisibility(View.VISIBLE);

            tvInput2Text.setVisibility(View.VISIBLE);
            tvInput2Text.setText(StringHelper.getString(R.string.charger_password_new_check));
            etInput2Edit.setVisibility(View.VISIBLE);
            etInput2Edit.setCompoundDrawables(null, null, null, null);
            etInput2Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line2.setVisibility(View.VISIBLE);
        }
        else if (strModeEx.equals("change_confirm")) {
            imgUserIcon.setVisibility(View.GONE);
            tvAccountNumber.setVisibility(View.GONE);
            mTextTitle.setText(StringHelper.getString(R.string.charger_password_title_change));
            btnSumbit.setText(StringHelper.getString(R.string.charger_password_next));
            btnSumbit.setEnabled(false);
            tvNotMacth.setVisibility(View.INVISIBLE);
            tvNotMacth2.setVisibility(View.INVISIBLE);

            tvInput1Text.setVisibility(View.VISIBLE);
            tvInput1Text.setText(StringHelper.getString(R.string.charger_password_old));
            etInput1Edit.setVisibility(View.VISIBLE);
            Typeface savedTypeface = etInput1Edit.getTypeface();
            etInput1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etInput1Edit.setTypeface(savedTypeface);
            etInput1Edit.setCompoundDrawables(null, null, null, null);
            etInput1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line1.setVisibility(View.VISIBLE);

            tvInput2Text.setVisibility(View.INVISIBLE);
            etInput2Edit.setVisibility(View.INVISIBLE);
            etInput2Edit.setCompoundDrawables(null, null, null, null);
            etInput2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line2.setVisibility(View.INVISIBLE);
        }
        else {
            imgUserIcon.setVisibility(View.GONE);
            tvAccountNumber.setVisibility(View.GONE);
            mTextTitle.setText(StringHelper.getString(R.string.charger_password_title_change));
            btnSumbit.setText(StringHelper.getString(R.string.charger_password_submit));
            btnSumbit.setEnabled(false);
            tvNotMacth.setVisibility(View.INVISIBLE);
            tvNotMacth2.setVisibility(View.INVISIBLE);

            tvInput1Text.setVisibility(View.VISIBLE);
            tvInput1Text.setText(StringHelper.getString(R.string.charger_password_new));
            etInput1Edit.setCompoundDrawables(null, null, null, null);
            etInput1Edit.setVisibility(View.VISIBLE);
            etInput1Edit.setText("");
            Typeface savedTypeface = etInput1Edit.getTypeface();
            etInput1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etInput1Edit.setTypeface(savedTypeface);
            etInput1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line1.setVisibility(View.VISIBLE);

            tvInput2Text.setVisibility(View.VISIBLE);
            tvInput2Text.setText(StringHelper.getString(R.string.charger_password_new_check));
            etInput2Edit.setVisibility(View.VISIBLE);
            etInput2Edit.setCompoundDrawables(null, null, null, null);
            etInput2Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            etInput2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNewAccountTextSize);
            line2.setVisibility(View.VISIBLE);
        }

        // After every redraw, field one takes focus and the keyboard is requested for it.
        etInput1Edit.setFocusableInTouchMode(true);
        etInput1Edit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etInput1Edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Dismissing the dialog calls onBackPressed, which unbinds the service and closes the screen.
     */
    private void showDialogSuccessfully(String message)
    {
        LayoutHelper.showDialogSuccessfully(this, message, "", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PasswordManagement.this.onBackPressed();
            }
        });
    }

    /**
     * Runs the re-login chain (1, then 2 after 2000 ms, then 3 after 5000 ms) and the
     * Bluetooth-off teardown, all on the main thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Step 1 replaces any open progress dialog with a wait dialog, then schedules step
                // 2.
                case ResetPasswordUser_1:
                {
                    Log.d("Alex", "PasswordManagement, Login again after user reset password 1");

                    if (dialogWaiting != null)
                    {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }

                    dialogWaiting = LayoutHelper.showDialogProgress(PasswordManagement.this, StringHelper.getString(R.string.login_please_wait), false, null);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = ResetPasswordUser_2;
                            mHandler.sendMessage(message);
                        }
                    }, 2000);

                    break;
                }
                // Step 2 clears the logged-in user on the charger and schedules step 3; steps 1
                // and 2 take about 7 seconds in all.
                case ResetPasswordUser_2:
                {
                    Log.d("Alex", "PasswordManagement, Login again after user reset password 2");

                    // clear the login user, then log in again after 5 seconds
                    BluetoothLeManager.clearLoginUser(mBluetoothLeService, false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = ResetPasswordUser_3;
                            mHandler.sendMessage(message);
                        }
                    }, 5000);

                    break;
                }
                case ResetPasswordUser_3:
                {
                    Log.d("Alex", "PasswordManagement, Login again after user reset password 3");

                    // LoginAgain returns a user name; an empty name counts as failure. The
                    // progress dialog closes before either result dialog appears.
                    String userName = BluetoothLeManager.LoginAgain(mBluetoothLeService);
                    if (dialogWaiting != null)
                    {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }
                    // login again
                    if (userName.length() > 0) {
                        showDialogSuccessfully(StringHelper.getString(R.string.charger_password_success_change));
                        // Saves the device name, login and new password only after the re-login
                        // succeeded.
                        SETTING.bSaveAccountPassword(PasswordManagement.this, SETTING.DEVICE_NAME, SETTING.USER_LOGIN_STRING, SETTING.USER_LOGIN_PASSWORD_STRING);
                    }
                    else {
                        Log.e("Alex", "PasswordManagement, Login again after user reset password error");
                        LayoutHelper.showDialogWarning(PasswordManagement.this, StringHelper.getString(R.string.error_fail), "");
                    }

                    break;
                }
                // The receiver is unregistered first, so no more Bluetooth broadcasts arrive while
                // the link is torn down. The link is released only once onServiceConnected has
                // set mBluetoothLeService.
                case ShowBTConnectionFailedManually:
                {
                    // release
                    if (bIsRegister) {
                        unregisterReceiver(mGattUpdateReceiver);
                        bIsRegister = false;
                    }
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }

                    // show dialog
                    AlertDialog dialog = LayoutHelper.showBluetoothDisconnect_wo_show(PasswordManagement.this);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView myMsgView = (TextView) dialog.findViewById(android.R.id.message);
                    if (myMsgView != null) {
                        myMsgView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    }

                    // Not shown if the activity is already finishing.
                    if (!PasswordManagement.this.isFinishing()) {
                        dialog.show();
                    }

                    break;
                }
            }
            // Called after every case; the base Handler implementation does nothing with these
            // messages.
            super.handleMessage(msg);
        }
    }
};
