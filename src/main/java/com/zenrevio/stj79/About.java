/*
 * Shows an about screen with six tappable rows that open info dialogs or other screens, and shows
 * or hides a progress spinner when local broadcasts ask for it. onCreate builds the rows through
 * listView, creates the spinner, and registers a receiver for the "udpRcvMsg" action on the local
 * broadcast manager obtained from MainActivity.context. onDestroy unregisters that receiver. Taps
 * reach onItemClick, which picks an action by row position, so the row order in listView and the
 * case numbers there must stay in step.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.app.LauncherActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class About extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Static, so one spinner is shared by every About instance; each onCreate replaces it, and the
     * receiver shows or dismisses whichever instance was created last.
     */
    @SuppressLint("StaticFieldLeak")
    private static KProgressHUD kProgressHUD;
    Button back;
    TextView textView;
    ListView list;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    private ArrayList<LauncherActivity.ListItem> mList;
    selfUpdate tmSelfUpdate = null;
    /**
     * Rows in display order; the index of each entry is the position onItemClick receives when
     * that row is tapped.
     */
    private final List<MyAdapter.LinkMain> linkMains = new ArrayList<>();

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        back = findViewById(R.id.Back_about);
        textView = findViewById(R.id.textVer);
        textView.setText("Ver 8.41.1");

        back.setOnClickListener(v -> finish());
        listView();
        // The spinner is built here but not shown; it stays hidden until a broadcast requests it,
        // and setCancellable(false) keeps the user from closing it themselves.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("please wait")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        /*
            注册本地广播接收器
         */
        final Context mainContext = MainActivity.context;
        // Throws a NullPointerException if MainActivity.context has not been set, so the screen
        // fails before any receiver is registered.
        Objects.requireNonNull(mainContext);
        broadcastManager = LocalBroadcastManager.getInstance(mainContext);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("SwitchIntDef")
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {

                // The intent flags carry a message code rather than real Intent flags:
                // YYB_SHOW_PROGRESS_HUD shows the spinner, YYB_DISMISS_PROGRESS_HUD hides it, and
                // any other value is ignored.
                switch (intent.getFlags()) {


                    case messageType.YYB_SHOW_PROGRESS_HUD:
                        //显示进度对话框
                        kProgressHUD.show();
                        break;
                    case messageType.YYB_DISMISS_PROGRESS_HUD:
                        kProgressHUD.dismiss();
                        break;
                }
            }
        };

        // Registered here and removed in onDestroy, so broadcasts can drive the spinner only while
        // this activity exists.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    void listView() {
        list = findViewById(R.id.list_about);
        // Each row gets an icon, a title from string resources and empty strings for the LinkMain
        // constructor's last two arguments.
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.about, getString(R.string.About), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.protocol, getString(R.string.Protocol), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.privacy, getString(R.string.Privacy), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.enable, getString(R.string.SpecialSet), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.data, getString(R.string.collectData), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.debug, getString(R.string.debug), "", ""));

        MyAdapter myAdapter = new MyAdapter(About.this, R.layout.items, linkMains);
        list.setAdapter(myAdapter);
        // The activity itself handles taps and dispatches on the list's view id and the row
        // position.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the list built in listView is handled; taps from any other AdapterView fall through
        // with no action.
        switch (parent.getId()) {
            case (R.id.list_about): {
                Intent intentSpecialSettings;

                switch (position) {
                    case (0): {
                        if (tmSelfUpdate != null) {
                            String opsix = getPackageName();
                            if (opsix.contains("60")) {
                            }
                        }
                        break;
                    }

                    // Positions 1 and 2 only show a read-only info dialog with the matching icon,
                    // title and text resources; no state changes.
                    case (1): {
                        new LovelyInfoDialog(this)
                                .setTopColorRes(R.color.colorPrimary)
                                .setIcon(R.mipmap.protocol)
                                .setTitle(R.string.Protocol)
                                .setMessage(R.string.ProtocolStr)
                                .show();
                        break;
                    }
                    case (2): {
                        new LovelyInfoDialog(this)
                                .setTopColorRes(R.color.colorGreenDark)
                                .setIcon(R.mipmap.privacy)
                                .setTitle(R.string.Privacy)
                                .setMessage(R.string.PrivacyStr)
                                .show();
                        break;
                    }
                    case (3): {

                        // Positions 3 to 5 each start another activity; the target class is
                        // resolved against MainActivity.context, while startActivity is called on
                        // this activity.
                        intentSpecialSettings = new Intent();
                        intentSpecialSettings.setClass(MainActivity.context, specialSettings.class);
                        startActivity(intentSpecialSettings);
                        break;
                    }
                    case (4): {
                        Intent intentCollectData = new Intent();
                        intentCollectData.setClass(MainActivity.context, CollectData.class);
                        startActivity(intentCollectData);
                        break;
                    }
                    case (5): {
                        Intent intentDebugTools = new Intent();
                        intentDebugTools.setClass(MainActivity.context, debugTools.class);
                        startActivity(intentDebugTools);
                        break;
                    }


                }
                break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate on the same manager; without it the manager
        // would keep delivering broadcasts to a receiver of an activity that has already been
        // destroyed.
        broadcastManager.unregisterReceiver(mReceiver);
    }

}
