/*
 * Displays point data that MyApp stores in its xAxis, yAxis and speedValue arrays. Each matching
 * broadcast carries only the point count, so the values are read from those shared arrays. Start
 * and stop send a one-byte command packet through myApp.sendData, but only while a connection
 * exists. Two flags gate the file actions. Received data enables save and disables share, and
 * reading the file "pointCloudData" back through FileSave enables share. Saving first asks for a
 * note, then lets the user overwrite or append.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows point data that arrives as "udpRcvMsg" broadcasts with flag ONE_HUNDRED_POINT_CLOUD. It
 * also starts and stops collection, saves the text to a private file, reads it back and shares it.
 */
public class CollectData extends AppCompatActivity {

    //Buttons Declare
    private ImageButton start, stop, share, search, save;
    private Button back;
    private TextView pointCloudData;
    private MyApp myApp;
    /**
     * saveEn marks unsaved received text on screen. shareEn is set only after a successful read,
     * which is also when filePath and fileName become valid.
     */
    private boolean shareEn = false, saveEn = false;
    String fileName, filePath;
    LocalBroadcastManager broadcastManager;
    ScrollView collectDataSV;
    ProgressBar recDataBar;
    IntentFilter intentFilter;
    BroadcastReceiver mReceiver;
    /**
     * Counter shown on the progress bar; it wraps back to 0 after passing 100.
     */
    int recNum = 0;
    /**
     * One listener serves all five image buttons and dispatches on the view id.
     */
    MyBtnClick myBtnClick = new MyBtnClick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_datacollection);
        //app object create
        myApp = (MyApp) getApplication();
        // Bind all widget to controller
        bindWidget();
        listeningButton();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");//只有持有相同的action的接受者才能接收此广播
        mReceiver = new BroadcastReceiver() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ONE_HUNDRED_POINT_CLOUD carries point data. Other messages on this action, such
                // as the BLE connect results, are ignored.
                if (intent.getFlags() == messageType.ONE_HUNDRED_POINT_CLOUD) {
                    // A missing extra gives 0, which appends an empty line.
                    int num = intent.getIntExtra("number", 0);
                    // The comparison uses the value before the increment, so the bar runs 0 to 101
                    // and then shows 0 again.
                    if( recNum++ > 100 ) recNum = 0;
                    StringBuilder s = new StringBuilder();
                    // Counts outside 0..100 are dropped before the arrays are read. recNum has
                    // already advanced, but the bar is not updated.
                    if( num < 0 || num > 100 ) return;
                    for (int i = 0; i < num; i++) {
                        // Each point is written as "x y speed " and each broadcast forms one line;
                        // for num 2 the line is "x0 y0 s0 x1 y1 s1 ".
                        s.append(myApp.xAxis[i]).append(" ").append(myApp.yAxis[i]).append(" ").append(myApp.speedValue[i]).append(" ");
                    }
                    recDataBar.setProgress(recNum);
                    pointCloudData.append(s.toString());
                    pointCloudData.append(System.lineSeparator());
                    collectDataSV.smoothScrollTo(0,pointCloudData.getBottom());
                    // New data can be saved. Share is turned off because the screen no longer
                    // matches the file last read.
                    saveEn = true;
                    shareEn = false;
                }
            }
        };
        // Paired with the unregister call in onDestroy.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    // Bind all widget to controller
    private void bindWidget() {
        //bind controller
        start = findViewById(R.id.startCollectDataIB);
        stop = findViewById(R.id.stopCollectDataIB);
        share = findViewById(R.id.shareCollectDataIB);
        search = findViewById(R.id.searchCollectDataIB);
        save = findViewById(R.id.saveCollectDataIB);
        pointCloudData = findViewById(R.id.pointCloudDataTv);
        back = findViewById(R.id.collectDataBackBtn);
        recDataBar = findViewById(R.id.receiveDataPB);
        collectDataSV =  findViewById(R.id.collectDataSV);
    }

    private void listeningButton() {
        ImageButton[] myButton = new ImageButton[5];
        myButton[0] = start;
        myButton[1] = stop;
        myButton[2] = share;
        myButton[3] = search;
        myButton[4] = save;
        for (ImageButton aMy_Button : myButton) {
            aMy_Button.setOnClickListener(myBtnClick);
        }
        back.setOnClickListener(v -> finish());
    }

    private void startCollectData() {
        if( myApp.connectType == MyApp.ConnectType.disconnect){
            TastyToast.makeText(getApplicationContext(), getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        // Clears the screen and both flags so a new collection starts empty.
        pointCloudData.setText("");
        shareEn = false;
        saveEn = false;
        byte[] open = new byte[1];
        open[0] = (byte) 0x02;
        // Start and stop send the same command code, 0x66, and differ only in the payload byte.
        myApp.sendData(1,MyTools.genProtocolPackage(open, 0x66));
    }

    private void stopCollectData() {
        if(myApp.connectType == MyApp.ConnectType.disconnect){
            TastyToast.makeText(getApplicationContext(), getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        byte[] stop = new byte[1];
        stop[0] = 0x00;
        myApp.sendData(1,MyTools.genProtocolPackage(stop, 0x66));
    }

    private void shareCollectData() {
        if (shareEn) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Uses the directory and name set by the last successful searchCollectData.
            File fileSend = new File(filePath, fileName);
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(this, "com.zenrevio.stj79.fileprovider", fileSend);
            // Grants the receiving app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.SendLog) + "..."));
        } else {
            TastyToast.makeText(this, getString(R.string.NoFiles), Toast.LENGTH_SHORT, TastyToast.WARNING);
        }
    }

    private void saveCollectData() {
        if (!saveEn) {
            TastyToast.makeText(this, getString(R.string.NoFiles), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        final EditText etNote = new EditText(this);
        editLayout editLayoutNote = new editLayout(this, etNote, null, "", 32);
        new AlertDialog.Builder(CollectData.this).setTitle(R.string.note).setIcon(R.mipmap.notes).setView(editLayoutNote)
                .setPositiveButton(getString(R.string.OK), (dialogInterface, i) -> {
                    // The note is passed to the save-mode dialog, which writes it above the data.
                    String Note = etNote.getText().toString();
                    showMessagebox_Button(getString(R.string.SaveMode) + ":", Note);
                }).setNegativeButton(getString(R.string.MyCancel), null).show();
    }

    @SuppressLint("SdCardPath")
    private void searchCollectData() {
        FileSave fileSave = new FileSave(this);
        // Reads "pointCloudData" through FileSave. On success, share later looks for
        // pointCloudData.txt in the app's files directory.
        fileName = "pointCloudData";
        // The text now shown comes from the file, so there is nothing new to save.
        saveEn = false;
        try {
                pointCloudData.setText(fileSave.read(fileName));
                filePath = getFilesDir().getPath();
                fileName += ".txt";
                shareEn = true;
                TastyToast.makeText(this, getString(R.string.Over), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } catch (IOException e) {
            // On a failed read, share stays off and the screen is cleared.
            shareEn = false;
            pointCloudData.setText("");
            TastyToast.makeText(this, getString(R.string.NoFiles), Toast.LENGTH_SHORT, TastyToast.WARNING);
            e.printStackTrace();
        }
    }

    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "SetTextI18n", "NonConstantResourceId"})
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.startCollectDataIB:
                    startCollectData();
                    break;
                case R.id.stopCollectDataIB:
                    stopCollectData();
                    break;
                case R.id.saveCollectDataIB:
                    saveCollectData();
                    break;
                case R.id.searchCollectDataIB:
                    searchCollectData();
                    break;
                case R.id.shareCollectDataIB:
                    shareCollectData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Description Show save manner dialog
     *
     * @param title  dialog title
     * @param note   note text written above the data
     */
    private void showMessagebox_Button(String title, String note) {
        FileSave fileSave = new FileSave(this);
        //Generate Time Stamp
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String stringDate = simpleDateFormat.format(curDate);
        //Build the text to write to the file
        String fileText = stringDate + System.lineSeparator() + note + System.lineSeparator() + pointCloudData.getText().toString();
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth).setTitle(title)
                .setIcon(R.mipmap.select).setPositiveButton(getString(R.string.Cover), (dialog, which) -> {
                    try {
                        // Cover overwrites the file and Append adds to it. Both clear the screen
                        // and saveEn only on success, so after a failure the text stays and the
                        // user can retry.
                        fileSave.savePrivate("pointCloudData", fileText);
                        TastyToast.makeText(this, getString(R.string.CoverSave), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
                        pointCloudData.setText("");
                        saveEn = false;
                    } catch (Exception e) {
                        TastyToast.makeText(this, getString(R.string.SaveFailed), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }).setNegativeButton(getString(R.string.Append), (dialog, which) -> {
                    try {
                        fileSave.saveAppend("pointCloudData", fileText);
                        TastyToast.makeText(this, getString(R.string.AppendSave), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
                        pointCloudData.setText("");
                        saveEn = false;
                    } catch (Exception e) {
                        TastyToast.makeText(this, getString(R.string.SaveFailed), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }).setNeutralButton(getString(R.string.MyCancel), (dialog, which) -> {
        }).show();
    }
}
