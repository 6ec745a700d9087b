/*
 * Robolectric tests of a user's history screen, plus helpers that ChargeHistoryAdminTest reuses.
 * CHARGER is the charger data PhoneRig loads: a name and address, admin credentials, numbered user
 * slots, and history lines. Each history line gives an account, a date or today-N, a time, a
 * duration and an energy in tenths. open logs in, builds a screen with the charger's name and
 * waits for records; rows and records flatten the list for comparison. The tests cover
 * newest-first order under month headers, the week tabs, CSV export and reloading after a resume.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargeHistoryTest {
    /** Alice's records have energies 1.0 ... 8.0 (newest first), bob's 9.0, the admin's 9.9. */
    static final String CHARGER = String.join("\n",
            "charger Wallbox1 00:11:22:33:44:01",
            "admin admin1234",
            "user 1 12345678901 alice2026",
            "user 2 98765432100 bob",
            "history 12345678901 2025-03-20 19:05 240 50",
            "history 12345678901 today-6 00:00 60 10",
            "history 98765432100 today-1 08:00 60 90",
            "history 12345678901 today-7 23:59 60 20",
            "history admin today-2 12:00 30 99",
            "history 12345678901 today-13 00:00 60 30",
            "history 12345678901 today-14 23:59 60 40",
            "history 12345678901 2025-03-02 07:00 60 60",
            "history 12345678901 2025-01-05 22:10 410 70",
            "history 12345678901 2024-01-15 06:30 45 80",
            "history 98765432100 2025-02-14 07:40 95 91", "");

    /**
     * Each test gets a fresh file, so every test starts from the same history.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFile("chargers.txt");
        Files.write(data.toPath(), CHARGER.getBytes());
        PhoneRig.setUp(data);
    }

    /** Alice logs in and opens her history, as the charge menu does; it waits for the records. */
    private ChargeHistory open() {
        return open(ChargeHistory.class, "12345678901", "alice2026");
    }

    /**
     * The account logs in to Wallbox1 and opens a history screen (ChargeHistory or
     * ChargeHistoryAdmin), as the charge menu does; it waits for the records.
     */
    static <T extends Activity> T open(Class<T> screen, String account, String password) {
        PhoneRig.logIn("Wallbox1", "00:11:22:33:44:01", account, password);
        // The charge menu passes DeviceName to every screen it starts, so the test does the same.
        T history = Robolectric.buildActivity(screen, new Intent().putExtra("DeviceName", "Wallbox1")).setup().get();
        ListView list = history.findViewById(R.id.HistoryMenu);
        // The adapter stays null until the screen sets one, so both checks are needed; the limit
        // of 30000 leaves room for a slow download.
        assertTrue("no records", PhoneRig.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
        return history;
    }

    /**
     * A resume during the download (e.g. the screen turned off and on) closes the wait dialog,
     * which cancels the download; the screen then loads the records again.
     */
    static <T extends Activity> void loadsAfterAResumeDuringTheDownload(Class<T> screen, String account, String password) {
        PhoneRig.logIn("Wallbox1", "00:11:22:33:44:01", account, password);
        ActivityController<T> history = Robolectric.buildActivity(screen, new Intent().putExtra("DeviceName", "Wallbox1")).setup();
        // The test waits until the wait dialog shows, so the pause and resume fall inside the
        // download rather than after it.
        assertTrue("no download", PhoneRig.settleUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 3000));
        history.pause().resume();
        ListView list = history.get().findViewById(R.id.HistoryMenu);
        // Records arriving now show that the resumed screen started a new download.
        assertTrue("no records", PhoneRig.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
    }

    /** The list's rows: "#month" for a month header, the energy for a record. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ChargeHistory_Item item = (ChargeHistory_Item) adapter.getItem(i);
            // Headers carry only a month number and records show their energy, which never starts
            // with #, so records can filter on that mark.
            rows.add(item.getIsSection() ? "#" + item.getMonth() : item.getEnergy());
        }
        return rows;
    }

    static List<String> records(ListView list) {
        List<String> records = new ArrayList<>();
        for (String row : rows(list)) {
            if (!row.startsWith("#")) {
                records.add(row);
            }
        }
        return records;
    }

    @Test
    public void userLoginListsTheAccountsRecordsNewestFirstUnderMonthHeaders() {
        ListView list = open().findViewById(R.id.HistoryMenu);
        // Only account 12345678901's eight records show; 9.0, 9.9 and 9.1 belong to other
        // accounts.
        assertEquals(Arrays.asList("1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0"), records(list));
        ChargeHistory_Item first = (ChargeHistory_Item) list.getAdapter().getItem(0);
        ChargeHistory_Item record = (ChargeHistory_Item) list.getAdapter().getItem(1);
        // Row 0 is a header for the newest record's month, and the records carry the logged-in
        // account.
        assertTrue(first.getIsSection());
        assertEquals(record.getMonth(), first.getMonth());
        assertEquals("12345678901", record.getAccount());
    }

    @Test
    public void weekTabsKeepTodayAndThe6Or13DaysBeforeAndEachYearsMonthGetsAHeader() {
        ChargeHistory history = open();
        ListView list = history.findViewById(R.id.HistoryMenu);
        TabLayout tabs = history.findViewById(R.id.tabLayout);
        List<String> all = rows(list);
        // The tail has one #3 header over two records, then separate #1 headers for the two
        // January records, which fall in different years.
        assertEquals(Arrays.asList("#3", "5.0", "6.0", "#1", "7.0", "#1", "8.0"), all.subList(all.size() - 7, all.size()));
        tabs.getTabAt(1).select();
        // Today and the 6 days before hold only 1.0; the 23:59 record seven days back is out.
        assertEquals(Arrays.asList("1.0"), records(list));
        tabs.getTabAt(2).select();
        // Today and the 13 days before add 2.0 and 3.0 but not 4.0 from 14 days back, and the
        // filtered list still opens with a header.
        assertEquals(Arrays.asList("1.0", "2.0", "3.0"), records(list));
        assertTrue(rows(list).get(0).startsWith("#"));
        tabs.getTabAt(0).select();
        // Back on tab 0, the full list returns row for row.
        assertEquals(all, rows(list));
    }

    @Test
    public void exportWritesTheShownRecordsToACsvFileAndSaysSo() throws Exception {
        ChargeHistory history = open();
        ListView list = history.findViewById(R.id.HistoryMenu);
        history.findViewById(R.id.fab).performClick();
        // The file name is the charger name, the date and a six-digit time, so exactly one export
        // is found.
        File[] files = history.getFilesDir().listFiles((dir, name) -> name.matches("Wallbox1_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("\"Account\",\"Time\",\"Duration\",\"Energy\"", lines.get(0));
        // Headers are not exported: there is one line per record plus the column line.
        assertEquals(1 + records(list).size(), lines.size());
        // The fifth record line holds 5.0, after 1.0 to 4.0. Its month has no leading zero, and
        // seconds are added to the stored time.
        assertEquals("\"12345678901\",\"2025-3-20 19:05:00\",\"240\",\"5.0\"", lines.get(5));
        // The line counter moves only on records, so each CSV line must match the shown record at
        // the same place, with every field quoted.
        for (int i = 0, line = 1; i < list.getAdapter().getCount(); i++) {
            ChargeHistory_Item item = (ChargeHistory_Item) list.getAdapter().getItem(i);
            if (!item.getIsSection()) {
                assertEquals("\"" + String.join("\",\"", item.getAccount(), item.getItemTimeString(), item.getTime(), item.getEnergy()) + "\"",
                        lines.get(line++));
            }
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txLine1);
        assertEquals(StringHelper.getString(R.string.charger_history_download_success), message.getText().toString());
    }

    @Test
    public void aResumeDuringTheDownloadLoadsTheRecordsAgain() {
        loadsAfterAResumeDuringTheDownload(ChargeHistory.class, "12345678901", "alice2026");
    }
}
