/*
 * Login screen for one charger reached over Bluetooth LE. It binds to BluetoothLeService and
 * connects it to SETTING.CUR_CONNECT_ADDRESS, collects an account and password, and runs the login
 * on a worker thread. The worker stores the returned role in LoginRole and posts CheckLoginResult
 * to MyHandler. On the main thread, MyHandler routes that role to the error display, the
 * charger-in-use display, a disconnect dialog, a one-time privacy-policy dialog or the Charge
 * screen. A receiver, registered from onResume until onPause or onBackPressed, watches for this
 * device's GATT disconnect broadcast and for the adapter turning off. A layout listener moves the
 * login button above the soft keyboard, and the saved credentials and keep-me-signed-in choice are
 * stored per device name through SETTING.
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.bluetooth.CommandHelper;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;
import com.cynorix.bmw_evcharger.tool.TextHelper;

import java.util.regex.Pattern;

public class Login extends AppCompatActivity {

    /**
     * Message codes handled by MyHandler. The click handler, the login worker thread and the
     * Bluetooth receiver send these so that every screen change runs on the main thread, in the
     * order the messages were sent.
     */
    private static final int LoginFail                      = 1;
    private static final int ShowPrivacyPolicy              = 2;
    private static final int GoToCharger                    = 3;
    private static final int CheckLoginResult               = 4;
    private static final int ChargerUsing                   = 5;
    private static final int ShowBTConnectionFailedManually = 6;

    private EditText mETAccount;
    private EditText mETPassword;
    private ImageButton mBackBtn;
    private ImageButton mMoreBtn;
    private TextView mTextTitle;
    private TextView mTextLoginDevice;
    private TextView mTextError;
    private TextView mTextLoginTitle;
    private Button mLoginBtn;
    private LinearLayout linear_first;
    private LinearLayout linear_second;
    private CheckBox mChkBox;

    /**
     * Taken from the "DeviceName" intent extra. It is the key for the keep-me-signed-in flag and
     * the saved credentials, and it is the suffix of the disconnect broadcast action the receiver
     * listens for.
     */
    private String DeviceName;
    /**
     * Written by RunnableLogin on the worker thread and read in the CheckLoginResult case only
     * after that thread has posted its message.
     */
    private String LoginRole;

    /**
     * Set whenever an error or in-use message is shown. The next focus gain on either input then
     * calls closeLoginFail, which hides the message and empties both fields.
     */
    private boolean bIsError = false;
    private boolean bIsShowingError = false;
    private boolean bIsKeyboard = false;
    private boolean bIsNextPage = false;

    /**
     * Created while the activity object is constructed, so the no-argument Handler binds to the
     * main thread's looper and handleMessage may touch views.
     */
    private Handler mHandler = new MyHandler();
    /**
     * One Runnable instance shared by all attempts; each accepted click starts a new Thread with
     * it.
     */
    private RunnableLogin oneRunnableLogin = new RunnableLogin();
    /**
     * Progress dialog for a running login or for the delayed back navigation; the click handler
     * closes any earlier one before replacing it.
     */
    private AlertDialog dialogWaiting = null;
    /**
     * "USING" or "ERROR" from the launching intent makes onResume show the matching error once.
     */
    private String Action = "";
    /**
     * Shared guard for the receiver's two events and the "disconnect" login result, so only the
     * first of them raises a dialog.
     */
    private boolean bIsDisconnected = false;
    /**
     * True after a successful bindService or onServiceConnected. Unbinding happens only while this
     * is true, and it is cleared afterwards so the connection is never unbound twice.
     */
    private boolean bIsBinded = false;
    /**
     * Tracks receiver registration so unregisterReceiver runs only on a registered receiver;
     * onPause, onBackPressed and the Bluetooth-off message each clear it.
     */
    private boolean bIsRegister = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected or the first pass of
     * onBackPressed; the login worker passes whatever value it holds.
     */
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Non-empty flags for the two inputs; the login button is enabled only while both are true.
     */
    private boolean accountInput;
    private boolean passwordInput;
    /**
     * Saved by checkLogindButtonAndSecondInputPosition before it shrinks the second input's top
     * margin, so the margin can be restored later.
     */
    private int default_topMargin_of_linear_second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout is inflated after the font scale has been
        // applied.
        SETTING.adjustFontScale(this,getResources().getConfiguration());
        setContentView(R.layout.activity_login);

        // The translucent status bar flag is set only on API 19 and above, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        Log.d("Tobin","Login.java, on create");

        // BIND_AUTO_CREATE starts the service if it is not running. The boolean result is kept so
        // that onBackPressed and onDestroy only unbind a binding that actually succeeded.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bIsBinded = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);


        //move the login button above the virtual keyboard while it is shown
        final View activityRootView = findViewById(R.id.root_layout);
        // Called on every global layout pass, which includes the soft keyboard opening and
        // closing, so the button position follows the keyboard.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();

                        activityRootView.getWindowVisibleDisplayFrame(r);

                        //r.bottom is the bottom of the visible area, the rest is covered by the keyboard
                        int screenHeight = activityRootView.getRootView().getHeight();//屏幕高度

                        // Everything below the visible frame's bottom edge is counted as keyboard
                        // height.
                        int keyboardHeight = screenHeight - r.bottom;

                        // Treats the keyboard as open when it covers more than 15% of the root
                        // height; for example, 2000 px needs more than 300 px.
                        if(keyboardHeight > screenHeight * 0.15) {

                            // Converts the visible bottom into a vertical bias truncated to two
                            // decimals, then lifts it by 0.03. For example, 1200 of 2000 px gives
                            // 0.60, then 0.57.
                            float bias = (int)(r.bottom / (float)screenHeight * 100f) / 100f;
                            bias -= 0.03f;
                            float after_mChkBox_bottom_y = (mChkBox.getY() + mChkBox.getHeight()) / screenHeight;
                            float loginButtonRelatedY = mLoginBtn.getY() / screenHeight;

                            // Both values are fractions of the screen height. The button is moved
                            // and shown only while its current top lies below the checkbox bottom;
                            // otherwise it is hidden so it cannot overlap the checkbox.
                            if (loginButtonRelatedY > after_mChkBox_bottom_y) {
                                SetLoginButtonPosition(bias);
                                mLoginBtn.setVisibility(View.VISIBLE);
                            } else {
                                Log.d("Tobin", "Login.java, button should be lower");
                                mLoginBtn.setVisibility(View.INVISIBLE);
                            }

                            bIsKeyboard = true;
                        } else {
                            // Once the keyboard is closed, the button returns to the 0.85 bias
                            // used as its resting position.
                            SetLoginButtonPosition(0.85f);

                            // A button hidden while the keyboard was open is shown again after 100
                            // ms, once the new position has been laid out.
                            if (mLoginBtn.getVisibility() == View.INVISIBLE) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoginBtn.setVisibility(View.VISIBLE);
                                    }
                                }, 100);
                            }

                            bIsKeyboard = false;
                        }
                    }
                });

        Toolbar toolbar = findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Title text in the toolbar is made visible but left empty; the heading comes from
        // mTextLoginTitle below.
        mTextTitle = toolbar.findViewById(R.id.tvTitle2);
        mTextTitle.setVisibility(View.VISIBLE);
        mTextTitle.setText("");

        mTextLoginTitle = findViewById(R.id.tw_login);
        mTextLoginTitle.setText(StringHelper.getString(R.string.login_title));
        mTextLoginTitle.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        mTextError = findViewById(R.id.tv_not_match);
        mTextError.setVisibility(View.INVISIBLE);
        mTextError.setText(StringHelper.getString(R.string.login_fail));
        mTextError.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        // The error line starts invisible. showLoginFail and showLoginUsing reveal it, and
        // closeLoginFail hides it again.
        mTextError.setTextColor(getResources().getColor(R.color.final_error_d20000));

        mMoreBtn = toolbar.findViewById(R.id.more);
        mMoreBtn.setVisibility(View.GONE);

        mBackBtn 	= toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon goes through onBackPressed so that the service disconnect and
                // unbind sequence runs there as well.
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_close);

        Intent intent = getIntent();
        // Both extras come from the launching activity. A missing "DeviceName" leaves the device
        // label and every per-device setting key null.
        DeviceName = intent.getStringExtra("DeviceName");
        Action     = intent.getStringExtra("Action");
        Log.d("Tobin","Login.java, device name: " + DeviceName + ", Action: " + Action);

        // Removing "Action" after reading it means later reads of this intent see no action to
        // replay.
        intent.removeExtra("Action");
        mTextLoginDevice = findViewById(R.id.device_name);
        mTextLoginDevice.setText(DeviceName);
        mTextLoginDevice.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        mETAccount = findViewById(R.id.first_input_edittext);
        mETAccount.setHint(StringHelper.getString(R.string.login_account_hint));
        mETAccount.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        mETAccount.setHintTextColor(getResources().getColor(R.color.final_gray_175));
        // Account input is capped at 11 characters.
        mETAccount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        // Every change recomputes accountInput and toggles the button's enabled state and color
        // together with passwordInput. This also fires for programmatic setText, such as the
        // saved-credential prefill and closeLoginFail.
        mETAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0){
                    accountInput = true;
                }else{
                    accountInput = false;
                }

                if(accountInput == true&&passwordInput == true){
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setTextColor(getResources().getColor(R.color.final_bmw_blue));
                }else{
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setTextColor(getResources().getColor(R.color.final_gray_175));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Gaining focus after an error clears the error display and both fields, so the user
        // starts again from empty inputs.
        mETAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Log.d("Tobin","mETAccount, onFocusChange, hasFocus");
                    if(bIsError){
                        Log.d("Tobin","Login.java, with keyboard and should close error");
                        closeLoginFail();
                        bIsError = false;
                    }
                }
                else{
                    Log.d("Tobin","mETAccount, onFocusChange, lostFocus");
                }
            }
        });

        float inputHeight = LayoutHelper.dpToPx(this, 21);
        float inputWidth = LayoutHelper.dpToPx(this, 170);
        // Finds a text size at which "ABC" fits a 170×21 dp box, starting from the current size.
        // The same pixel size is applied to the password field below so that both inputs match.
        float textSize =  TextHelper.getTextSizeByWidthAndHeight("ABC", mETAccount.getPaint(), (int)inputWidth, (int)inputHeight, mETAccount.getTextSize());
        mETAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);


        mETPassword = findViewById(R.id.second_input_edittext);
        mETPassword.setHint(StringHelper.getString(R.string.login_password_hint));
        mETPassword.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        mETPassword.setHintTextColor(getResources().getColor(R.color.final_gray_175));

        // Mirrors the account watcher for passwordInput; the button needs both flags true.
        mETPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0){
                    passwordInput = true;
                }else{
                    passwordInput = false;
                }

                if(accountInput == true&&passwordInput == true){
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setTextColor(getResources().getColor(R.color.final_bmw_blue));
                }else{
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setTextColor(getResources().getColor(R.color.final_gray_175));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same error reset as the account field, so focusing either input clears the error state.
        mETPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Log.d("Tobin","mETPassword, onFocusChange, hasFocus");
                    if(bIsError){
                        Log.d("Tobin","Login.java, with keyboard and should close error");
                        closeLoginFail();
                        bIsError = false;
                    }
                }
                else{
                    Log.d("Tobin","mETPassword, onFocusChange, lostFocus");
                }
            }
        });

        mETPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);


        mChkBox = findViewById(R.id.checkBox);
        mChkBox.setText(StringHelper.getString(R.string.login_checkbox_message));
        mChkBox.setTextSize(15.0f);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the setting back or clear saved credentials.
        if (SETTING.bIsKeepMeSignIn(this, DeviceName)) {
            mChkBox.setChecked(true);
        }
        // Unchecking both clears the flag and deletes the saved account and password for this
        // device. Checking only sets the flag; the credentials are saved later in GoToCharger
        // after a successful login.
        mChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("Tobin", "Login.java, add keep me sign in: " + DeviceName);
                    SETTING.bAddKeepMeSignIn(Login.this, DeviceName);
                } else {
                    Log.d("Tobin", "Login.java, remove keep me sign in: " + DeviceName);
                    SETTING.bClearKeepMeSignIn(Login.this, DeviceName);
                    SETTING.bRemoveAccountPassword(Login.this, DeviceName);
                }
            }
        });

        // The text watchers refer to mLoginBtn, so this assignment must come before any setText on
        // the inputs, including the prefill further down.
        mLoginBtn = findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The Bluetooth state is checked first; if it fails, the
                // ShowBTConnectionFailedManually dialog appears instead of a login attempt.
                if (SETTING.checkBTState(Login.this)) {

                    bIsError = false;
                    // Hides the keyboard before the progress dialog or the error appears.
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    // The account is accepted for a login attempt only if it is "admin" in any
                    // letter case, or if it matches isInteger. Any other account shows the
                    // login-failed error without contacting the charger.
                    if (mETAccount.getText().toString().toLowerCase().equals("admin") ||
                            isInteger(mETAccount.getText().toString())) {


                        if (dialogWaiting != null) {
                            LayoutHelper.closeDialogProgress(dialogWaiting);
                        }
                        // The non-cancelable progress dialog stays up until CheckLoginResult
                        // closes it, which blocks further clicks while the worker thread runs.
                        dialogWaiting = LayoutHelper.showDialogProgress(Login.this, StringHelper.getString(R.string.login_please_wait), false);
                        new Thread(oneRunnableLogin).start();
                    } else {
                        bIsError = true;
                        // Clearing focus lets the next focus gain on either field trigger the
                        // bIsError reset.
                        mETAccount.clearFocus();
                        mETPassword.clearFocus();
                        Message message = new Message();
                        message.what = LoginFail;
                        mHandler.sendMessage(message);
                    }
                } else {
                    Log.e("Tobin","Login.java, detect BT is disabled");
                    Message message = new Message();
                    message.what = ShowBTConnectionFailedManually;
                    mHandler.sendMessage(message);
                }

            }
        });

        mLoginBtn.setText(StringHelper.getString(R.string.login_btn));
        mLoginBtn.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
        // The button starts disabled and gray until both watchers report non-empty input.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(getResources().getColor(R.color.final_gray_175));
        mETAccount.requestFocus();

        //show the virtual keyboard for the focused input
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Prefills the fields only when keep-me-signed-in is set for this device; the resulting
        // setText calls enable the button through the watchers.
        if (SETTING.bIsKeepMeSignIn(this, DeviceName)) {
            String accountPassword = SETTING.strGetSavedAccountPassword(this, DeviceName);
            Log.d("Tobin", "get saved account and password");
            if (accountPassword.length() > 0) {
                // The stored value is split at its first hyphen, so "0912-ab-c" gives the account
                // "0912" and the password "ab-c".
                String account  = accountPassword.substring(0, accountPassword.indexOf("-"));
                String password = accountPassword.substring(accountPassword.indexOf("-") + 1, accountPassword.length());
                Log.d("Tobin", "get saved account: " + account);
                mETAccount.setText(account);
                mETPassword.setText(password);
            }
        }


        TextView tv_agree_1 = findViewById(R.id.tv_agree_1);
        tv_agree_1.setText(StringHelper.getString(R.string.login_privacy_check1));
        tv_agree_1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tv_agree_1.setTextColor(getResources().getColor(R.color.final_gray_125));

        TextView tv_agree_2 = findViewById(R.id.tv_agree_2);
        tv_agree_2.setText(StringHelper.getString(R.string.first_use_doc_name1));
        tv_agree_2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tv_agree_2.setTextColor(getResources().getColor(R.color.light_gray));
        // Opens the AboutCABD document screen; on return, onResume runs again with Action already
        // cleared.
        tv_agree_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Login.this, AboutCABD.class);
                Login.this.startActivity(intent);
            }
        });

        TextView tv_agree_3 = findViewById(R.id.tv_agree_3);
        String agree3 = StringHelper.getString(R.string.login_privacy_check2);
        // Pads the middle text with spaces only when the current language equals the first entry
        // of SETTING.LANGUAGE_ARRAY_LOCALE.
        if(StringHelper.getCurLanguage().equals(SETTING.LANGUAGE_ARRAY_LOCALE[0])) {
            agree3 = " " + agree3 + " ";
        }
        tv_agree_3.setText(agree3);
        tv_agree_3.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tv_agree_3.setTextColor(getResources().getColor(R.color.final_gray_125));

        TextView tv_agree_4 = findViewById(R.id.tv_agree_4);
        tv_agree_4.setText(StringHelper.getString(R.string.first_use_doc_name2));
        tv_agree_4.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        tv_agree_4.setTextColor(getResources().getColor(R.color.light_gray));
        // Opens the AboutPrivacy document screen in the same way.
        tv_agree_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Login.this, AboutPrivacy.class);
                Login.this.startActivity(intent);
            }
        });

        // These two input rows are only used by checkLogindButtonAndSecondInputPosition.
        linear_first = findViewById(R.id.linear_first_input);
        linear_second = findViewById(R.id.linear_second_input);
    }

    @Override
    protected  void onResume() {
        super.onResume();
        Log.d("Tobin","Login.java, onResume");
        // The bIsRegister guard stops a second registration on repeated resumes; onPause
        // unregisters and clears it.
        if (!bIsRegister) {
            bIsRegister = true;
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // Shows the error requested by the launching screen, with focus cleared so that the first
        // tap on a field resets it.
        if (Action.equals("USING")) {
            bIsError = true;
            showLoginUsing();
            mETAccount.clearFocus();
            mETPassword.clearFocus();
        } else if (Action.equals("ERROR")) {
            bIsError = true;
            showLoginFail();
            mETAccount.clearFocus();
            mETPassword.clearFocus();
        }
        // The action is shown once; a later resume (e.g. back from a document) keeps the fields.
        Action = "";


    }

    @Override
    protected  void onPause() {
        // Unregistering here means disconnect broadcasts are not handled while another screen,
        // such as a document page, is in front.
        super.onPause();
        Log.d("Tobin","Login.java, onPause");
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }
    }

    @Override
    public void onBackPressed() {

        // Runs in two passes. The first pass disconnects and closes the service, nulls it, shows a
        // progress dialog and schedules itself again 800 ms later. The second pass finds the
        // service null, closes the dialog and calls the real back navigation.
        boolean bIsServiceRunnong = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.d("Tobin","Login.java, onBackPressed, try to unbindService(mServiceConnection), mBluetoothLeService!=null? " + (mBluetoothLeService != null) + ", bIsBinded: " + bIsBinded + ", bIsServiceRunnong: " + bIsServiceRunnong);
        boolean bShouldWait = false;
        if (bIsRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            bIsRegister = false;
        }

        // Nulling mBluetoothLeService here is what stops the delayed second pass from
        // disconnecting again.
        if (mBluetoothLeService != null) {
            Log.d("Tobin","Login.java, onBackPressed, mBluetoothLeService disconnect and close");
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
            dialogWaiting = LayoutHelper.showDialogProgress(this, StringHelper.getString(R.string.login_please_wait));
            bShouldWait = true;
        }

        // Unbinds only when a binding exists and CommandHelper reports the service running;
        // bIsBinded is then cleared so onDestroy does not unbind again.
        if (bIsBinded && bIsServiceRunnong) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }

        if (bShouldWait) {
            Log.d("Tobin","Login.java, onBackPressed, wait 800ms");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 800);
        } else {
            Log.d("Tobin","Login.java, onBackPressed, super.onBackPressed()");
            if (dialogWaiting != null) {
                LayoutHelper.closeDialogProgress(dialogWaiting);
            }
            super.onBackPressed();
        }
        return;
    }

    @Override
    protected void onStop() {
        Log.e("Tobin","Login.java, onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The same guarded unbind as onBackPressed, for a finish that does not come through the
        // back path.
        boolean bIsServiceRunnong = CommandHelper.isMyServiceRunning(BluetoothLeService.class, this);
        Log.e("Tobin","Login.java, onDestroy, try to service unbind, bIsBinded: " + bIsBinded + ", isServiceRunning: " + bIsServiceRunnong);
        if (bIsBinded && bIsServiceRunnong) {
            unbindService(mServiceConnection);
            bIsBinded = false;
        }

        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("Tobin","Login.java, onServiceConnected");
            // The binder is cast to BluetoothLeService.LocalBinder, so this only works for an
            // in-process binding to that service.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A service that is already connected is reused as it is; only a disconnected one is
            // initialized and told to connect to the current address.
            if (!mBluetoothLeService.bIsConnected()) {
                Log.e("Tobin","Login.java, !mBluetoothLeService.bIsConnected()");
                // If initialization fails, the activity is finished, and the connect call below
                // still runs.
                if (!mBluetoothLeService.initialize()) {
                    Log.e("Tobin","Login.java, onServiceConnected, Unable to initialize Bluetooth");
                    finish();
                }

                Log.d("Tobin","Login.java, onServiceConnected, try connect to: " + SETTING.CUR_CONNECT_ADDRESS);
                mBluetoothLeService.connect(SETTING.CUR_CONNECT_ADDRESS);
            } else {
                Log.d("Tobin","Login.java, onServiceConnected, onServiceConnected to: " + SETTING.CUR_CONNECT_ADDRESS);
            }

            // The binding is recorded again here because the flag can be cleared by
            // onServiceDisconnected before a reconnect.
            bIsBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("Tobin","Login.java, mServiceConnection, onServiceDisconnected");
            // The login worker will receive null from now on, until the service connects again.
            mBluetoothLeService = null;
            bIsBinded = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("Tobin","Login.java, mGattUpdateReceiver, get action: " + action + ", with value: " + intent.getStringExtra("com.cynorix.bmw_evcharger.bluetooth.le.EXTRA_DATA"));

            // The action string ends with DeviceName, so only disconnects of the charger shown on
            // this screen match.
            if (("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName).equals(action)) {

                Log.d("Tobin","Login.java, mGattUpdateReceiver, jump to charger list");
                // Only the first disconnect event shows the dialog; later broadcasts and a
                // "disconnect" login result see the flag already set.
                if (!bIsDisconnected) {
                    bIsDisconnected = true;

                    // try to hideSoftInputFromWindow
                    InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // With no focused view, a fresh View stands in to supply a window token
                        // for hideSoftInputFromWindow.
                        View view = Login.this.getCurrentFocus();
                        if (view == null) {
                            view = new View(Login.this);
                        }
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    LayoutHelper.showBluetoothDisconnect(Login.this);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra reads as BluetoothAdapter.ERROR and falls through to the
                // default case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter-off shares the bIsDisconnected guard, so it is not reported
                        // after a GATT disconnect has already been shown. It posts the same
                        // message the click handler sends when Bluetooth is off.
                        if (!bIsDisconnected) {
                            bIsDisconnected = true;
                            Log.d("Tobin", "Login.java, mGattUpdateReceiver, BT state changed: Bluetooth off");
                            Message message = new Message();
                            message.what = ShowBTConnectionFailedManually;
                            mHandler.sendMessage(message);
                        }
                        break;

                     case BluetoothAdapter.STATE_ON:
                        Log.d("Tobin", "Login.java, mGattUpdateReceiver, BT state changed: Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Tobin", "Login.java, GattUpdateReceiver, BT state changed: Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Tobin", "Login.java, mGattUpdateReceiver, BT state changed: Turning Bluetooth on...");
                        break;
                    default:

                        break;
                }
            }
        }
    };

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        // Uses DeviceName, so it must be built after onCreate has read the extra; onResume
        // satisfies this.
        intentFilter.addAction("com.cynorix.bmw_evcharger.bluetooth.le.gatt.disconnected." + DeviceName);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Same red icons and lines as showLoginFail, but with the two-line in-use warning as the
     * message. The button is disabled until the fields are cleared and filled again.
     */
    private void showLoginUsing() {
        Log.d("Tobin", "Login,java, showLoginFail");

        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(StringHelper.getString(R.string.charger_waring_another_1) + "\n" + StringHelper.getString(R.string.charger_waring_another_2));

        ImageView account_icon = findViewById(R.id.first_input_user_icon);
        account_icon.setImageResource(R.drawable.icon_user_fail);
        ImageView password_icon = findViewById(R.id.second_input_user_icon);
        password_icon.setImageResource(R.drawable.icon_password_fail);

        findViewById(R.id.line_first).setBackgroundColor(getResources().getColor(R.color.final_error_d20000));
        findViewById(R.id.line_second).setBackgroundColor(getResources().getColor(R.color.final_error_d20000));

        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(getResources().getColor(R.color.final_gray_175));
        bIsShowingError = true;
    }

    /**
     * Restores the login-failed text, because showLoginUsing may have replaced the message
     * earlier.
     */
    private void showLoginFail() {
        Log.d("Tobin", "Login,java, showLoginFail");

        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(StringHelper.getString(R.string.login_fail));

        ImageView account_icon = findViewById(R.id.first_input_user_icon);
        account_icon.setImageResource(R.drawable.icon_user_fail);
        ImageView password_icon = findViewById(R.id.second_input_user_icon);
        password_icon.setImageResource(R.drawable.icon_password_fail);

        findViewById(R.id.line_first).setBackgroundColor(getResources().getColor(R.color.final_error_d20000));
        findViewById(R.id.line_second).setBackgroundColor(getResources().getColor(R.color.final_error_d20000));

        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(getResources().getColor(R.color.final_gray_175));
        bIsShowingError = true;
    }

    /**
     * Reverts the icons and lines to their normal look and empties both inputs. The empty setText
     * calls fire the watchers, which leave the login button disabled.
     */
    private void closeLoginFail() {
        Log.d("Tobin", "Login,java, closeLoginFail and reset account/password");

        mTextError.setVisibility(View.INVISIBLE);

        ImageView account_icon = findViewById(R.id.first_input_user_icon);
        account_icon.setImageResource(R.drawable.icon_user_normal);
        ImageView password_icon = findViewById(R.id.second_input_user_icon);
        password_icon.setImageResource(R.drawable.icon_password_normal);

        findViewById(R.id.line_first).setBackgroundColor(getResources().getColor(R.color.final_bmw_blue));
        findViewById(R.id.line_second).setBackgroundColor(getResources().getColor(R.color.final_bmw_blue));

        mETAccount.setText("");
        mETPassword.setText("");

        bIsShowingError = false;
    }

    /**
     * Runs off the main thread. It reads the current input texts and blocks on the
     * BluetoothLeManager calls, then hands the result back only through a CheckLoginResult
     * message.
     */
    private class RunnableLogin implements Runnable {
        @Override
        public void run() {
            Log.d("Tobin", "Login.java, will try to login");
            // The account is lowercased to match the case-insensitive "admin" check in the click
            // handler; the password is passed unchanged.
            LoginRole = BluetoothLeManager.strLogin(Login.this, DeviceName, mBluetoothLeService, mETAccount.getText().toString().toLowerCase(), mETPassword.getText().toString());

            // Charger info is fetched only for the "admin" and "user" roles. A null result leaves
            // the previous SETTING.CUR_CHARGER_INFO in place.
            if (LoginRole.equals("admin") || LoginRole.equals("user")) {
                Log.d("Tobin","Login.java, get charger info first");
                ChargeInfo info = BluetoothLeManager.objGetChargerInfo(mBluetoothLeService);
                if (info != null) {
                    SETTING.CUR_CHARGER_INFO = info;
                }
            }

            Message message = new Message();
            message.what = CheckLoginResult;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Accepts an optional leading "+" or "-" followed by zero or more digits. For example, "0912"
     * and "-5" match, "12a" does not, and an empty string or a lone sign also matches.
     */
    public boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the main thread. Cases that need another step send a new message
            // rather than calling each other directly.
            switch (msg.what) {
                case LoginFail:
                    showLoginFail();
                    break;

                case ShowPrivacyPolicy:

                    // Shown only when USER_LOGIN_STRING is not yet in the login history, so
                    // agreeing once skips this dialog on later logins.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
                    alertDialogBuilder.setMessage(StringHelper.getString(R.string.login_privacy_content))//设置对话框显示的内容
                            .setNegativeButton(StringHelper.getString(R.string.login_privacy_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining clears the login user on the charger and the local
                                    // history, and it leaves the user on this screen.
                                    BluetoothLeManager.clearLoginUser(mBluetoothLeService);
                                    SETTING.bClearLoginHistory(Login.this, SETTING.USER_LOGIN_STRING);
                                }
                            })
                            .setPositiveButton(StringHelper.getString(R.string.login_privacy_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting records the agreement before moving on to
                                    // GoToCharger.
                                    SETTING.bAddLoginHistory(Login.this, SETTING.USER_LOGIN_STRING);
                                    Message message = new Message();
                                    message.what = GoToCharger;
                                    mHandler.sendMessage(message);
                                }
                            });

                    AlertDialog dialog = alertDialogBuilder.create();

                    TextView title = new TextView(Login.this);
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setText(StringHelper.getString(R.string.login_privacy_title));
                    title.setTextSize(20f);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                    dialog.setCustomTitle(title);
                    // The message view and buttons exist only after show(), so styling them has to
                    // follow this call.
                    dialog.show();

                    TextView tv = (TextView) dialog.findViewById(android.R.id.message);
                    tv.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    tv.setTextColor(getResources().getColor(R.color.final_privacy_policy_message));
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(getResources().getColor(R.color.final_gray_175));
                    negativeButton.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

                    break;

                case GoToCharger:
                    // Credentials are saved only when keep-me-signed-in is set, using the same
                    // lowercased account that was sent to the charger.
                    if (SETTING.bIsKeepMeSignIn(Login.this, DeviceName)) {
                        Log.d("Tobin", "BTManager, Save account and password: " + SETTING.bSaveAccountPassword(Login.this, DeviceName, mETAccount.getText().toString().toLowerCase(), mETPassword.getText().toString()));
                    }

                    SETTING.bAddSigninHistory(Login.this, DeviceName);

                    Intent intent = new Intent();
                    // Passes DeviceName on to the Charge screen; finish() then removes this screen
                    // from the back stack without running the onBackPressed disconnect sequence.
                    intent.setClass(Login.this,com.cynorix.bmw_evcharger.ui.Charge.class);
                    intent.putExtra("DeviceName",DeviceName);

                    bIsNextPage = true;
                    Login.this.startActivity(intent);
                    finish();

                    break;

                case CheckLoginResult:
                    // The progress dialog is closed first, whatever the result, so it never stays
                    // over the error or the next screen.
                    if (dialogWaiting != null && dialogWaiting.isShowing()) {
                        LayoutHelper.closeDialogProgress(dialogWaiting);
                    }

                    // Role strings are compared exactly: "error", "using" and "disconnect" each
                    // have their own branch, and any other role continues as a successful login.
                    if (LoginRole.equals("error")) {
                        bIsError = true;
                        mETAccount.clearFocus();
                        mETPassword.clearFocus();
                        Message message = new Message();
                        message.what = LoginFail;
                        mHandler.sendMessage(message);
                    } else if(LoginRole.equals("using")){
                        bIsError = true;
                        mETAccount.clearFocus();
                        mETPassword.clearFocus();
                        Message message = new Message();
                        message.what = ChargerUsing;
                        mHandler.sendMessage(message);
                    }  else if (LoginRole.equals("disconnect")) {
                        if (!bIsDisconnected) {
                            bIsDisconnected = true;
                            // try to hideSoftInputFromWindow
                            InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                View view = Login.this.getCurrentFocus();
                                if (view == null) {
                                    view = new View(Login.this);
                                }
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            LayoutHelper.showBluetoothDisconnect(Login.this);
                        }
                    } else {
                        Message message = new Message();

                        // Chooses between the one-time privacy dialog and going straight to the
                        // charger screen based on the stored login history.
                        if (!SETTING.bIsInLoginHistory(Login.this, SETTING.USER_LOGIN_STRING)) {
                            message.what = ShowPrivacyPolicy;
                        } else {
                            message.what = GoToCharger;
                        }

                        mHandler.sendMessage(message);
                    }

                    break;
                case ChargerUsing:
                    showLoginUsing();
                    break;

                case ShowBTConnectionFailedManually:
                    // The receiver is unregistered first so that the adapter-off broadcast cannot
                    // post this message again while the dialog is up.
                    if (bIsRegister) {
                        unregisterReceiver(mGattUpdateReceiver);
                        bIsRegister = false;
                    }
                    // The service is disconnected and closed but not set to null, so a later back
                    // press still runs the two-pass sequence.
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                    AlertDialog disconnectDialog = LayoutHelper.showBluetoothDisconnect_wo_show(Login.this);
                    disconnectDialog.setCanceledOnTouchOutside(true);
                    TextView messageView = disconnectDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                    }
                    // The dialog is shown only while the activity is not finishing, because a
                    // dialog cannot be shown on a window that is going away.
                    if (!Login.this.isFinishing()) {
                        disconnectDialog.show();
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    private void SetLoginButtonPosition(float pos) {
        // A vertical bias of 0 places the button at the top of its constraint range and 1 at the
        // bottom. Changing the params has no effect until requestLayout runs.
        ConstraintLayout.LayoutParams loginButtonParams = (ConstraintLayout.LayoutParams)mLoginBtn.getLayoutParams();
        loginButtonParams.verticalBias = pos;
        mLoginBtn.invalidate();// 刷新界面
        mLoginBtn.requestLayout();
    }

    /**
     * Keeps at least 2.5% of the screen height between the second input row and the login button.
     * The location arrays are only logged; the decision uses getY and getHeight.
     */
    private void checkLogindButtonAndSecondInputPosition(int screenHeight) {
        int[] location = new int[2];

        mLoginBtn.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标
        Log.d("Tobin", "mLoginBtn getLocationOnScreen location x = " + location[0] + ", y = " + location[1]);

        mLoginBtn.getLocationInWindow(location);//获取在当前窗口内的绝对坐标
        Log.d("Tobin", "mLoginBtn getLocationInWindow location x = " + location[0] + ", y = " + location[1]);

        Log.d("Tobin", "mLoginBtn getX = " +  mLoginBtn.getX() + ", getY = " +  mLoginBtn.getY() + ", height: " + mLoginBtn.getHeight() + ", width: " + mLoginBtn.getWidth());

        linear_second.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标
        Log.d("Tobin", "linear_second getLocationOnScreen location x = " + location[0] + ", y = " + location[1]);

        linear_second.getLocationInWindow(location);
        Log.d("Tobin", "linear_second getLocationInWindow location x = " + location[0] + ", y = " + location[1]);

        Log.d("Tobin", "linear_second getX = " +  linear_second.getX() + ", getY = " +  linear_second.getY() + ", height: " + linear_second.getHeight() + ", width: " + linear_second.getWidth());

        int typical = (int)(screenHeight * 0.025f);

        // The gap between the login button's top and the bottom of the second input row.
        int actual_distance = (int)(mLoginBtn.getY() - (linear_second.getY() + linear_second.getHeight()));

        Log.d("Tobin", "typical: " + typical + ", actual_distance: " + actual_distance);
        // For example, a 2000 px screen gives typical 50; an actual gap of 20 px sets the top
        // margin to (50 − 20) / 2 = 15.
        if (typical > actual_distance) {
            int set_top_margin = (typical - actual_distance) / 2;
            Log.e("Tobin", "typical:" + typical + ", acutal_distance: " + actual_distance + ", so set new top margin: " + set_top_margin);
            ConstraintLayout.LayoutParams linearSecondParams = (ConstraintLayout.LayoutParams)linear_second.getLayoutParams();
            default_topMargin_of_linear_second = linearSecondParams.topMargin;
            Log.d("Tobin", "default_topMargin_of_linear_second: " + default_topMargin_of_linear_second);
            linearSecondParams.topMargin =  set_top_margin;
        } else {
            // Restores the margin stored by the branch above, which is still 0 if that branch has
            // not run yet.
            ConstraintLayout.LayoutParams linearSecondParams = (ConstraintLayout.LayoutParams)linear_second.getLayoutParams();
            linearSecondParams.topMargin =  default_topMargin_of_linear_second;
        }

        findViewById(R.id.line_second);
        findViewById(R.id.second_input_user_icon);
        linear_second.invalidate();
    }
}
