/*
 * Checks the FirmwareUpgrade screen against a charger served through ServiceRig, with firmware
 * files written straight into files/firmware instead of downloaded. setUp links the service to one
 * address and logs in as admin before each test, so the screen opened from the menu finds an admin
 * session and reads the charger's versions. One test writes newer BLE and MCU files and follows
 * the upgrade to its completion dialog; the other checks the screen with no files and with only
 * files that are not newer.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** FirmwareUpgrade with the admin logged in to the stand-in Wallbox1 (BLE 010a, MCU 0105). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private Application app;
    private BluetoothLeService service;
    private File firmware;

    @Before
    public void setUp() {
        app = PhoneRig.setUp();
        service = ServiceRig.link(app, "00:11:22:33:44:01");
        // The upgrade runs on this session, so setUp stops at once if the login does not return
        // admin.
        assertEquals("admin", BluetoothLeManager.strLogin(app, "Wallbox1", service, "admin", "admin1234"));
        firmware = new File(app.getFilesDir(), "firmware");
        firmware.mkdirs();
    }

    // From the charge menu, which reads the charger's versions for it.
    private FirmwareUpgrade open() {
        // Index 3 is the menu item that leads to FirmwareUpgrade; the settle gives the screen time
        // to fill its views.
        FirmwareUpgrade screen = PhoneRig.fromMenu(3, FirmwareUpgrade.class).get();
        PhoneRig.settle(200);
        return screen;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, String text) {
        // Reads the first line through the dialog's decor view and counts only a dialog that is
        // still showing.
        return dialog.isShowing() && text.equals(text(dialog.getWindow().getDecorView(), R.id.txLine1));
    }

    @Test
    public void upgradeSendsBothFilesAndShowsTheChargersNewVersions() throws Exception {
        // BLE_V1.0B (1.11) and MCU_V1.06 (1.6) are both newer than the charger's 1.10/1.5, so the
        // submit button offers the upgrade.
        Files.write(new File(firmware, "BLE_V1.0B.bin").toPath(), new byte[1001]);
        Files.write(new File(firmware, "MCU_V1.06.bin").toPath(), new byte[700]);
        FirmwareUpgrade screen = open();
        View root = screen.getWindow().getDecorView();
        // The charger reports 010a and 0105, shown as 1.10/1.5.
        assertEquals("1.10/1.5", text(root, R.id.tvCurVersionNumber));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSubmit).getVisibility());
        assertEquals(screen.getString(R.string.firmware_upgrade_btn_text), text(root, R.id.btnSubmit));

        screen.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), screen.getString(R.string.firmware_upgrade_upgrading)));
        // Waits up to 20 s for both files to be sent and the completion dialog to take the
        // upgrading dialog's place.
        assertTrue(PhoneRig.settleUntil(() -> shows(ShadowDialog.getLatestDialog(), screen.getString(R.string.firmware_upgrade_complete)), 20000));
        assertEquals("1.11/1.6", text(root, R.id.tvCurVersionNumber));
        // The charger itself now reports 010b and 0106, the versions in the file names.
        assertEquals("010b", BluetoothLeManager.strGetBLEFWVersion(service));
        assertEquals("0106", BluetoothLeManager.strGetChargerFWVersion(service));

        ShadowDialog.getLatestDialog().dismiss();
        PhoneRig.settle(100);
        // The been-updated note is checked after the completion dialog is dismissed.
        assertEquals(screen.getString(R.string.firmware_upgrade_been_update), text(root, R.id.tvUpgradeSuccess));
    }

    @Test
    public void withNoFileOrNothingNewerItSaysSo() throws Exception {
        FirmwareUpgrade screen = open();
        // With files/firmware empty, the download hint shows and the submit button is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvDownloadHint).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSubmit).getVisibility());

        // BLE 1.10 equals the charger's and MCU 1.4 is older than its 1.5, so nothing is newer and
        // the up-to-date note shows instead.
        Files.write(new File(firmware, "BLE_V1.0A.bin").toPath(), new byte[10]);
        Files.write(new File(firmware, "MCU_V1.04.bin").toPath(), new byte[10]);
        screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvUpgradeSuccess).getVisibility());
        assertEquals(screen.getString(R.string.firmware_upgrade_up_to_date), text(screen.getWindow().getDecorView(), R.id.tvUpgradeSuccess));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSubmit).getVisibility());
    }
}
