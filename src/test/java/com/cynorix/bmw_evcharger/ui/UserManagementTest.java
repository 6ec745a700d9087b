package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.bluetooth.BluetoothLeManager;
import com.cynorix.bmw_evcharger.model.UserListview_Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserManagementTest {
    /**
     * Must match the address on the charger line of the data file, as chargers() writes it, or
     * ServiceRig's link check fails.
     */
    private static final String WALLBOX1 = "00:11:22:33:44:01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private BluetoothLeService service;
    /**
     * Kept so passwordScreen() can pause the list and back() can resume it, as the activity stack
     * would.
     */
    private ActivityController<UserManagement> controller;

    /** Links to Wallbox1 as Login does, logs in as admin and opens the menu's user management. */
    private UserManagement open(File chargers) {
        app = PhoneRig.setUp(chargers);
        service = ServiceRig.link(app, WALLBOX1);
        assertEquals("admin", BluetoothLeManager.strLogin(app, "Wallbox1", service, "admin", "admin1234"));

        controller = PhoneRig.fromMenu(1, UserManagement.class);
        PhoneRig.settle(2500);
        return controller.get();
    }

    private UserManagement open() {
        return open(new File("stubs/chargers.txt"));
    }

    /** Who can log in to the charger, as a new link would find it. */
    private String login(String account, String password) {
        BluetoothLeManager.clearLoginUser(service);
        return BluetoothLeManager.strLogin(app, "Wallbox1", service, account, password);
    }

    /**
     * Builds "slot:account" strings in adapter order, taking the account from the rendered row
     * view so the text on screen is checked, not only the model.
     */
    private static List<String> rows(UserManagement screen) {
        ListView list = screen.findViewById(R.id.UserList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UserListview_Item user = (UserListview_Item) list.getAdapter().getItem(i);
            TextView account = list.getAdapter().getView(i, null, list).findViewById(R.id.account);
            rows.add(user.getChargerIndex() + ":" + account.getText());
        }
        return rows;
    }

    private static String count(UserManagement screen) {
        return ((TextView) screen.findViewById(R.id.peoplecnt)).getText().toString();
    }

    /**
     * One charger, Wallbox1 with admin password admin1234 in state B1, followed by the caller's
     * lines of the form "user slot account password".
     */
    private File chargers(String users) throws Exception {
        File file = tmp.newFile("chargers.txt");
        Files.write(file.toPath(), ("charger Wallbox1 " + WALLBOX1 + "\nadmin admin1234\nstate B1\n" + users).getBytes());
        return file;
    }

    /** Long-presses the user's row and picks the action (0 reset, 1 delete). */
    private void longPress(UserManagement screen, String account, int action) {
        ListView list = screen.findViewById(R.id.UserList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((UserListview_Item) list.getAdapter().getItem(i)).getAccount().equals(account)) {
                // Calls the long-click listener directly for the row whose account matches, which
                // opens the action dialog read just below.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, action, action);
        PhoneRig.settle(100);
    }

    private static void type(PasswordManagement screen, String first, String second) {
        ((EditText) screen.findViewById(R.id.first_input_edittext)).setText(first);
        // A null second value leaves the confirmation field as it is, for the account step where
        // that field is hidden.
        if (second != null) {
            ((EditText) screen.findViewById(R.id.second_input_edittext)).setText(second);
        }
    }

    private static void submit(PasswordManagement screen) {
        View button = screen.findViewById(R.id.btnSubmit);
        // Fails the test at once if the screen has disabled submission, instead of clicking a
        // disabled button to no effect.
        assertTrue(button.isEnabled());
        button.performClick();
        PhoneRig.settle(100);
    }

    /** The PasswordManagement that the list started; the list goes to the background. */
    private PasswordManagement passwordScreen(UserManagement screen) {
        PhoneRig.settle(100);
        // Pausing stands for the list going to the background, so that resuming it later runs its
        // reload.
        controller.pause();
        PasswordManagement next = PhoneRig.next(screen, PasswordManagement.class).get();
        PhoneRig.settle(100);
        return next;
    }

    /** Closes PasswordManagement's success dialog, which closes it, and the list reloads. */
    private void back(PasswordManagement password, String message) {
        TextView line = ShadowDialog.getLatestDialog().findViewById(R.id.txLine1);
        assertEquals(message, line.getText().toString());
        // Dismissing the success dialog is what finishes PasswordManagement, as the next assertion
        // checks.
        ShadowDialog.getLatestDialog().dismiss();
        PhoneRig.settle(100);
        assertTrue(password.isFinishing());
        // Resuming the list and settling 2500 ms lets it read the changed user pages before the
        // caller compares rows.
        controller.resume();
        PhoneRig.settle(2500);
    }

    @Test
    public void adminSeesTheUsersWithSlotsTheCountAndSearchesByAccount() {
        UserManagement screen = open();
        // Three users in slots 1, 3 and 2, listed in this order. The count shows used slots out of
        // the charger's 20, and the pie chart picks the drawable for that count.
        assertEquals(List.of("1:12345678901", "3:55501234567", "2:98765432100"), rows(screen));
        assertEquals("3 / 20", count(screen));
        ImageView chart = screen.findViewById(R.id.peoplepiechart);
        assertEquals(R.drawable.chart_3, shadowOf(chart.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.search).performClick();
        ((EditText) screen.findViewById(R.id.editTitle)).setText("876");
        assertEquals(List.of("2:98765432100"), rows(screen));
        assertEquals("3 / 20", count(screen));
    }

    @Test
    public void addsAUserInTheFirstFreeSlotWhoCanThenLogIn() throws Exception {
        // Slots 1 and 3 are taken, so slot 2 is the first free one and the new account must land
        // there.
        UserManagement screen = open(chargers("user 1 12345678901 alice2026\nuser 3 55501234567 carol-pw\n"));
        screen.findViewById(R.id.more).performClick();
        PasswordManagement add = passwordScreen(screen);
        type(add, "4441234", null);
        // The first submit takes the account alone and moves to the password step, showing the
        // accepted account in account_text.
        submit(add);
        assertEquals("4441234", ((TextView) add.findViewById(R.id.account_text)).getText().toString());
        type(add, "new-pw", "new-pw");
        submit(add);
        back(add, "User added.");

        assertEquals(List.of("2:4441234", "1:12345678901", "3:55501234567"), rows(screen));
        assertEquals("3 / 20", count(screen));
        assertEquals("user", login("4441234", "new-pw"));
        // The slot 3 user still logs in, so writing slot 2 left its neighbour untouched.
        assertEquals("user", login("55501234567", "carol-pw"));
    }

    @Test
    public void aNewAccountMustBeFreshWithoutLeadingZeroAndTheConfirmationMustMatch() {
        UserManagement screen = open();
        screen.findViewById(R.id.more).performClick();
        PasswordManagement add = passwordScreen(screen);
        TextView error = add.findViewById(R.id.tv_not_match);
        View confirm = add.findViewById(R.id.second_input_edittext);

        // Each rejection shows its message in tv_not_match and keeps the screen on the account
        // step.
        type(add, "0123", null);
        submit(add);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The account number cannot start with 0.", error.getText().toString());
        type(add, "98765432100", null);
        submit(add);
        // 98765432100 is already in the list, so it is refused as a duplicate and the button then
        // stays disabled.
        assertEquals("This account already exists.", error.getText().toString());
        assertFalse(add.findViewById(R.id.btnSubmit).isEnabled());
        type(add, "", null);
        assertFalse(add.findViewById(R.id.btnSubmit).isEnabled());
        // The confirmation field stays invisible until an account has been accepted.
        assertEquals(View.INVISIBLE, confirm.getVisibility());

        type(add, "777", null);
        submit(add);
        type(add, "one-pw", "other-pw");
        submit(add);
        assertEquals(View.VISIBLE, add.findViewById(R.id.tv_not_match2).getVisibility());
        assertFalse(add.findViewById(R.id.btnSubmit).isEnabled());
        // Nothing was written to the charger, so the half-entered account cannot log in.
        assertEquals("error", login("777", "one-pw"));
    }

    @Test
    public void resetPasswordLetsTheUserInWithTheNewOneOnly() {
        UserManagement screen = open();
        longPress(screen, "98765432100", UserManagement.ResetAccount);
        PasswordManagement reset = passwordScreen(screen);
        assertEquals("98765432100", ((TextView) reset.findViewById(R.id.account_text)).getText().toString());
        type(reset, "bob-new", "bob-new");
        submit(reset);
        back(reset, "Password reset.");

        // A reset keeps the user in the same slot and position.
        assertEquals(List.of("1:12345678901", "3:55501234567", "2:98765432100"), rows(screen));
        assertEquals("error", login("98765432100", "bob"));
        assertEquals("user", login("98765432100", "bob-new"));
    }

    @Test
    public void deleteRefreshesTheListAndTheUserCanNoLongerLogIn() {
        UserManagement screen = open();
        longPress(screen, "98765432100", UserManagement.DeleteAccount);
        // Delete opens no password screen; this settle covers the list's reload.
        PhoneRig.settle(2500);

        assertEquals(List.of("1:12345678901", "3:55501234567"), rows(screen));
        // The count drops with the list, and the remaining users still log in with their
        // passwords.
        assertEquals("2 / 20", count(screen));
        assertEquals("error", login("98765432100", "bob"));
        assertEquals("user", login("12345678901", "alice2026"));
    }

    @Test
    public void aFullListOfTwentyTakesNoMoreUsers() throws Exception {
        StringBuilder users = new StringBuilder();
        // Fills every slot; slot 5, for example, becomes the line "user 5 1005 pw5".
        for (int slot = 1; slot <= 20; slot++) {
            users.append("user ").append(slot).append(' ').append(1000 + slot).append(" pw").append(slot).append('\n');
        }
        UserManagement screen = open(chargers(users.toString()));
        assertEquals(20, rows(screen).size());
        assertEquals("20 / 20", count(screen));
        ImageView chart = screen.findViewById(R.id.peoplepiechart);
        assertEquals(R.drawable.chart_20, shadowOf(chart.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.more).performClick();
        // Adding is refused before any screen starts: no activity is launched and a dialog states
        // the limit.
        assertNull(shadowOf(screen).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txLine1);
        assertEquals("The maximum of 20 users has been reached.", message.getText().toString());
    }

    @Test
    public void thePasswordScreenNoticesTheLostLink() {
        UserManagement screen = open();
        screen.findViewById(R.id.more).performClick();
        PasswordManagement add = passwordScreen(screen);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WALLBOX1))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        PhoneRig.settle(200);
        // This message is read from the platform dialog's message view, unlike the dialogs above
        // that are read through txLine1.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The connection to the charger was lost.", message.getText().toString());
    }
}
