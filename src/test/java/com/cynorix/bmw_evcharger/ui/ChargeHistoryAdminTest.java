/*
 * Robolectric tests of the admin history screen on the charger data from ChargeHistoryTest, which
 * each test writes to a temporary file for PhoneRig before logging in as admin. They check that
 * every account's records appear newest first under month headers and that the week tabs filter
 * them. They also check that an account search narrows and exports the list, and that a resume
 * during the download loads it again.
 */
package com.cynorix.bmw_evcharger.ui;

import static com.cynorix.bmw_evcharger.ui.ChargeHistoryTest.records;
import static com.cynorix.bmw_evcharger.ui.ChargeHistoryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargeHistoryAdminTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFile("chargers.txt");
        Files.write(data.toPath(), ChargeHistoryTest.CHARGER.getBytes());
        PhoneRig.setUp(data);
        // USER_LIST is static, so without this step a list read by an earlier test in the same
        // process would still be there.
        SETTING.USER_LIST.clear(); // a fresh app has read no user list yet
    }

    /** The admin logs in and opens all history, as the charge menu does; it waits for the records. */
    private ChargeHistoryAdmin open() {
        return ChargeHistoryTest.open(ChargeHistoryAdmin.class, "admin", "admin1234");
    }

    @Test
    public void adminLoginListsEveryAccountsRecordsUnderMonthHeadersAndTheWeekTabsFilterThem() {
        ChargeHistoryAdmin history = open();
        ListView list = history.findViewById(R.id.HistoryMenu);
        // Records are newest first across all accounts: 9.0 (another user, a day ago) and 9.9 (the
        // admin, two days ago) come before the user's 1.0. History energy is stored in tenths, so
        // 90 shows as 9.0.
        assertEquals(Arrays.asList("9.0", "9.9", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "9.1", "7.0", "8.0"), records(list));
        List<String> all = rows(list);
        // The other user's 9.1 gets its own month 2 header between the two January records, whose
        // separate #1 headers belong to different years.
        assertEquals(Arrays.asList("#3", "5.0", "6.0", "#2", "9.1", "#1", "7.0", "#1", "8.0"), all.subList(all.size() - 9, all.size()));
        TabLayout tabs = history.findViewById(R.id.tabLayout);
        // Tab 1 keeps today and the 6 days before, so the 23:59 record seven days back is dropped.
        // Tab 2 keeps 13 days before, adding 2.0 and 3.0 but not 4.0 from 14 days back.
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("9.0", "9.9", "1.0"), records(list));
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList("9.0", "9.9", "1.0", "2.0", "3.0"), records(list));
        tabs.getTabAt(0).select();
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChargeHistory_Item item = (ChargeHistory_Item) list.getAdapter().getItem(i);
            if (!item.getIsSection() && !accounts.contains(item.getAccount())) {
                accounts.add(item.getAccount());
            }
        }
        // Accounts appear in order of first appearance, and the admin's own records carry the
        // account name admin.
        assertEquals(Arrays.asList("98765432100", "admin", "12345678901"), accounts);
    }

    @Test
    public void searchByAccountListsThatAccountsRecordsAndExportsThem() throws Exception {
        ChargeHistoryAdmin history = open();
        ListView list = history.findViewById(R.id.HistoryMenu);
        ListView found = history.findViewById(R.id.SearchResult);
        // Tapping more shows the search field; 987 matches only the account 98765432100 in the
        // data.
        history.findViewById(R.id.more).performClick();
        ((EditText) history.findViewById(R.id.editTitle)).setText("987");
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("98765432100", ((ChargeHistory_Item) found.getAdapter().getItem(1)).getAccountString());
        // Choosing the account hides the results and filters the main list to that account's two
        // records, newest first.
        found.performItemClick(null, 1, 1);
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(Arrays.asList("9.0", "9.1"), records(list));

        history.findViewById(R.id.fab).performClick();
        File[] files = history.getFilesDir().listFiles((dir, name) -> name.matches("Wallbox1_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        // The export holds what the list shows: the column line and the two filtered records.
        assertEquals(3, lines.size());
        assertEquals("\"Account\",\"Time\",\"Duration\",\"Energy\"", lines.get(0));
        // The newer record's time is relative to today, so only its account is checked.
        assertTrue(lines.get(1).startsWith("\"98765432100\","));
        assertEquals("\"98765432100\",\"2025-2-14 07:40:00\",\"95\",\"9.1\"", lines.get(2));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txLine1);
        assertEquals(StringHelper.getString(R.string.charger_history_download_success), message.getText().toString());
    }

    @Test
    public void aResumeDuringTheDownloadLoadsTheRecordsAgain() {
        ChargeHistoryTest.loadsAfterAResumeDuringTheDownload(ChargeHistoryAdmin.class, "admin", "admin1234");
    }
}
