package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Raw-data view. The switches set MyApp's show-received-data and ASCII flags; while the first is
 * on, dataProcess sends each received chunk as a "udpRcvMsg" broadcast with code DEBUG_MESSAGE (hex
 * bytes, or the text in ASCII mode), and this screen appends it as it arrives. The flags stay as set
 * after the screen is closed.
 */
public class debugTools extends AppCompatActivity {
    Button clearBt, backBt;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    Switch showRecDataSw, asciiSw;
    TextView recDataTv;
    ScrollView recDataSv;
    private MyApp myApp;
    LocalBroadcastManager broadcastManager;
    IntentFilter intentFilter;
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugtools);
        myApp = (MyApp) getApplication();
        clearBt = findViewById(R.id.debugClearBt);
        backBt = findViewById(R.id.debugBackBt);
        showRecDataSw = findViewById(R.id.showRecDataSw);
        asciiSw = findViewById(R.id.showRecDataAsciiSw);
        recDataTv = findViewById(R.id.debugRecDataTv);
        recDataSv = findViewById(R.id.debugRecDataSv);

        // The switches start from the current flags, so reopening the screen shows what is set.
        showRecDataSw.setChecked(myApp.getShowRecData());
        asciiSw.setChecked(myApp.getShowRecDataASCII());
        showRecDataSw.setOnCheckedChangeListener((compoundButton, b) -> myApp.setShowRecData(b));
        asciiSw.setOnCheckedChangeListener((compoundButton, b) -> myApp.setShowRecDataASCII(b));
        clearBt.setOnClickListener(view -> recDataTv.setText(""));
        backBt.setOnClickListener(view -> finish());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        // LocalBroadcastManager delivers on the main thread, so the views can be touched here.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent flags carry the message code; only DEBUG_MESSAGE, received data, is
                // shown.
                if (intent.getFlags() != messageType.DEBUG_MESSAGE) return;
                recDataTv.append(intent.getStringExtra("udpRcvMsg"));
                recDataSv.post(() -> recDataSv.fullScroll(ScrollView.FOCUS_DOWN));
            }
        };
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(mReceiver);
    }
}
