/*
 * Tests MainActivity's first-use consent dialog and the Bluetooth scan that fills the charger
 * list, each test starting a fresh app from a charger file through start. The file lists chargers
 * with their admin, users and state, and the scan connects to them to fill each row's name and
 * state. listed decides that a scan has ended, pull fires the swipe-to-refresh listener directly,
 * and scanThreads counts the threads still alive, so tests can check both the list and leftover
 * work. Further tests cover the limit on scans within 30 seconds and a new scan ending an earlier
 * scan's connects.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.SETTING;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    private MainActivity start(File chargers, boolean agreed) {
        // The charger file goes to PhoneRig.setUp; consent is saved only when agreed is true, so
        // false makes the consent dialog show on start.
        Application app = PhoneRig.setUp(chargers);
        if (agreed) {
            SETTING.bSaveAgreePrivacy(app);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        PhoneRig.settle(500);
        return controller.get();
    }

    // The scan is over when the progress bar is hidden and the list holds this many rows.
    private static boolean listed(MainActivity main, int rows) {
        ListView list = main.findViewById(R.id.btDeviceListView);
        // Rows alone are not enough, since the list may briefly hold the right count while the
        // scan is still running.
        return main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && list.getAdapter().getCount() == rows;
    }

    private static String state(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.btDeviceListView);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.Name)).getText() + " " + ((TextView) view.findViewById(R.id.State)).getText();
    }

    private static void pull(MainActivity main) throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so a
        // refresh runs without a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        PhoneRig.settle(100);
    }

    // The threads of the scans (the scan's own and one per charger found) that are still alive.
    private static long scanThreads() {
        // Counts by the name HandlerThread, so any live thread with that name is included.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("HandlerThread")).count();
    }

    @Test
    public void firstUseAsksForConsentLinksTheDocumentsAndScansOnceAgreed() {
        MainActivity main = start(new File("stubs/chargers.txt"), false);
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.txLine1);
        // The consent text carries two clickable spans: the first opens AboutCABD and the second
        // AboutPrivacy.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        assertEquals(AboutCABD.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(content);
        assertEquals(AboutPrivacy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        consent.findViewById(R.id.btnRight).performClick();
        assertTrue(SETTING.bAgreePrivacyOrNot(main));
        // Agreeing starts the scan, which lists the two chargers of the file.
        assertTrue(PhoneRig.settleUntil(() -> listed(main, 2), 8000));
    }

    @Test
    public void decliningKeepsAsking() {
        start(new File("stubs/chargers.txt"), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        PhoneRig.settle(500);
        assertFalse(SETTING.bAgreePrivacyOrNot(controller.get()));
        // Pausing and resuming shows the consent dialog again while no agreement is saved.
        controller.pause().resume();
        PhoneRig.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnRight) != null);
    }

    @Test
    public void scanListsEachChargerByNameWithItsState() throws Exception {
        File data = tmp.newFile("chargers.txt");
        // Zfree is in A2, Abusy in C2 with a user charging, Mready in B1; the expected rows show
        // names sorted, with A2 shown as Available and B1 and C2 as In use.
        Files.write(data.toPath(), ("charger Zfree 00:11:22:33:44:21\nadmin a1\nstate A2\n"
                + "charger Abusy 00:11:22:33:44:22\nadmin a2\nuser 1 111 p\nstate C2 B2\ncurrent 111\n"
                + "charger Mready 00:11:22:33:44:23\nadmin a3\nstate B1\n").getBytes(StandardCharsets.US_ASCII));
        MainActivity main = start(data, true);
        assertTrue(PhoneRig.settleUntil(() -> listed(main, 3), 8000));
        assertEquals("Abusy In use", state(main, 0));
        assertEquals("Mready In use", state(main, 1));
        assertEquals("Zfree Available", state(main, 2));
    }

    @Test
    public void pullRefreshesTheListAndTheSixthScanWithin30sIsRefused() throws Exception {
        MainActivity main = start(new File("stubs/chargers.txt"), true);
        for (int scan = 1; scan <= 5; scan++) {
            // Scans 1 to 5 all fall within 30 s; each pull clears the list at once, so right after
            // it the list no longer holds two rows.
            assertTrue("scan " + scan, PhoneRig.settleUntil(() -> listed(main, 2), 8000));
            if (scan < 5) {
                pull(main);
                assertFalse(listed(main, 2));
            }
        }
        // The last scan's thread and its two chargers' threads; those of the earlier scans ended.
        assertEquals(3, scanThreads());
        // The sixth pull within 30 s is refused with a warning that names the seconds left, and
        // the list keeps its rows.
        pull(main);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        String text = ((TextView) warning.findViewById(R.id.txLine1)).getText().toString();
        // The pattern accepts second or seconds, since the wait left can be a single second.
        assertTrue(text, text.matches("You are searching too often\\. Please try again in \\d+ seconds?\\."));
        assertTrue(listed(main, 2));

        // Once 30 s have passed, the next pull closes the warning and scans again.
        PhoneRig.settle(30000);
        pull(main);
        assertFalse(warning.isShowing());
        assertTrue(PhoneRig.settleUntil(() -> listed(main, 2), 8000));
    }

    @Test
    public void aScanStartedWhileTheLastOneConnectsEndsTheLastOnesConnects() throws Exception {
        File data = tmp.newFile("chargers.txt");
        List<ShadowBluetoothDevice> chargers = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            // Five chargers, Box1 to Box5, at addresses ending 31 to 35, each with an admin and no
            // state line.
            text.append("charger Box" + i + " 00:11:22:33:44:3" + i + "\nadmin a" + i + "\n");
        }
        Files.write(data.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        MainActivity main = start(data, true);
        for (int i = 1; i <= 5; i++) {
            chargers.add(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:3" + i)));
        }
        // The first scan connects its chargers at most three at a time; leaving and coming back
        // then starts a new scan.
        assertTrue(PhoneRig.settleUntil(() -> chargers.stream().anyMatch(c -> !c.getBluetoothGatts().isEmpty()), 3000));
        controller.pause().resume();
        assertTrue(PhoneRig.settleUntil(() -> listed(main, 5), 8000));
        PhoneRig.settle(2000);
        // A charger with exactly one GATT, rather than two, is what the test takes as the earlier
        // scan's connect having been ended.
        assertTrue(chargers.stream().anyMatch(c -> c.getBluetoothGatts().size() == 1));
    }

    @Test
    public void noChargerAnsweringShowsNoDevice() {
        // /dev/null gives an empty charger file, so no charger answers and the list stays empty.
        MainActivity main = start(new File("/dev/null"), true);
        TextView text = main.findViewById(R.id.progress_text);
        assertTrue(PhoneRig.settleUntil(() -> listed(main, 0) && text.getVisibility() == View.VISIBLE, 8000));
        assertEquals("No charger found. Pull down to search again.", text.getText().toString());
    }
}
