/*
 * Lists the app's private .csv files and lets the user delete or share a selection. DownloadData
 * is the shared list: the adapter displays it, and the click, delete and share handlers all read
 * it through the field. Selection is kept as a flag on each Download_Item. A long click toggles
 * select mode, which shows the delete and share buttons and a selected-count title; back leaves
 * select mode before closing. Sharing goes through FileProvider content URIs, and the result
 * returns to onActivityResult under SHARE_FILE.
 */
package com.cynorix.bmw_evcharger.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.adapter.Download_Adapter;
import com.cynorix.bmw_evcharger.model.Download_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DownloadChargingData extends AppCompatActivity {

    private TextView mTextTitle;
    private TextView mTextTitle2;
    private ImageButton mBackBtn;
    private ListView DownloadListView;
    private ImageButton   btnDelete;
    private ImageButton   btnShare;
    /**
     * Request code passed with the share intent and matched in onActivityResult.
     */
    private final static int SHARE_FILE = 1;

    private Download_Adapter    downloadAdapter;
    /**
     * Replaced, not edited, on delete, so handlers must always read this field rather than keep
     * their own reference.
     */
    private List<Download_Item> DownloadData = new ArrayList<>();

    private boolean bIsSelectMode = false;
    /**
     * Number of items whose selected flag is set; it is changed by clicks and recounted whenever
     * select mode toggles.
     */
    int curSelectItems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("Kai", "Download Charging Data onCreate");
        setContentView(R.layout.activity_download_charging_data);

        // Get reference to Toolbar in the layout file
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mTextTitle2 = (TextView)toolbar.findViewById(R.id.tvTitle2);
        mTextTitle2.setVisibility(View.VISIBLE);
        mTextTitle2.setText(StringHelper.getString(R.string.setting_history_title));

        mBackBtn = (ImageButton)toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);

        // Fills DownloadData before the adapter is created over it.
        loadAllDownloadFiles();

        downloadAdapter = new Download_Adapter(getBaseContext(), DownloadData);
        // get reference to the file list view
        DownloadListView = (ListView) findViewById(R.id.DownloadFileList);
        DownloadListView.setAdapter(downloadAdapter);
        DownloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("Kai", "item clicked: pos: " + position);
                // Items whose getIsSection is true ignore clicks; only the others toggle.
                if( !DownloadData.get(position).getIsSection())
                {
                    // Selection toggles even outside select mode, and the count follows it, but
                    // the title changes only in select mode; for example, with 2 selected, a click
                    // on a third shows "3".
                    DownloadData.get(position).setItemIsSelected(!DownloadData.get(position).getItemIsSelected());

                    if(DownloadData.get(position).getItemIsSelected())
                    {
                        curSelectItems++;
                    } else
                    {
                        curSelectItems--;
                    }

                    if( bIsSelectMode)
                    {
                        mTextTitle2.setText(""+curSelectItems);
                    }
                    downloadAdapter.notifyDataSetChanged();
                }
            }
        });
        // long click on an item toggles select mode
        DownloadListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("Kai", "long clicked: pos: " + position);

                // Selected flags are not cleared on a toggle, so the count is rebuilt from the
                // flags; leaving select mode with 2 selected keeps them selected, and re-entering
                // shows "2".
                bIsSelectMode = !bIsSelectMode;
                curSelectItems = 0;
                // check if any item is still selected
                for (int j = 0; j < DownloadData.size(); j++)
                {
                    DownloadData.get(j).setSelectMode(bIsSelectMode);

                    if(DownloadData.get(j).getItemIsSelected())
                    {
                        curSelectItems++;
                    }
                    Log.d("Kai", "item " + j + "/" + DownloadData.size() + " is selected? " + DownloadData.get(j).getItemIsSelected());
                }

                if( bIsSelectMode )
                {
                    // btnDelete and btnShare are assigned later in onCreate, but this handler can
                    // only run after onCreate returns.
                    btnDelete.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.VISIBLE);
                    mTextTitle2.setText(""+curSelectItems);
                } else
                {
                    btnDelete.setVisibility(View.GONE);
                    btnShare.setVisibility(View.GONE);
                    mTextTitle2.setText(StringHelper.getString(R.string.setting_history_title));
                }

                downloadAdapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        DownloadListView.setClickable(true);
        DownloadListView.setLongClickable(true);

        btnDelete = (ImageButton) findViewById(R.id.deleteBtn);
        btnDelete.setImageResource(R.drawable.nav_icon_trash);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            //define functionality when the button is clicked
            @Override
            public void onClick(View v)
            {
                // Unselected items are copied in their current order; the selected ones are
                // deleted from storage and dropped.
                List<Download_Item> keptList = new ArrayList<>();

                for ( Download_Item item : DownloadData)
                {
                    if(item.getItemIsSelected())
                    {
                        Log.d("Kai", "delete file: " + item.getName());
                        // deleteFile removes the file from the app's private files directory, the
                        // same place fileList() reads.
                        deleteFile(item.getName());
                    } else
                    {
                        keptList.add(item);
                    }
                }
                // DownloadData now points to a different list, so a new adapter is built over it
                // and attached.
                DownloadData = keptList;
                downloadAdapter = new Download_Adapter(getBaseContext(), DownloadData);
                DownloadListView.setAdapter(downloadAdapter);
                downloadAdapter.notifyDataSetChanged();

                // All selected items are gone, so the count restarts at 0; select mode and its
                // buttons stay on.
                curSelectItems = 0;
                mTextTitle2.setText(""+curSelectItems);
                }
        });

        btnShare = (ImageButton) findViewById(R.id.shareBtn);
        btnShare.setImageResource(R.drawable.nav_icon_share);
        btnShare.setOnClickListener(new View.OnClickListener()
        {
            //define functionality when the button is clicked
            @Override
            public void onClick(View v)
            {
                ArrayList<String> shareFileList = new ArrayList<>();

                for( Download_Item item : DownloadData)
                {
                    if(item.getItemIsSelected())
                    {
                        Log.d("Kai", "share file: " + item.getName());
                        // Only names are collected here; shareFiles turns them into files and
                        // URIs.
                        shareFileList.add(item.getName());
                    }
                }

                // With nothing selected the list is empty and shareFiles starts no intent.
                shareFiles(shareFileList);
            }
        });

        // Both buttons stay hidden until a long click enters select mode.
        btnDelete.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        Log.d("Kai", "Download Charging Data, onBackPressed");
        // if in select mode, leave it instead of closing
        if( bIsSelectMode )
        {
            bIsSelectMode = false;
            // The recount matches the long-click handler; selections stay set after leaving the
            // mode.
            curSelectItems = 0;

            // check if any item is still selected
            for (int j = 0; j < DownloadData.size(); j++)
            {
                DownloadData.get(j).setSelectMode(bIsSelectMode);

                if(DownloadData.get(j).getItemIsSelected())
                {
                    curSelectItems++;
                }
                Log.d("Kai", "item " + j + "/" + DownloadData.size() + " is selected? " + DownloadData.get(j).getItemIsSelected());
            }

            btnDelete.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            mTextTitle2.setText(StringHelper.getString(R.string.setting_history_title));

            downloadAdapter.notifyDataSetChanged();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the share request is handled here.
        if( requestCode == SHARE_FILE)
        {
            Log.d("Kai", "share result onActivityResult: " + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                // The success dialog appears only for RESULT_OK; any other code is just logged.
                showDialogTick(StringHelper.getString(R.string.setting_history_transfer_success));
            } else
            {
                Log.d("Kai", "share result Canceled!: " + resultCode);
            }
        }
    }

    private void shareFiles(ArrayList<String> filenames)
    {
        // create intent to show the file select application
        ArrayList<Uri> uris = new ArrayList<>();
        Intent intent;

        for( String filename : filenames)
        {
            // Each name is resolved under getFilesDir(), where fileList() found it, and exposed as
            // a content URI through the FileProvider registered under this authority.
            uris.add(FileProvider.getUriForFile(this,
                    "com.cynorix.bmw_evcharger.fileprovider",
                    new File(getFilesDir(), filename)));
        }
        // share one file or multiple files
        if( filenames.size() > 1)
        {
            Log.d("Kai", "DownloadChargingData.java, share files: " + filenames.size() + ", will use ACTION_SEND_MULTIPLE");
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uris);
            // Grants the receiving app temporary read access to the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, SHARE_FILE);
        } else if( filenames.size() == 1)
        {
            Log.d("Kai", "DownloadChargingData.java, share files: " + filenames.size() + ", will use ACTION_SEND");
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, SHARE_FILE);
        }
    }

    private void loadAllDownloadFiles()
    {
        // Cleared first, so calling this again does not add duplicate entries.
        DownloadData.clear();
        final String[] fileNameArray = fileList();
        // convert the String array
        final List<String> FilenameList = new ArrayList<>(Arrays.asList(fileNameArray));
        // reorder the file list
        Collections.sort(FilenameList,Collections.reverseOrder());

        // prepare the adapter data
        for( String filename : FilenameList)
        {
            // check the file extension .csv
            Log.d("Kai","file is " + filename);
            // Reverse name order is applied before the extension filter; for example, ["a.csv",
            // "notes.txt", "c.csv"] becomes ["c.csv", "a.csv"].
            if( filename.endsWith(".csv") )
            {
                DownloadData.add(new Download_Item(false, filename));
            }
        }
    }
    private void showDialogTick(String strMessage)
    {
        LayoutHelper.showDialogSuccessfully(this, strMessage, "");
    }
}
