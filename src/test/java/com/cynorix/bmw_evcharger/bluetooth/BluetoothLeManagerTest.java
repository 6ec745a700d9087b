package com.cynorix.bmw_evcharger.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.ui.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeManagerTest {
    /**
     * Created anew in each test that needs it.
     */
    private BluetoothLeService service;

    private String logIn(String account, String password) {
        // The service also fills the Context argument, which strLogin does not read.
        return BluetoothLeManager.strLogin(service, "Wallbox1", service, account, password);
    }

    @Test
    public void strLoginTellsEachOutcomeAndSetsTheLoggedInUser() {
        PhoneRig.setUp();
        service = Robolectric.setupService(BluetoothLeService.class);
        // Before any connect, bIsConnected is false, so strLogin answers "disconnect" without
        // sending a command.
        assertEquals("disconnect", logIn("12345678901", "alice2026"));

        SETTING.CUR_CONNECT_ADDRESS = "00:11:22:33:44:01";
        assertTrue(service.initialize() && service.connect(SETTING.CUR_CONNECT_ADDRESS));
        assertTrue(PhoneRig.settleUntil(() -> service.bIsConnected(), 5000));
        PhoneRig.settle(1000);
        // A login result of 1 with role 2 gives "user" and stores account, password and MODE_USER.
        assertEquals("user", logIn("12345678901", "alice2026"));
        assertEquals("12345678901 alice2026 " + SETTING.MODE_USER,
                SETTING.USER_LOGIN_STRING + " " + SETTING.USER_LOGIN_PASSWORD_STRING + " " + SETTING.LOGIN_MODE);
        // Wallbox1 is in state B1 with alice as its current user.
        assertEquals("using", logIn("98765432100", "bob"));
        // A result that is neither 1 nor 2 gives "error". Neither refused login touches SETTING,
        // hence the check that alice's account is still stored.
        assertEquals("error", logIn("98765432100", "bob2"));
        assertEquals("12345678901", SETTING.USER_LOGIN_STRING);
        // Role 1 gives "admin" and switches LOGIN_MODE to MODE_MANAGER.
        assertEquals("admin", logIn("admin", "admin1234"));
        assertEquals("admin admin1234 " + SETTING.MODE_MANAGER,
                SETTING.USER_LOGIN_STRING + " " + SETTING.USER_LOGIN_PASSWORD_STRING + " " + SETTING.LOGIN_MODE);
    }

    @Test
    public void eachStateCodeMapsToTheStateShown() {
        // Each row is state, previous state, alarm and the expected getState(); the constructor
        // takes state, energy, charge time, alarm and previous state, in the order
        // objGetChargerInfo uses.
        String[][] cases = {{"A1", "A1", "0000", "3"}, {"a2", "A2", "0000", "3"}, {"B1", "A1", "0000", "6"},
            {"C1", "B1", "0000", "6"}, {"B2", "B1", "0000", "2"}, {"C2", "B2", "0000", "1"}, {"B2", "C2", "0000", "5"},
            {"C2", "B2", "0010", "4"}, {"E0", "A1", "0000", "4"}, {"00", "00", "0000", "-1"}};
        for (String[] c : cases) {
            assertEquals(String.join(" ", c), Integer.parseInt(c[3]), new ChargeInfo(c[0], "0", "0", c[2], c[1]).getState());
        }
    }

    @Test
    public void aCommandWithoutAReplyEndsWhenThereIsNoLinkOrTheLinkDrops() throws Exception {
        PhoneRig.setUp();
        service = Robolectric.setupService(BluetoothLeService.class);
        BluetoothCommand state = new BluetoothCommand(BluetoothLeService.ACTION_CHARGE_GET_STATUS, CommandHelper.getChargerAllStateCommand());
        // Without a link the command must come back null; the 2-second get makes a wait without
        // end fail the test instead of hanging it.
        assertNull(CompletableFuture.supplyAsync(() -> service.executeCommand(state)).get(2, TimeUnit.SECONDS));

        SETTING.CUR_CONNECT_ADDRESS = "00:11:22:33:44:01";
        assertTrue(service.initialize() && service.connect(SETTING.CUR_CONNECT_ADDRESS));
        assertTrue(PhoneRig.settleUntil(() -> service.bIsConnected(), 5000));
        assertNotNull(CompletableFuture.supplyAsync(() -> service.executeCommand(state)).get(2, TimeUnit.SECONDS));
        // The charger stops answering, then the link drops while the command waits.
        ShadowBluetoothDevice charger = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SETTING.CUR_CONNECT_ADDRESS));
        // The newest GATT is the one made by this connect.
        shadowOf(charger.getBluetoothGatts().get(charger.getBluetoothGatts().size() - 1)).setWriteCharacteristicResult(1);
        CompletableFuture<byte[]> reply = CompletableFuture.supplyAsync(() -> service.executeCommand(state));
        // After 200 ms the command must still be waiting, which shows it blocks on the missing
        // reply.
        Thread.sleep(200);
        assertFalse(reply.isDone());
        charger.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The drop must end that wait with null.
        assertNull(reply.get(2, TimeUnit.SECONDS));
    }

    // Connects the service to a stand-in charger that, after the MTU change, drops the link (0),
    // stops answering (1) or answers the service discovery with a failure (2).
    private void connectFaulty(String address, int fault) {
        SETTING.CUR_CONNECT_ADDRESS = address;
        assertTrue(service.initialize() && service.connect(address));
        // Takes the GATT just created, since earlier connects to the same address leave theirs in
        // the list.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        ShadowBluetoothGatt link = shadowOf(gatts.get(gatts.size() - 1));
        // The service's own callback is kept so the wrapper can pass each event on before
        // injecting its fault.
        BluetoothGattCallback charger = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                charger.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                charger.onMtuChanged(gatt, mtu, status);
                if (fault == 0) {
                    gatt.disconnect();
                } else if (fault == 1) {
                    // With no callback, later events from the link reach nobody, so the service
                    // sees a charger that went silent.
                    link.setGattCallback(null);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                charger.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
            }
        });
        // Gives the service seven seconds of app and real time to reach its outcome.
        PhoneRig.settle(7000);
    }

    /**
     * Matches by prefix because these actions carry the device name after it.
     */
    private static long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> i.getAction().startsWith(action)).count();
    }

    @Test
    public void aLinkLostBeforeOrAtTheServiceDiscoveryEndsOnce() {
        PhoneRig.setUp();
        service = Robolectric.setupService(BluetoothLeService.class);
        connectFaulty("00:11:22:33:44:01", 0);
        // Nothing here clears the broadcast list between connections, so each count covers every
        // connection made so far in this test.
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED_PREFIX));
        connectFaulty("00:11:22:33:44:02", 1);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_CANT_PAIR_PREFIX));
        connectFaulty("00:11:22:33:44:01", 2);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_CANT_PAIR_PREFIX));
        // After the last faulty attempt the service must not report a link.
        assertFalse(service.bIsConnected());
    }
}
