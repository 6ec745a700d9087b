/*
 * Downloads the MCU and/or BLE firmware files picked by an earlier RunnableCheckFirmware run,
 * copying each blob into a firmware folder under the app's internal files directory. It reads the
 * download flags and file names from SETTING, so it only makes sense after that check has
 * finished. With neither flag set nothing is fetched and success is reported. The outcome reaches
 * the Handler as a DownloadFWSuccess or DownloadFWFailed message with no payload.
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
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

public class RunnableDownloadFirmware implements Runnable {
    private Activity m_oActivity;
    private Handler m_oHandler;

    /**
     * Reset to true at the start of each run and cleared by a missing blob or any caught
     * exception; the finally block picks the message from it.
     */
    private boolean m_bDownloadSuccess;


    public RunnableDownloadFirmware(Activity activity, Handler handler) {
        this.m_oActivity = activity;
        this.m_oHandler = handler;
    }

    public void run() {

        m_bDownloadSuccess = true;
        final List<String> downloadedFile = new ArrayList<String>();

        try {
            final String connectionString = SETTING.AZURE_CONECTION_STRING;

            // Retrieve storage account from connection-string.
            final CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

            // Create the blob client.
            final CloudBlobClient blobClient = storageAccount.createCloudBlobClient();

            // Get a reference to a container.
            // The container name must be lower case
            final CloudBlobContainer container = blobClient.getContainerReference("evcharge");

            if (SETTING.FW_SHOULD_DOWNLOAD_MCU) {
                // The blob name is the directory prefix plus the bare file name stored by the
                // check, which had the prefix stripped; the local copy keeps only the bare name.
                final String fwMcuPath = SETTING.FTP_FIRMWARE_PATH + SETTING.FW_AZURE_LATEST_MCU_FILE;
                final String tmpMcuPath = m_oActivity.getFilesDir().getAbsolutePath() + File.separator + "firmware" + File.separator + SETTING.FW_AZURE_LATEST_MCU_FILE;
                Log.d("Ray", "MainActivity, will download MCU: " + fwMcuPath + " to " + tmpMcuPath);

                final CloudBlockBlob blob = container.getBlockBlobReference(fwMcuPath);
                // A missing blob marks failure but still lets the BLE download below run. An
                // exception thrown here, by contrast, skips it.
                if (blob.exists()) {
                    // closes the file, and deletes it when the download fails
                    blob.downloadToFile(tmpMcuPath);
                    Log.d("Ray", "Latest MCU file has been downloaded successfully. : " + tmpMcuPath);

                    downloadedFile.add(tmpMcuPath);
                } else {
                    Log.e("Ray", "MainActivity, CloudBlockBlob not exist: " + fwMcuPath);
                    m_bDownloadSuccess = false;
                }
            }

            if (SETTING.FW_SHOULD_DOWNLOAD_BLE) {
                final String fwBlePath = SETTING.FTP_FIRMWARE_PATH + SETTING.FW_AZURE_LATEST_BLE_FILE;
                final String tmpBlePath = m_oActivity.getFilesDir().getAbsolutePath() + File.separator + "firmware" + File.separator + SETTING.FW_AZURE_LATEST_BLE_FILE;

                Log.d("Ray", "MainActivity, will download BLE: " + fwBlePath + " to " + tmpBlePath);

                final CloudBlockBlob blob = container.getBlockBlobReference(fwBlePath);
                // Same existence check and failure handling as for MCU.
                if (blob.exists()) {
                    // closes the file, and deletes it when the download fails
                    blob.downloadToFile(tmpBlePath);
                    Log.d("Ray", "Latest BLE file has been downloaded successfully. : " + tmpBlePath);

                    downloadedFile.add(tmpBlePath);
                } else {
                    Log.e("Ray", "MainActivity, CloudBlockBlob not exist: " + fwBlePath);
                    m_bDownloadSuccess = false;
                }

            }
        } catch (InvalidKeyException e) {
            Log.e("Ray", "InvalidKeyException, Error: " + e.getMessage());
            e.printStackTrace();

            // Each caught exception only logs and marks failure; the Handler learns of it through
            // the finally block.
            m_bDownloadSuccess = false;
        }  catch (StorageException e) {
            m_bDownloadSuccess = false;
            Log.e("Ray", "StorageException, Error: " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            m_bDownloadSuccess = false;
            Log.e("Ray", "URISyntaxException, Error: " + e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            m_bDownloadSuccess = false;
            Log.e("Ray", "FileNotFoundException, Error: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            m_bDownloadSuccess = false;
            Log.e("Ray", "IOException, Error: " + e.getMessage());
            e.printStackTrace();
        } finally {

            Log.d("Ray", "RunnableDownloadFirmware, download firmware finished");

            // Exactly one of the two messages is sent per run.
            if (m_bDownloadSuccess) {
                Message oMessage = new Message();
                oMessage.what = MainActivity.DownloadFWSuccess;
                this.m_oHandler.sendMessage(oMessage);
            } else {
                Message oMessage = new Message();
                oMessage.what = MainActivity.DownloadFWFailed;
                this.m_oHandler.sendMessage(oMessage);
            }


        }
    }
}
