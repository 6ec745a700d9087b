package com.cynorix.bmw_evcharger.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.ui.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeManagerTest {
    private BluetoothLeService service;

    private String logIn(String account, String password) {
        return BluetoothLeManager.strLogin(service, "Wallbox1", service, account, password);
    }

    @Test
    public void strLoginTellsEachOutcomeAndSetsTheLoggedInUser() {
        PhoneRig.setUp();
        service = Robolectric.setupService(BluetoothLeService.class);
        assertEquals("disconnect", logIn("12345678901", "alice2026"));

        SETTING.CUR_CONNECT_ADDRESS = "00:11:22:33:44:01";
        assertTrue(service.initialize() && service.connect(SETTING.CUR_CONNECT_ADDRESS));
        assertTrue(PhoneRig.settleUntil(() -> service.bIsConnected(), 5000));
        PhoneRig.settle(1000);
        assertEquals("user", logIn("12345678901", "alice2026"));
        assertEquals("12345678901 alice2026 " + SETTING.MODE_USER,
                SETTING.USER_LOGIN_STRING + " " + SETTING.USER_LOGIN_PASSWORD_STRING + " " + SETTING.LOGIN_MODE);
        // Wallbox1 is in state B1 with alice as its current user.
        assertEquals("using", logIn("98765432100", "bob"));
        assertEquals("error", logIn("98765432100", "bob2"));
        assertEquals("12345678901", SETTING.USER_LOGIN_STRING);
        assertEquals("admin", logIn("admin", "admin1234"));
        assertEquals("admin admin1234 " + SETTING.MODE_MANAGER,
                SETTING.USER_LOGIN_STRING + " " + SETTING.USER_LOGIN_PASSWORD_STRING + " " + SETTING.LOGIN_MODE);
    }

    @Test
    public void eachStateCodeMapsToTheStateShown() {
        String[][] cases = {{"A1", "A1", "0000", "3"}, {"a2", "A2", "0000", "3"}, {"B1", "A1", "0000", "6"},
            {"C1", "B1", "0000", "6"}, {"B2", "B1", "0000", "2"}, {"C2", "B2", "0000", "1"}, {"B2", "C2", "0000", "5"},
            {"C2", "B2", "0010", "4"}, {"E0", "A1", "0000", "4"}, {"00", "00", "0000", "-1"}};
        for (String[] c : cases) {
            assertEquals(String.join(" ", c), Integer.parseInt(c[3]), new ChargeInfo(c[0], "0", "0", c[2], c[1]).getState());
        }
    }
}
