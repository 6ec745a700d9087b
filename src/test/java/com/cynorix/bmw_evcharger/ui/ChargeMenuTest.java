/*
 * Robolectric tests of the menu opened from the charge screen's gear button: an admin login gives
 * four rows and a user login gives three. Each tapped row must start its screen with DeviceName
 * set, and the password rows also pass the mode, the account and the charger slot. The menu is
 * paused and resumed after each tap, as when the started screen closes.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.CRC16;
import com.cynorix.bmw_evcharger.tool.SETTING;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChargeMenuTest {
    /**
     * Kept so that tap can read the menu's started activities and pause and resume it.
     */
    private ActivityController<ChargeMenu> menu;

    @Before
    public void setUp() {
        PhoneRig.setUp();
    }

    /** Logs in, opens Charge and taps its gear button: the charge menu opens for the charger. */
    private ListView openMenu(String account, String password) {
        Charge charge = Robolectric.buildActivity(Charge.class, PhoneRig.logIn("Wallbox1", "00:11:22:33:44:01", account, password)).setup().get();
        PhoneRig.settle(500);
        charge.findViewById(R.id.more).performClick();
        // getNextStartedActivity removes the intent it returns, so the menu intent is read only
        // once here.
        Intent intent = shadowOf(charge).getNextStartedActivity();
        assertEquals(ChargeMenu.class.getName(), intent.getComponent().getClassName());
        menu = Robolectric.buildActivity(ChargeMenu.class, intent).setup();
        PhoneRig.settle(300);
        return menu.get().findViewById(R.id.ChargeMenuList);
    }

    /** Taps a row and returns the screen it starts, with DeviceName; the menu then comes back. */
    private Intent tap(ListView list, int row) {
        list.performItemClick(null, row, row);
        // A row may start its screen late, so the test polls with peek, which leaves the intent
        // queued, and then takes it.
        PhoneRig.settleUntil(() -> shadowOf(menu.get()).peekNextStartedActivity() != null, 8000);
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals("Wallbox1", intent.getStringExtra("DeviceName"));
        menu.pause().resume();
        return intent;
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void adminRowsOpenAllHistoryUsersOwnPasswordAndFirmwareWithTheChargersVersions() {
        ListView list = openMenu("admin", "admin1234");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(ChargeHistoryAdmin.class.getName(), target(tap(list, 0)));
        assertEquals(UserManagement.class.getName(), target(tap(list, 1)));
        Intent password = tap(list, 2);
        assertEquals(PasswordManagement.class.getName(), target(password));
        assertEquals("change_confirm", password.getStringExtra("Mode"));
        // The admin's Account extra is not the name but bytesToLong of its bytes, and the slot is
        // 0.
        assertEquals(String.valueOf(CRC16.bytesToLong("admin".getBytes())), password.getStringExtra("Account"));
        assertEquals("0", password.getStringExtra("ChargerIdx"));
        // The versions are cleared first, so their values after the tap show that the firmware row
        // set them.
        SETTING.FW_BLE_VER = "";
        SETTING.FW_MCU_VER = "";
        Intent firmware = tap(list, 3);
        assertEquals(FirmwareUpgrade.class.getName(), target(firmware));
        assertEquals("1.0A", SETTING.FW_BLE_VER);
        assertEquals("1.05", SETTING.FW_MCU_VER);
        FirmwareUpgrade upgrade = Robolectric.buildActivity(FirmwareUpgrade.class, firmware).setup().get();
        // The screen shows the BLE version, then the MCU version, not as stored: 1.0A appears as
        // 1.10 and 1.05 as 1.5.
        assertEquals("1.10/1.5", ((TextView) upgrade.findViewById(R.id.tvCurVersionNumber)).getText().toString());
    }

    @Test
    public void userRowsOpenOwnHistoryAndOwnPasswordInTheAccountsSlot() {
        ListView list = openMenu("98765432100", "bob");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(ChargeHistory.class.getName(), target(tap(list, 0)));
        Intent password = tap(list, 1);
        assertEquals(PasswordManagement.class.getName(), target(password));
        assertEquals("change_confirm", password.getStringExtra("Mode"));
        // A user's Account extra is the account number itself, and this user's slot is 2.
        assertEquals("98765432100", password.getStringExtra("Account"));
        assertEquals("2", password.getStringExtra("ChargerIdx"));
    }
}
