package com.zenrevio.stj79;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen with a receive view, a send field, and connect, send and back buttons.
 */
public class mqttAliYun extends AppCompatActivity {
    /**
     * Set in onCreate, so it is valid only after this activity has been created.
     */
    public static Context context;
    TextView aLiYunRecMsgTv; //接收消息
    EditText aLiYunSendMsgEt; //发送消息
    Button aLiYunSendMsgBtn, aLiYunBackBtn, aLiYunConnectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt);
        context = this;
        aLiYunRecMsgTv = (TextView)findViewById(R.id.aLiYunRecMsgTv);
        aLiYunSendMsgEt = (EditText)findViewById(R.id.aLiYunSendMsgEt);
        aLiYunSendMsgBtn = (Button)findViewById(R.id.aLiYunSendMsgBtn);
        aLiYunConnectBtn = (Button)findViewById(R.id.aliYunConnectBtn);
        aLiYunBackBtn = (Button)findViewById(R.id.aLiYunBackBtn);
        buttonClickListener();
    }
    private void buttonClickListener() {
        // The field text is passed on as typed, including an empty string.
        aLiYunSendMsgBtn.setOnClickListener(view -> {
            String msg = aLiYunSendMsgEt.getText().toString();
            publishMessage(msg);
        });
        aLiYunConnectBtn.setOnClickListener(view -> mqttConnect());
        aLiYunBackBtn.setOnClickListener(view -> finish());
    }

    private void mqttDisconnect() {
    }
    private void mqttConnect() {
    }
    public void subscribeTopic(String topic) {
    }
    public void publishMessage(String payload) {
    }
    private String formatStr(String str) {
        return "";
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
