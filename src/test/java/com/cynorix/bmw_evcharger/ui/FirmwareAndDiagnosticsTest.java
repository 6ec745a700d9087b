/*
 * Drives MainActivity's settings list under Robolectric against a live blob container named
 * evcharge, covering the firmware check, the firmware download into files/firmware and the upload
 * of diagnostic logs. setUp empties the container before each test, so each test sees only the
 * blobs it uploads itself. Each test opens settings, taps a row and then polls with
 * PhoneRig.settleUntil until the latest dialog's first line matches an expected string resource,
 * because the store jobs finish away from the test thread. Row 0 is the diagnostics row and row 1
 * the firmware row.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.SettingListview_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The settings tab's blob store jobs against azurite (.ci/run starts it and names it in the system
 * property azure.connection; without it, azurite on its default port).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndDiagnosticsTest {
    /**
     * The connection string comes from the azure.connection property when it is set; otherwise the
     * development storage shorthand points the storage library at a local emulator on its default
     * endpoints.
     */
    private static final String STORE = System.getProperty("azure.connection", "UseDevelopmentStorage=true");
    private CloudBlobContainer container;
    private MainActivity main;
    private ListView settings;

    @Before
    public void setUp() throws Exception {
        PhoneRig.setUp();
        // The app reads the connection string from this static, so it is set before any activity
        // starts; the out-of-reach test overwrites it, and this line puts it back for the next
        // test.
        SETTING.AZURE_CONECTION_STRING = STORE;
        container = CloudStorageAccount.parse(STORE).createCloudBlobClient().getContainerReference("evcharge");
        container.createIfNotExists();
        // Listing flat (true) returns the blobs under firmware/ and diagnostic/ as blobs rather
        // than directories, which the cast to CloudBlockBlob relies on; deleting them all keeps an
        // earlier test's blobs out of the check.
        for (ListBlobItem item : container.listBlobs("", true)) {
            ((CloudBlockBlob) item).delete();
        }
    }

    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneRig.settle(300);
        // PhoneRig.setUp here saves no consent, so the dialog MainActivity shows on start is
        // accepted with its right button before the settings tab is opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        main.findViewById(R.id.btnSettingList).performClick();
        settings = main.findViewById(R.id.SettingListView);
    }

    private void tapRow(int row) {
        // performItemClick needs a row view, so the adapter builds a fresh one; the row index also
        // serves as the item id.
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, row);
    }

    private boolean dialogSays(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView line = dialog.findViewById(R.id.txLine1);
        // True only while the latest dialog is still showing and its txLine1 holds exactly the
        // resource text, so a dismissed dialog or one without that line never matches.
        return dialog.isShowing() && line != null && line.getText().toString().equals(main.getString(text));
    }

    private SettingListview_Item item(int row) {
        return (SettingListview_Item) settings.getAdapter().getItem(row);
    }

    private void upload(String name) throws Exception {
        container.getBlockBlobReference(name).uploadText(name);
    }

    private File firmware() {
        return new File(main.getFilesDir(), "firmware");
    }

    private String[] local() {
        // File.list returns names in no fixed order, so they are sorted for the array comparisons;
        // callers use this only once the folder exists, since a null list would make the sort
        // throw.
        String[] names = firmware().list();
        Arrays.sort(names);
        return names;
    }

    /** Puts a newer BLE and MCU file in the store and checks: the app asks to download them. */
    private void checkFindsTwoNewerFiles() throws Exception {
        upload("firmware/BLE_V1.0B.bin");
        upload("firmware/MCU_V1.06.bin");
        openSettings();
        tapRow(1);
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_ask), 10000));
    }

    @Test
    public void checkAsksToDownloadTheNewerFirmware() throws Exception {
        checkFindsTwoNewerFiles();
        // The check leaves the names it picked in SETTING, one for BLE and one for MCU.
        assertEquals("BLE_V1.0B.bin", SETTING.FW_AZURE_LATEST_BLE_FILE);
        assertEquals("MCU_V1.06.bin", SETTING.FW_AZURE_LATEST_MCU_FILE);
    }

    @Test
    public void downloadPutsTheFilesInFilesFirmwareAndShowsTheirVersions() throws Exception {
        checkFindsTwoNewerFiles();
        // Accepting the ask dialog with its right button starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_download_success), 10000));
        assertArrayEquals(new String[]{"BLE_V1.0B.bin", "MCU_V1.06.bin"}, local());
        // Each blob was uploaded with its own path as its text, so this content shows the local
        // file came from that very blob.
        assertEquals("firmware/MCU_V1.06.bin", new String(Files.readAllBytes(new File(firmware(), "MCU_V1.06.bin").toPath()), StandardCharsets.UTF_8));
        assertEquals("btn_success", item(1).getImageName());
        // The subtitle is BLE/MCU: BLE_V1.0B shows as 1.11 and MCU_V1.06 as 1.6.
        assertEquals("1.11/1.6", ((TextView) settings.getAdapter().getView(1, null, settings).findViewById(R.id.SubName)).getText().toString());
    }

    @Test
    public void aFileGoneFromTheStoreAfterTheCheckFailsTheDownloadAndLeavesNoFile() throws Exception {
        checkFindsTwoNewerFiles();
        // Deleting the MCU blob between check and download makes only that fetch fail; the BLE
        // file still arrives, and no MCU file is left behind.
        container.getBlockBlobReference("firmware/MCU_V1.06.bin").delete();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_download_error), 10000));
        assertArrayEquals(new String[]{"BLE_V1.0B.bin"}, local());
    }

    @Test
    public void sendingDiagnosticsMovesTheFilesToTheStoreThenThereIsNoData() throws Exception {
        // The diagnostic folder is filled before the settings open, so the first tap of row 0
        // finds two logs to send.
        File diagnostic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "diagnostic");
        diagnostic.mkdirs();
        Files.write(new File(diagnostic, "a.log").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(diagnostic, "b.log").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        openSettings();
        tapRow(0);
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_send_diagnostic_success), 10000));
        assertEquals("first", container.getBlockBlobReference("diagnostic/a.log").downloadText());
        assertEquals("second", container.getBlockBlobReference("diagnostic/b.log").downloadText());
        // The sent logs are removed from the phone, which is why the second tap reports no data.
        assertEquals(0, diagnostic.list().length);
        assertEquals("btn_success", item(0).getImageName());

        tapRow(0);
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_send_diagnostic_error_no_data), 10000));
    }

    // Store: MCU versions and names that don't count; phone: two BLE files, the newer one stays.
    @Test
    public void theNewestWellNamedFileWinsAndTheSubtitleShowsDashesForAMissingPart() throws Exception {
        // The test expects MCU_V1.06.bin to win over V1.05 and V1.1, and the .txt, XYZ and V-less
        // names to be skipped.
        for (String name : new String[]{"MCU_V1.05.bin", "MCU_V1.06.bin", "MCU_V1.1.bin", "MCU_V1.09.txt", "XYZ_V9.99.bin", "MCU_1.bin"}) {
            upload("firmware/" + name);
        }
        File phone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware");
        phone.mkdirs();
        // Locally BLE_V1.09 reads as 1.9 and BLE_V1.0A as 1.10, so 0A is the newer; with no MCU
        // file yet, the subtitle shows 1.10/--.
        Files.write(new File(phone, "BLE_V1.09.bin").toPath(), new byte[1]);
        Files.write(new File(phone, "BLE_V1.0A.bin").toPath(), new byte[1]);
        openSettings();
        assertEquals("1.10/--", item(1).getSubName());

        tapRow(1);
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_ask), 10000));
        assertEquals("MCU_V1.06.bin", SETTING.FW_AZURE_LATEST_MCU_FILE);
        // The store holds no BLE file, so the BLE name stays empty.
        assertEquals("", SETTING.FW_AZURE_LATEST_BLE_FILE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_download_success), 10000));
        // The older BLE_V1.09 is gone after the download, leaving the newer local BLE file beside
        // the fetched MCU file.
        assertArrayEquals(new String[]{"BLE_V1.0A.bin", "MCU_V1.06.bin"}, local());
        assertEquals("1.10/1.6", item(1).getSubName());
    }

    @Test
    public void checkWarnsOfNoDataAndOfAStoreOutOfReach() throws Exception {
        openSettings();
        tapRow(1);
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_download_no_data), 10000));
        // An empty store sets ERROR_CODE_FW to 1 along with the no-data dialog.
        assertEquals(1, SETTING.ERROR_CODE_FW);

        int closed;
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so the
        // endpoint built on it refuses connections and the check reports a network fault rather
        // than no data.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        SETTING.AZURE_CONECTION_STRING = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=AAAA;BlobEndpoint=http://127.0.0.1:" + closed + "/devstoreaccount1";
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(1);
        // The wait is longer than the others to leave time for the refused connection to surface.
        assertTrue(PhoneRig.settleUntil(() -> dialogSays(R.string.setting_firmware_download_network), 15000));
    }
}
