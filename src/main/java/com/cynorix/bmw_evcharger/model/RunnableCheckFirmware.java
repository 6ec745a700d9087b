/*
 * Checks the blob storage container for the newest MCU and BLE firmware files and decides which of
 * them the app should download. run() first resets the shared static SETTING fields. It then lists
 * the firmware directory and keeps the highest version for each prefix. Last, it compares those
 * against the local versions that SETTING.vGetLocalVersion provides. Nothing is returned: the
 * success flag, error code, download flags and chosen file names stay in SETTING, and the Handler
 * only receives a bare CheckFWCheckResult message, so the receiver must read SETTING once it
 * arrives. RunnableDownloadFirmware later reads the flags and file names written here.
 */
package com.cynorix.bmw_evcharger.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.ui.MainActivity;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.LinkedList;
import java.util.List;

public class RunnableCheckFirmware implements Runnable {
    /**
     * The Activity is used only for the network check and the local version lookup; the Handler
     * only receives the completion message.
     */
    private Activity m_oActivity;
    private Handler m_oHandler;

    public RunnableCheckFirmware(Activity activity, Handler handler) {
        this.m_oActivity = activity;
        this.m_oHandler = handler;
    }

    /**
     * Every path, including no network and any exception, ends in the finally block, so the
     * Handler gets exactly one CheckFWCheckResult message per run.
     */
    public void run() {

        try {
            Log.d("Ray", "RunnableCheckFirmware, check firmware");


            // Starts optimistic and clears the results of any earlier run. The empty version
            // strings also mean "nothing found yet" for the first matching file in the loop, and
            // an empty file name later means no download is flagged.
            SETTING.FW_SUCCESS_CHECK_FW = true;
            SETTING.FW_SHOULD_DOWNLOAD_BLE = false;
            SETTING.FW_SHOULD_DOWNLOAD_MCU = false;

            SETTING.ERROR_CODE_FW = -1;

            SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION = "";
            SETTING.FW_AZURE_LATEST_BLE_FILE = "";
            SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION = "";
            SETTING.FW_AZURE_LATEST_MCU_FILE = "";




            // Without a network the listing is skipped entirely and the else branch records error
            // code 4.
            if (SETTING.checkNetworkState(m_oActivity)) {
                final String connectionString = SETTING.AZURE_CONECTION_STRING;

                // Retrieve storage account from connection-string.
                final CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

                // Create the blob client.
                final CloudBlobClient blobClient = storageAccount.createCloudBlobClient();

                // Get a reference to a container.
                // The container name must be lower case
                final BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
                // Sets a 5000 ms cap for each storage request through the client's default
                // options, so a slow listing ends in one of the catch blocks below instead of
                // running longer.
                blobRequestOptions.setMaximumExecutionTimeInMs(5000);
                blobClient.setDefaultRequestOptions(blobRequestOptions);
                final CloudBlobContainer container = blobClient.getContainerReference("evcharge");



                // Blob names returned here still carry the directory prefix, which is stripped
                // below before the name checks.
                final Iterable<ListBlobItem> list = container.getDirectoryReference(SETTING.FTP_FIRMWARE_PATH).listBlobs();
                final List<String> firmwareFiles = new LinkedList<String>();
                for (ListBlobItem blobItem : list) {
                    // Exact class match: list items that are not block blobs are only logged and
                    // skipped, and they are not counted in firmwareFiles.
                    if (blobItem.getClass().equals(CloudBlockBlob.class)) {
                        final CloudBlockBlob blob = (CloudBlockBlob) blobItem;
                        final String curFileName = blob.getName();
                        Log.d("Ray", "RunnableCheckFirmware, curFileName:" + curFileName);

                        // Every block blob is counted, even ones rejected below for their name, so
                        // error code 1 is only set when the directory holds no block blobs at all.
                        firmwareFiles.add(curFileName);
                        final String curName = curFileName.replace(SETTING.FTP_FIRMWARE_PATH, "");

                        // current file is valid
                        if (curName.endsWith(".bin") && curName.indexOf(".bin") >= 9) {
                            if (curName.startsWith("MCU_")) {
                                // The length test above puts ".bin" at index 9 or later, so this
                                // 4-character slice is always in range. It skips index 4, the
                                // character right after the prefix; for MCU_V0102.bin the version
                                // is 0102.
                                final String curVer = curName.substring(5, 9);
                                Log.i("Ray", "find available MCU file:" + curName + " with version: " + curVer);
                                // Versions are compared as strings, which matches numeric order
                                // here because every slice has exactly four characters: 0010 beats
                                // 0009 at the third character. On equal versions the file listed
                                // first is kept.
                                if (SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.length() == 0 || SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(curVer) < 0) {
                                    SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION = curVer;
                                    SETTING.FW_AZURE_LATEST_MCU_FILE = curName;
                                    Log.i("Ray", "set MCU latest version: " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION + " with file: " + SETTING.FW_AZURE_LATEST_MCU_FILE);
                                } else {
                                    Log.d("Ray", "SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION: " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION
                                            + ", curVer: " + curVer + ", SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(curVer): " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(curVer));
                                }
                            }
                            else if (curName.startsWith("BLE_")) {
                                // Same slicing and selection rule as for MCU files.
                                final String curVer = curName.substring(5, 9);
                                Log.i("Ray", "find available BLE file:" + curName + " with version: " + curVer);
                                if (SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.length() == 0 || SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(curVer) < 0) {
                                    SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION = curVer;
                                    SETTING.FW_AZURE_LATEST_BLE_FILE = curName;
                                    Log.i("Ray", "set BLE latest version: " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION + " with file: " + SETTING.FW_AZURE_LATEST_BLE_FILE);
                                } else {
                                    Log.d("Ray", "SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION: " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION
                                            + ", curVer: " + curVer + ", SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(curVer): " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(curVer));
                                }

                            } else {
                                Log.e("Ray", "find not formatted file:" + curName);
                            }
                        } else {
                            Log.e("Ray", "find not formatted file:" + curName);
                        }
                    } else {
                        Log.d("Ray", "blob.class: " + blobItem.getClass().toString());
                    }
                }
                // An empty listing marks the check as failed but does not stop it. With no Azure
                // file names set, the comparisons below cannot flag a download.
                if (firmwareFiles.size() == 0) {
                    SETTING.FW_SUCCESS_CHECK_FW = false;
                    SETTING.ERROR_CODE_FW = 1;
                }

                // The MCU and BLE comparisons below read SETTING.FW_FILE_MCU, FW_FILE_MCU_VER and
                // their BLE counterparts after this call.
                SETTING.vGetLocalVersion(this.m_oActivity);


                // check MCU
                if (SETTING.FW_FILE_MCU.length() == 0 || SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(SETTING.FW_FILE_MCU_VER) > 0) {
                    // Reached when no local MCU file is recorded or the Azure version sorts
                    // higher. An empty Azure version sorts below any non-empty local version, so
                    // it lands in the else branch. A download is flagged only if a valid Azure
                    // file was actually found.
                    if (SETTING.FW_AZURE_LATEST_MCU_FILE.length() > 0) {
                        SETTING.FW_SHOULD_DOWNLOAD_MCU = true;

                        Log.i("Ray", "should download file: " + SETTING.FW_AZURE_LATEST_MCU_FILE + " (SETTING.FW_AZURE_LATEST_MCU_FILEVersion: " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION + ", FW_FILE_MCU_VER: " + SETTING.FW_FILE_MCU_VER + ")");
                    }
                } else {
                    Log.i("Ray", "NOT download file: " + SETTING.FW_AZURE_LATEST_MCU_FILE
                            + " (SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION: " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION
                            + ", FW_FILE_MCU_VER: " + SETTING.FW_FILE_MCU_VER
                            + ", SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(SETTING.FW_FILE_MCU_VER): " + SETTING.FW_AZURE_LATEST_MCU_FILE_VERSION.compareTo(SETTING.FW_FILE_MCU_VER)
                            + ")");
                }

                // check BLE
                if (SETTING.FW_FILE_BLE.length() == 0 || SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(SETTING.FW_FILE_BLE_VER) > 0) {
                    // Same rule as the MCU check.
                    if (SETTING.FW_AZURE_LATEST_BLE_FILE.length() > 0) {
                        SETTING.FW_SHOULD_DOWNLOAD_BLE = true;

                        Log.i("Ray", "should download file: " + SETTING.FW_AZURE_LATEST_BLE_FILE + " (SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION: " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION + ", FW_FILE_BLE_VER: " + SETTING.FW_FILE_BLE_VER + ")");
                    }
                } else {
                    Log.i("Ray", "NOT download file: " + SETTING.FW_AZURE_LATEST_BLE_FILE
                            + " (SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION: " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION
                            + ", FW_FILE_BLE_VER: " + SETTING.FW_FILE_BLE_VER
                            + ", SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(SETTING.FW_FILE_BLE_VER): " + SETTING.FW_AZURE_LATEST_BLE_FILE_VERSION.compareTo(SETTING.FW_FILE_BLE_VER)
                            + ")");
                }
            } // network check
            else {
                // Error code 4 covers only the no-network case.
                SETTING.FW_SUCCESS_CHECK_FW = false;
                SETTING.ERROR_CODE_FW = 4;
            }
        }  catch (InvalidKeyException e) {
            Log.e("Ray", "InvalidKeyException, Error: " + e.getMessage());
            e.printStackTrace();


            // Invalid key and malformed URI both map to error code 2, storage failures to 3, and
            // anything else to 5.
            SETTING.FW_SUCCESS_CHECK_FW = false;
            SETTING.ERROR_CODE_FW = 2;
        }  catch (StorageException e) {
            Log.e("Ray", "StorageException, Error: " + e.getMessage());
            e.printStackTrace();


            SETTING.FW_SUCCESS_CHECK_FW = false;
            SETTING.ERROR_CODE_FW = 3;
        } catch (URISyntaxException e) {
            Log.e("Ray", "URISyntaxException, Error: " + e.getMessage());
            e.printStackTrace();


            SETTING.FW_SUCCESS_CHECK_FW = false;
            SETTING.ERROR_CODE_FW = 2;
        } catch (Exception e) {
            // The catch-all only logs the exception's toString and prints no stack trace.
            Log.e("Ray", "Unknow exception, " + e.toString());

            SETTING.FW_SUCCESS_CHECK_FW = false;
            SETTING.ERROR_CODE_FW = 5;
        } finally {

            Log.d("Ray", "RunnableCheckFirmware, check firmware file finished, SETTING.FW_SUCCESS_CHECK_FW: " + SETTING.FW_SUCCESS_CHECK_FW);

            // Cleared on every outcome, success or failure.
            SETTING.CLICK_SETTINGS_FIRMWARE = false;


            // The message carries only the what code; the handler gets the results from the
            // SETTING fields set above.
            Message oMessage = new Message();
            oMessage.what = MainActivity.CheckFWCheckResult;
            this.m_oHandler.sendMessage(oMessage);
        }
    }
}
