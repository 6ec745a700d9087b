package com.cynorix.bmw_evcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;
import com.cynorix.bmw_evcharger.ui.BluetoothLeService;
import com.cynorix.bmw_evcharger.ui.ChargeMenu;
import com.cynorix.bmw_evcharger.ui.Login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ChargerStandIn;
import standin.Phone;

/** The phone of the tests: the start's set-up (stubs/) with the stand-in chargers, in English. */
public final class PhoneRig {
    private PhoneRig() {
    }

    public static Application setUp() {
        return setUp(new File("stubs/chargers.txt"));
    }

    public static Application setUp(File chargers) {
        Application app = RuntimeEnvironment.getApplication();
        Phone.prepare(app);
        ChargerStandIn.install(chargers);
        StringHelper.changeLanguage(app, "en");
        return app;
    }

    /** App time passes in steps, with real time for the background threads between them. */
    public static void settle(long ms) {
        settleUntil(() -> false, ms);
    }

    public static boolean settleUntil(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Opens the screen that the given one started last, and checks that it is of the given class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens Wallbox1's charge menu and then the screen of the given class from the given row. */
    public static <T extends Activity> ActivityController<T> fromMenu(int row, Class<T> type) {
        ActivityController<ChargeMenu> menu = Robolectric.buildActivity(ChargeMenu.class,
                new Intent(RuntimeEnvironment.getApplication(), ChargeMenu.class).putExtra("DeviceName", "Wallbox1")).setup();
        settle(200);
        ((ListView) menu.get().findViewById(R.id.ChargeMenuList)).performItemClick(null, row, row);
        assertTrue(settleUntil(() -> shadowOf(menu.get()).peekNextStartedActivity() != null, 3000));
        menu.pause();
        return next(menu.get(), type);
    }

    /**
     * Logs in to a stand-in charger through the Login screen, as MainActivity opens it (the address
     * in SETTING.CUR_CONNECT_ADDRESS), agreeing to the privacy notice. Returns the intent of the
     * Charge screen that Login starts.
     */
    public static Intent logIn(String deviceName, String address, String account, String password) {
        SETTING.CUR_CONNECT_ADDRESS = address;
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("DeviceName", deviceName)
                .putExtra("IsUsing", "false").putExtra("Action", "")).setup().get();
        assertTrue("no link", settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> BluetoothLeService.ACTION_LOGIN_READY_FOR_AUTO_LOGIN.equals(i.getAction())), 15000));
        ((EditText) login.findViewById(R.id.first_input_edittext)).setText(account);
        ((EditText) login.findViewById(R.id.second_input_edittext)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // The privacy notice is the AlertDialog whose positive button agrees (the wait dialog is one too).
        String agree = StringHelper.getString(R.string.login_privacy_ok);
        assertTrue("no privacy notice", settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && agree.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("not logged in", settleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 2000));
        return shadowOf(login).getNextStartedActivity();
    }
}
