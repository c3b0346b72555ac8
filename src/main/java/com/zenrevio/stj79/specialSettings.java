/*
 * Shows eleven switches, each mirrored to a boolean in the private "dev" preferences file.
 * onCreate looks up the switches, attaches a listener to each, opens the shared editor and then
 * applies the stored values, which default to off. On every change the listener writes the
 * matching key, commits it, and sends a REFRESH_SIDE_BAR local broadcast to receivers registered
 * on udpRcvMsg. The listener class is static and relies on the static editor and context fields
 * set in onCreate.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class specialSettings extends AppCompatActivity {

    /**
     * Set in onCreate and read by the static listener to obtain the LocalBroadcastManager.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    Button speBack;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    Switch clearNumEn, setTimeEn, readIdEN, decodeChipEN, setHwEN, scatterEN, logEN, updateBakEN;
    Switch debugParaEN, MoreWorkMode, skrl_config_switch;
    LinearLayout debugParaEN_LinearLayout, MoreWorkMode_LinearLayout, skrl_config_LinearLayout;
    /**
     * Static so the static listener class can reach them; onCreate assigns both before any stored
     * switch state is applied.
     */
    static  SharedPreferences sharedPreferences;
    static  SharedPreferences.Editor editor;
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialsettings);
        context = this;

        clearNumEn = findViewById(R.id.clearNumEn);
        setTimeEn = findViewById(R.id.setTimeEn);
        readIdEN = findViewById(R.id.readIdEN);
        decodeChipEN = findViewById(R.id.decodeChipEN);
        setHwEN = findViewById(R.id.setHwEN);
        scatterEN = findViewById(R.id.scatterEN);
        logEN = findViewById(R.id.logEN);
        updateBakEN = findViewById(R.id.updateBakEN);

        debugParaEN = findViewById(R.id.debugParaEN);
        MoreWorkMode = findViewById(R.id.MoreWorkMode);
        skrl_config_switch = findViewById(R.id.SKRL_Config);

        MoreWorkMode_LinearLayout = findViewById(R.id.MoreWorkMode_LinearLayout);
        debugParaEN_LinearLayout = findViewById(R.id.debugParaEN_LinearLayout);
        skrl_config_LinearLayout = findViewById(R.id.SKRL_Config_LinearLayout);

        getPackageName();
        speBack = findViewById(R.id.speBack);

        clearNumEn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        setTimeEn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        readIdEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        decodeChipEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        setHwEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        scatterEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        logEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        updateBakEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        debugParaEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        MoreWorkMode.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        skrl_config_switch.setOnCheckedChangeListener(new MyOnCheckedChangeListener());

        // The editor must exist before the setChecked calls below, since those can trigger the
        // listener, which writes through it.
        sharedPreferences = getSharedPreferences("dev", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Listeners are already attached, so each setChecked that changes a switch's state runs
        // the listener. That writes the same value back and sends a refresh broadcast. Missing
        // keys read as false, so on first run every switch is off.
        clearNumEn.setChecked(sharedPreferences.getBoolean("clearNum", false));
        setTimeEn.setChecked(sharedPreferences.getBoolean("setTime", false));
        readIdEN.setChecked(sharedPreferences.getBoolean("readId", false));
        decodeChipEN.setChecked(sharedPreferences.getBoolean("decodeChip", false));
        setHwEN.setChecked(sharedPreferences.getBoolean("setHw", false));
        scatterEN.setChecked(sharedPreferences.getBoolean("scatter", false));
        logEN.setChecked(sharedPreferences.getBoolean("log", false));
        updateBakEN.setChecked(sharedPreferences.getBoolean("updateBak", false));

        debugParaEN.setChecked(sharedPreferences.getBoolean("debugPara", false));
        MoreWorkMode.setChecked(sharedPreferences.getBoolean("MoreWorkMode", false));
        skrl_config_switch.setChecked(sharedPreferences.getBoolean("skrl_config", false));
        speBack.setOnClickListener(view -> finish());
    }

    /**
     * A separate instance is attached to each switch. It picks the preference key from the id of
     * the switch that changed.
     */
    static class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Created once per listener and reused for every change of its switch; each change sets
         * the same action, flags and extra again before sending.
         */
        Intent RcvIntent = new Intent();

        @SuppressLint({"NonConstantResourceId", "WrongConstant"})
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An id not listed here writes nothing but still reaches the broadcast below.
            switch (buttonView.getId()) {
                case R.id.clearNumEn:
                    editor.putBoolean("clearNum", isChecked);
                    // commit writes synchronously, so the value is stored before the broadcast is
                    // sent.
                    editor.commit();
                    break;
                case R.id.setTimeEn:
                    editor.putBoolean("setTime", isChecked);
                    editor.commit();
                    break;
                case R.id.readIdEN:
                    editor.putBoolean("readId", isChecked);
                    editor.commit();
                    break;
                case R.id.decodeChipEN:
                    editor.putBoolean("decodeChip", isChecked);
                    editor.commit();
                    break;
                case R.id.setHwEN:
                    editor.putBoolean("setHw", isChecked);
                    editor.commit();
                    break;
                case R.id.scatterEN:
                    editor.putBoolean("scatter", isChecked);
                    editor.commit();
                    break;
                case R.id.logEN:
                    editor.putBoolean("log", isChecked);
                    editor.commit();
                    break;
                case R.id.updateBakEN:
                    editor.putBoolean("updateBak", isChecked);
                    editor.commit();
                    break;
                case R.id.debugParaEN:
                    editor.putBoolean("debugPara", isChecked);
                    editor.commit();
                    break;
                case R.id.MoreWorkMode:
                    editor.putBoolean("MoreWorkMode", isChecked);
                    editor.commit();
                    break;
                case R.id.SKRL_Config:
                    editor.putBoolean("skrl_config", isChecked);
                    editor.commit();
                    break;
            }

            // Shares the udpRcvMsg action with network replies, and receivers tell them apart by
            // REFRESH_SIDE_BAR and this text.
            RcvIntent.setAction("udpRcvMsg");
            RcvIntent.setFlags(messageType.REFRESH_SIDE_BAR);
            RcvIntent.putExtra("udpRcvMsg", "REFRESH_SIDE_BAR");
            // Uses the static context of the most recently created settings screen.
            LocalBroadcastManager.getInstance(specialSettings.context).sendBroadcast(RcvIntent);
        }
    }
}
