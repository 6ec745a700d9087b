/*
 * Robolectric tests of the screen that lists saved exports: it shows the CSV files in the app's
 * files directory, and a long press starts selection so taps can mark rows. Delete removes the
 * marked files. Share sends them through the file provider, as ACTION_SEND for one file and
 * ACTION_SEND_MULTIPLE for several.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadChargingDataTest {
    private Application app;
    private DownloadChargingData screen;
    private ListView list;

    @Before
    public void setUp() throws IOException {
        // The screen needs no charger data, so PhoneRig gets an empty file.
        app = PhoneRig.setUp(new File("/dev/null"));
        // notes.txt shows that non-CSV files stay out of the list.
        for (String name : new String[] {"Wallbox1_20261201_100000.csv", "Wallbox1_20261202_100000.csv", "notes.txt"}) {
            Files.write(new File(app.getFilesDir(), name).toPath(), "Account,Time,Duration,Energy\n".getBytes());
        }
        screen = Robolectric.setupActivity(DownloadChargingData.class);
        list = screen.findViewById(R.id.DownloadFileList);
    }

    private void select(int... rows) {
        // The long press at position 0 opens selection, and the taps that follow mark rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        for (int row : rows) {
            list.performItemClick(null, row, row);
        }
    }

    @Test
    public void listsTheCsvFilesAndDeletesTheSelectedOnes() {
        assertEquals(2, list.getAdapter().getCount());
        select(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteBtn).getVisibility());
        screen.findViewById(R.id.deleteBtn).performClick();
        // Row 0 holds the second file written, whose name sorts later, so deleting row 0 removes
        // that file and keeps the other.
        assertFalse(new File(app.getFilesDir(), "Wallbox1_20261202_100000.csv").exists());
        assertTrue(new File(app.getFilesDir(), "Wallbox1_20261201_100000.csv").exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void sharesOneFileOrSeveralThroughTheFileProvider() {
        select(0);
        screen.findViewById(R.id.shareBtn).performClick();
        Intent one = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/csv", one.getType());
        Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is built from the fileprovider authority and the files path over the app's files
        // directory.
        assertEquals("content://com.cynorix.bmw_evcharger.fileprovider/files/Wallbox1_20261202_100000.csv", uri.toString());

        // Tapping row 1 while selection is on adds a second file, so share switches to sending
        // several.
        list.performItemClick(null, 1, 1);
        screen.findViewById(R.id.shareBtn).performClick();
        Intent several = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }
}
