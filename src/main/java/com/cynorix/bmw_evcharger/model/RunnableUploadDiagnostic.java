/*
 * Uploads each file in the app's private "diagnostic" directory to an Azure blob container,
 * deletes the local copies that uploaded, then tells the UI thread the outcome through the
 * handler. It is meant to run off the main thread, since it does network and file I/O. run()
 * resets two fields, writes them on every failure path and reads them in its finally block. Every
 * path through run(), including the early returns, reaches that finally block, which sends exactly
 * one message.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runnable that carries its result in instance fields between the body of run() and its finally
 * block.
 */
public class RunnableUploadDiagnostic implements Runnable{
    private Activity m_oActivity;
    private Handler m_oHandler;

    /**
     * Error codes used here: -1 means none, 1 means no files to send, 2 means an upload or I/O
     * failure, and 3 means no network.
     */
    private boolean bIsSuccessUploadDiagnostic;
    private int error_code_diagnostic;

    public RunnableUploadDiagnostic(Activity activity, Handler handler)
    {
        this.m_oActivity = activity;
        this.m_oHandler = handler;

        this.bIsSuccessUploadDiagnostic = true;
        this.error_code_diagnostic = -1;
    }

    @Override
    public void run()
    {
        try {
            // Reset on each run so an instance that is run again does not report the previous
            // run's failure.
            bIsSuccessUploadDiagnostic = true;
            error_code_diagnostic = -1;

            // The return below still passes through finally, so the UI is told the outcome even
            // when nothing is attempted.
            if(!SETTING.checkNetworkState(m_oActivity)){
                bIsSuccessUploadDiagnostic = false;
                // Code 3 matches neither 1 nor 2, so it is reported as FTPFWConnectFailed.
                error_code_diagnostic = 3;
                return;
            }

            // For example, if getFilesDir() is /data/.../files, this gives
            // /data/.../files/diagnostic.
            String strFilesDirPath = m_oActivity.getFilesDir().getAbsolutePath() + File.separator + "diagnostic";

            // Holds only files whose upload returned normally, so files that failed stay on disk
            // for a later attempt.
            List<File> oListHasUpload = new ArrayList<>();

            Log.d("Tracker","RunnableUploadDiagnostic, AZURE upload, dirPath: " + strFilesDirPath);

            File oFileDir = new File(strFilesDirPath);
            if (oFileDir.exists())
            {
                File[] aFile = oFileDir.listFiles();
                Log.d("Tracker","RunnableUploadDiagnostic, AZURE upload, dirPath: " + strFilesDirPath + " exist and file count: " + aFile.length);

                // An empty directory is reported like a missing one, as code 1 (no data).
                if (aFile.length == 0)
                {
                    bIsSuccessUploadDiagnostic = false;
                    error_code_diagnostic = 1;
                    return;
                }
                // Each file is tried on its own: a failure sets code 2 but the loop goes on, so
                // the run reports failure if any single file failed.
                for (int i = 0; i < aFile.length; i++)
                {
                    InputStream stream = null;
                    try
                    {
                        stream = new FileInputStream(aFile[i]);
                        // Retrieve storage account from connection-string.
                        CloudStorageAccount storageAccount = CloudStorageAccount.parse(SETTING.AZURE_CONECTION_STRING);
                        // Create the blob client.
                        CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                        BlobRequestOptions options = new BlobRequestOptions();

                        // Caps each storage operation, retries included, at 5 seconds of total
                        // execution time.
                        options.setMaximumExecutionTimeInMs(5000);

                        blobClient.setDefaultRequestOptions(options);
                        // Get a reference to a container.
                        // The container name must be lower case

                        CloudBlobContainer oAzureblobContainer = blobClient.getContainerReference("evcharge");

                        Log.d("Tracker","RunnableUploadDiagnostic, AZURE upload, cur file.getName(): " + aFile[i].getName());
                        // Blob name is the FTP_DIAGNOSTIC_PATH prefix followed by the local file
                        // name, so uploading a file with the same name again replaces that blob.
                        CloudBlockBlob blob = oAzureblobContainer.getBlockBlobReference(SETTING.FTP_DIAGNOSTIC_PATH + aFile[i].getName());
                        blob.openOutputStream();

                        Log.d("Tracker", "RunnableUploadDiagnostic, AZURE upload, start uploading diagnostic file: " + aFile[i].getAbsolutePath() + " to: " + blob.getName());
                        // The length passed is the file size in bytes, which tells the client how
                        // much to read from the stream.
                        blob.upload(stream, aFile[i].length());
                        stream.close();
                        // Reached only if upload returned without an exception, so failed files
                        // are never queued for deletion.
                        oListHasUpload.add(aFile[i]);
                        Log.d("Tracker","RunnableUploadDiagnostic, AZURE upload, success upload diagnostic file: " + aFile[i].getAbsolutePath());
                    }
                    catch (InvalidKeyException e) {
                        Log.e("Tracker","InvalidKeyException, Error: " + e.getMessage());
                        e.printStackTrace();
                        bIsSuccessUploadDiagnostic = false;
                        error_code_diagnostic = 2;
                    }
                    catch (StorageException e) {
                        Log.e("Tracker","StorageException, Error: " + e.getMessage());
                        e.printStackTrace();
                        bIsSuccessUploadDiagnostic = false;
                        error_code_diagnostic = 2;
                    }
                    catch (URISyntaxException e) {
                        Log.e("Tracker","URISyntaxException, Error: " + e.getMessage());
                        e.printStackTrace();
                        bIsSuccessUploadDiagnostic = false;
                        error_code_diagnostic = 2;
                    }
                    catch (IOException e) {
                        Log.e("Tracker","IOException, Error: " + e.getMessage());
                        e.printStackTrace();
                        bIsSuccessUploadDiagnostic = false;
                        error_code_diagnostic = 2;
                    }
                    finally {
                        // An IOException thrown by close here is not caught by the per-file
                        // handlers; it goes to the outer catch, which skips the remaining files
                        // and the deletion loop.
                        if (stream != null) stream.close();
                    }
                }

                // Remove local files that were uploaded
                for (int i = 0; i < oListHasUpload.size(); i++)
                {
                    Log.d("Tracker","RunnableUploadDiagnostic, FTP upload, try to delete : " + oListHasUpload.get(i).getName());
                    oListHasUpload.get(i).delete();
                }
            }
            else
            {
                // A missing directory counts as no data, code 1, the same as an empty one.
                bIsSuccessUploadDiagnostic = false;
                error_code_diagnostic = 1;
                return;
            }
        }
        catch (IOException e)
        {
            // Only reached by an I/O error outside the per-file catches, such as a failing close;
            // it is reported as code 2.
            Log.e("Tracker", "IOException, Error: " + e.getMessage());
            e.printStackTrace();
            bIsSuccessUploadDiagnostic = false;
            error_code_diagnostic = 2;
        }
        finally
        {
            // Runs after every return above as well as after normal completion.
            Log.d("Tracker","RunnableUploadDiagnostic, upload diagnostic finished, bIsSuccessUploadDiagnostic: " + bIsSuccessUploadDiagnostic + ", error_code_diagnostic: " + error_code_diagnostic);
            Message message = new Message();
            // Outcome to message: success gives UploadDiagnosticSuccess, code 1 gives
            // ShowDiagnosticErrorNoData, code 2 gives ShowDiagnosticError, anything else gives
            // FTPFWConnectFailed. Every branch clears CLICK_SETTINGS_DIAGNOSTIC before sending.
            if(bIsSuccessUploadDiagnostic)
            {
                message.what = MainActivity.UploadDiagnosticSuccess;
                SETTING.CLICK_SETTINGS_DIAGNOSTIC = false;
                m_oHandler.sendMessage(message);
            }
            else
            {
                if(error_code_diagnostic == 1)
                {
                    message.what = MainActivity.ShowDiagnosticErrorNoData;
                    SETTING.CLICK_SETTINGS_DIAGNOSTIC = false;
                    m_oHandler.sendMessage(message);
                }
                else if (error_code_diagnostic == 2)
                {
                    message.what = MainActivity.ShowDiagnosticError;
                    SETTING.CLICK_SETTINGS_DIAGNOSTIC = false;
                    m_oHandler.sendMessage(message);
                }
                else
                {
                    message.what = MainActivity.FTPFWConnectFailed;
                    SETTING.CLICK_SETTINGS_DIAGNOSTIC = false;
                    m_oHandler.sendMessage(message);
                }
            }
        }
    }
}
