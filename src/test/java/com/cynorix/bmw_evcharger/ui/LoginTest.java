/*
 * Tests the path from MainActivity's charger list to Login and on to Charge, including the
 * saved-credentials login that skips Login. The static helpers tap, open, close, logIn and logInTo
 * are not private, so other tests in this package can walk the same path; they go in order: tap a
 * row, open the screen it started, log in, then accept the dialog that follows. setUp saves
 * consent, so MainActivity scans at once instead of asking. Row 0 is Wallbox1 and row 1 Wallbox2,
 * and each test checks which account and password the charger accepts or refuses.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before
    public void setUp() {
        app = PhoneRig.setUp();
        // A phone's screen is in touch mode: clearing a field's focus moves it nowhere.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // With consent saved before any activity starts, no consent dialog shows, so
        // ShadowDialog.getLatestDialog returns the dialogs the login shows.
        SETTING.bSaveAgreePrivacy(app);
    }

    private static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.btDeviceListView);
        // Both chargers listed and the progress bar hidden together mark the end of the scan.
        assertTrue(PhoneRig.settleUntil(() -> list.getAdapter().getCount() == 2
                && main.get().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 8000));
        return main;
    }

    // Taps the charger's row and waits until the connect has opened the next screen.
    static void tap(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.btDeviceListView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // peekNextStartedActivity leaves the intent in place, so open or PhoneRig.next can still
        // take it afterwards.
        assertTrue(PhoneRig.settleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 12000));
    }

    // Opens the screen that the given one started, and keeps its controller for closing it.
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        PhoneRig.settle(200);
        return screen;
    }

    static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            // Each controller goes through pause, stop and destroy in the order given; callers
            // list the newest screen first.
            screen.pause().stop().destroy();
        }
    }

    static void logIn(Login login, String account, String password) {
        PhoneRig.settle(200);
        // Each pair is a field id and 0 for the account or 1 for the password; the field is
        // focused before its text is set, as when a user types into it.
        for (int[] field : new int[][]{{R.id.first_input_edittext, 0}, {R.id.second_input_edittext, 1}}) {
            EditText text = login.findViewById(field[0]);
            text.requestFocus();
            text.setText(field[1] == 0 ? account : password);
        }
        login.findViewById(R.id.login_btn).performClick();
        // Two seconds let the charger's answer come back before the caller reads the result.
        PhoneRig.settle(2000);
    }

    // Connects to a charger, logs in and agrees to the privacy policy: Login, then Charge.
    static ActivityController<?>[] logInTo(MainActivity main, int row, String account, String password, boolean keepSignedIn) {
        tap(main, row);
        ActivityController<Login> login = open(main, Login.class);
        if (keepSignedIn) {
            // Ticking the checkbox before logging in turns keep-me-signed-in on for this charger.
            login.get().findViewById(R.id.checkBox).performClick();
        }
        logIn(login.get(), account, password);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneRig.settle(500);
        return new ActivityController<?>[]{login, open(login.get(), Charge.class)};
    }

    private static String error(Login login) {
        TextView error = login.findViewById(R.id.tv_not_match);
        // Returns an empty string when the error view is hidden, so text left in a hidden view
        // never matches.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void tappingAChargerOpensLoginWhereAWrongPasswordFailsAndTheRightOneOpensCharge() {
        MainActivity main = startMain().get();
        tap(main, 0);
        Login login = PhoneRig.next(main, Login.class).get();
        logIn(login, "12345678901", "alice2025");
        // The first attempt uses a password the charger refuses; the same Login screen is then
        // reused for the right one.
        assertEquals("Incorrect account or password.", error(login));

        logIn(login, "12345678901", "alice2026");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneRig.settle(500);
        Charge charge = PhoneRig.next(login, Charge.class).get();
        assertEquals("Wallbox1", ((TextView) charge.findViewById(R.id.txDeviceName)).getText().toString());
        assertEquals("12345678901", SETTING.USER_LOGIN_STRING);
    }

    @Test
    public void aChargerInUseByAnotherAccountSaysSo() {
        MainActivity main = startMain().get();
        tap(main, 1);
        Login login = PhoneRig.next(main, Login.class).get();
        logIn(login, "44412345678", "dave");
        assertEquals("This charger is being used by another user.\nPlease try again later.", error(login));
    }

    @Test
    public void keepMeSignedInLogsInByItselfOnTheNextConnectUnlessTheChargerIsInUseOrRefuses() {
        ActivityController<MainActivity> main = startMain();
        ActivityController<?>[] screens = logInTo(main.get(), 0, "12345678901", "alice2026", true);
        // Keep-me-signed-in saved the account and password joined by a dash under the charger's
        // name.
        assertEquals("12345678901-alice2026", SETTING.strGetSavedAccountPassword(app, "Wallbox1"));
        close(screens[1], screens[0], main);

        // Cases a to d pass: Charge opens straight from the list.
        main = startMain();
        tap(main.get(), 0);
        // With saved credentials the tap starts Charge directly, and Login never opens.
        close(open(main.get(), Charge.class), main);

        // Case b fails: another account is charging at Wallbox2.
        SETTING.bAddKeepMeSignIn(app, "Wallbox2");
        SETTING.bSaveAccountPassword(app, "Wallbox2", "44412345678", "dave");
        SETTING.bAddLoginHistory(app, "44412345678");
        SETTING.bAddSigninHistory(app, "Wallbox2");
        main = startMain();
        tap(main.get(), 1);
        ActivityController<Login> login = open(main.get(), Login.class);
        assertEquals("This charger is being used by another user.\nPlease try again later.", error(login.get()));
        close(login, main);

        // Case c fails: the charger refuses the saved password.
        SETTING.bSaveAccountPassword(app, "Wallbox1", "12345678901", "alice2025");
        main = startMain();
        tap(main.get(), 0);
        assertEquals("Incorrect account or password.", error(open(main.get(), Login.class).get()));
    }

    @Test
    public void loggingInWithBluetoothOffBeforeTheServiceIsBoundShowsTheDisconnectDialog() {
        // The service can't be bound and the adapter is off, so the login button finds neither a
        // bound service nor Bluetooth.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        BluetoothAdapter.getDefaultAdapter().disable();
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("DeviceName", "Wallbox1")
                .putExtra("IsUsing", "false").putExtra("Action", "")).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        PhoneRig.settle(200);
        assertEquals(StringHelper.getString(R.string.error_bt_disconnect),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        SETTING.CONN_FAILED_DEVICE = ""; // the next test's list reconnects to no charger, as in a new process
    }
}
