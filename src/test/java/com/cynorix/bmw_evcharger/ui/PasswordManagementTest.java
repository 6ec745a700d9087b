/*
 * Tests PasswordManagement, opened from the menu after a user-role login to Wallbox1 through
 * ServiceRig. The screen takes two steps: first the old password alone, then the new one twice,
 * and enter fills and submits whichever step is showing. login clears the charger's logged-in user
 * and logs in again, so tests can see which password the charger now accepts. The last two tests
 * cover the step surviving a rotation and the add-account mode built from its own intent extras.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.tool.SETTING;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagementTest {
    private static final String ALICE = "12345678901";

    private Application app;
    private BluetoothLeService service;
    private ActivityController<PasswordManagement> controller;
    private PasswordManagement screen;

    /**
     * Alice logs in to Wallbox1 as Login does (which saves her credentials; Charge records the
     * charger's name), then opens the menu's password change.
     */
    @Before
    public void setUp() {
        app = PhoneRig.setUp();
        service = ServiceRig.link(app, "00:11:22:33:44:01");
        // The login returns user, not admin, so the screen changes the logged-in user's own
        // password.
        assertEquals("user", BluetoothLeManager.strLogin(app, "Wallbox1", service, ALICE, "alice2026"));
        SETTING.bSaveAccountPassword(app, "Wallbox1", ALICE, "alice2026");
        SETTING.DEVICE_NAME = "Wallbox1";

        // Menu item 1 leads to PasswordManagement; the controller is kept for the rotation test.
        controller = PhoneRig.fromMenu(1, PasswordManagement.class);
        screen = controller.get();
        PhoneRig.settle(200);
    }

    private void enter(String first, String second) {
        ((EditText) screen.findViewById(R.id.first_input_edittext)).setText(first);
        if (second != null) {
            ((EditText) screen.findViewById(R.id.second_input_edittext)).setText(second);
        }
        View submit = screen.findViewById(R.id.btnSubmit);
        // Checks that the button is enabled before clicking, so a step whose fields leave it
        // disabled fails here instead.
        assertTrue(submit.isEnabled());
        submit.performClick();
        PhoneRig.settle(100);
    }

    /** Who can log in to the charger, as a new link would find it. */
    private String login(String password) {
        // Clears the user the link holds as logged in, so strLogin checks the password afresh.
        BluetoothLeManager.clearLoginUser(service);
        return BluetoothLeManager.strLogin(app, "Wallbox1", service, ALICE, password);
    }

    @Test
    public void changesOwnPasswordLogsInAgainWithItAndSavesIt() {
        enter("alice2026", null);
        enter("alice2027", "alice2027");
        // The wait covers the change and the login with the new password before the result dialog
        // is read.
        PhoneRig.settle(7500);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txLine1);
        assertEquals("Password changed.", message.getText().toString());
        assertEquals(ALICE + "-alice2027", SETTING.strGetSavedAccountPassword(app, "Wallbox1"));
        // The old password now fails and the new one works, showing the charger itself changed,
        // not just the saved copy.
        assertEquals("error", login("alice2026"));
        assertEquals("user", login("alice2027"));
    }

    @Test
    public void aWrongOldPasswordOrADifferingConfirmationIsRefused() {
        enter("alice", null);
        // A wrong old password shows tv_not_match and keeps the screen on the first step, with the
        // second field hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_not_match).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.second_input_edittext).getVisibility());

        enter("alice2026", null);
        enter("alice2027", "alice2028");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_not_match2).getVisibility());
        // A differing confirmation leaves the charger's password as it was.
        assertEquals("user", login("alice2026"));
    }

    /** A rotation makes the screen again from its intent and saved state (as recreate() does). */
    @Test
    public void aRotationKeepsTheStep() {
        enter("alice2026", null);
        Bundle state = new Bundle();
        // The bundle is filled before teardown and handed to setup, which restores the step from
        // it.
        controller.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(PasswordManagement.class, screen.getIntent()).setup(state).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.second_input_edittext).getVisibility());
    }

    @Test
    public void anEmptiedNewAccountCantBeSubmitted() {
        // In addaccount mode with charger index 4, the screen opens from its intent alone, without
        // the menu.
        screen = Robolectric.buildActivity(PasswordManagement.class, new Intent().putExtra("Mode", "addaccount")
                .putExtra("DeviceName", "Wallbox1").putExtra("ChargerIdx", "4")).setup().get();
        EditText account = screen.findViewById(R.id.first_input_edittext);
        // Typing a digit and then clearing it makes the text-change handling run, so the button
        // reflects an emptied field rather than its starting state.
        account.setText("7");
        account.setText("");
        assertFalse(screen.findViewById(R.id.btnSubmit).isEnabled());
    }
}
