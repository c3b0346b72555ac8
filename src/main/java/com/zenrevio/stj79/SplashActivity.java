/*
 * Shows a start screen that applies the saved or device language, links to the Chinese and English
 * privacy PDFs, lets the user pick a radar mode with radio buttons, and opens MainActivity when
 * Start is pressed or after a five-second countdown. onCreate reads the "dev" preferences and sets
 * the locale before the layout is inflated. It then starts the countdown itself or leaves that to
 * the protocol and privacy dialogs. The countdown is a chain of delayed messages to handler, each
 * one scheduling the next, and enterMain saves the chosen mode and closes the screen.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevio.stj79.licence.OnTextviewClickListener;
import com.zenrevio.stj79.licence.WeiboClickSpan;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashActivity extends AppCompatActivity {

    /**
     * Seconds left in the countdown. Each splash screen counts down from 5 again.
     */
    private int secondsLeft = 5;

    Configuration config;
    Resources resources;
    DisplayMetrics dm;
    private MyApp myApp;
    RadioButton STJ79_1,STJ79_3,STJ79_4,STJ60_1;
    Button        Start;
    ImageView     imageView;
    MyBtnClick myBtnClick = new MyBtnClick();
    /**
     * Static, so every instance of this screen shares one preferences object and one editor. The
     * editor is created once in onCreate and reused by the dialog buttons and enterMain, each
     * write followed by apply.
     */
    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;

    /**
     * Set by the Start button before it calls enterMain, so a countdown tick that reaches zero
     * afterwards does not open MainActivity a second time.
     */
    boolean enter      = false;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The count drops before the image changes. From 5, the first tick shows
                // daojishi_4 and the fourth shows daojishi_1. The fifth reaches 0, which has no
                // image and ends the countdown about five seconds after startTime was first
                // called.
                secondsLeft--;
                switch (secondsLeft) {
                    case 1:
                        imageView.setImageDrawable(getDrawable(R.mipmap.daojishi_1));
                        break;
                    case 2:
                        imageView.setImageDrawable(getDrawable(R.mipmap.daojishi_2));
                        break;
                    case 3:
                        imageView.setImageDrawable(getDrawable(R.mipmap.daojishi_3));
                        break;
                    case 4:
                        imageView.setImageDrawable(getDrawable(R.mipmap.daojishi_4));
                        break;
                    case 5:
                        imageView.setImageDrawable(getDrawable(R.mipmap.daojishi_5));
                        break;
                }
                if (secondsLeft > 0)
                    startTime();//继续计时
                else {
                    // When enter is true, Start was already pressed and the screen is already on
                    // its way to MainActivity.
                    if (!enter)
                        enterMain();//进入
                }
            }
            super.handleMessage(msg);
        }
    };


    TextView  mtextView;
    /** 匹配话题的正则表达式 */
    private static final Pattern topicPattern = Pattern.compile("《隐私声明》");
    private static final Pattern twoPattern = Pattern.compile("Privacy Policy");
    /**
     * 初始化隐私声明控件
     */
    private void InitPrivacyManual() {


        // Both keyword spans go onto the same SpannableString, so the second setText keeps the
        // first span too. Tapping the Chinese keyword opens pdfView with the CN file name in the
        // outsideFileName extra, and tapping the English phrase passes the EN file. A keyword
        // absent from the layout text gets no span.
        mtextView = findViewById(R.id.textView_Privacy);
        SpannableString ss = new SpannableString(mtextView.getText());

        /** 设置话题高亮显示，并且设置点击事件  */
        setKeyworkClickable(mtextView, ss, topicPattern, new WeiboClickSpan(new OnTextviewClickListener() {
            @Override
            public void clickTextView() {
                Intent intent = new Intent();
                intent.putExtra("outsideFileName", "隐私声明2024_CN.pdf");
                intent.setClass(SplashActivity.this.getApplicationContext(), pdfView.class);
                startActivity(intent);
            }
            @Override
            public void setStyle(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }));

        setKeyworkClickable(mtextView, ss,twoPattern, new WeiboClickSpan(new OnTextviewClickListener() {
            @Override
            public void clickTextView() {
                Intent intent = new Intent();
                intent.putExtra("outsideFileName", "隐私声明2024_EN.pdf");
                intent.setClass(SplashActivity.this.getApplicationContext(), pdfView.class);
                startActivity(intent);
            }
            @Override
            public void setStyle(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }));
    }
    /**
     * 设置可点击的TextView
     *
     * @param textView 显示文字的控件
     * @param ss    可变字符串
     * @param start 起始位置
     * @param end   结束位置
     * @param cs    点击之后需要产生的操作
     */
    private void setClickTextView(TextView textView, SpannableString ss, int start, int end, ClickableSpan cs) {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the clickable
        // range.
        ss.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(ss);

        // Without LinkMovementMethod, taps on a ClickableSpan are not passed to its onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 使TextView里的话题高亮显示，并且设置点击事件
     *
     * @param spanableInfo 可变字符串
     */
    private void setKeyworkClickable(TextView textView, SpannableString spanableInfo, Pattern pattern, ClickableSpan cs) {
        Matcher matcher = pattern.matcher(spanableInfo.toString());
        while (matcher.find()) {
            String key = matcher.group();
            if ("".equals(key)) {
                continue;
            }

            // Start is found with indexOf, which gives the first occurrence of the matched text.
            // For "Privacy Policy" in "See Privacy Policy", start is 4 and end is 4 + 14 = 18.
            int start = spanableInfo.toString().indexOf(key);
            int end = start + key.length();
            setClickTextView(textView, spanableInfo, start, end, cs);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        sharedPreferences = getSharedPreferences("dev", Context.MODE_PRIVATE);
        editor            = sharedPreferences.edit();
        // Each flag decides whether its dialog is shown. Both default to false, and the dialog's
        // noShow button stores false.
        boolean protocol     = sharedPreferences.getBoolean("protocol",false);
        boolean privacy      = sharedPreferences.getBoolean("privacy",false);
        boolean helpVideo    = true;
        // Saved codes are 0 for simplified Chinese, 1 for Taiwan Chinese, 2 for English and 3 for
        // Korean. -1 or any other value follows the device locale.
        int     languageType = sharedPreferences.getInt("language",-1);
        switch (languageType){
            case 0:config.locale = Locale.SIMPLIFIED_CHINESE;break;
            case 1:config.locale = Locale.TAIWAN;break;
            case 2:config.locale = Locale.ENGLISH;break;
            // A saved Korean choice is the only case that stores help as false. Korean taken from
            // the device locale leaves it true.
            case 3:config.locale = Locale.KOREA;helpVideo = false;break;
            default:
                // With zh and country CN the result is simplified Chinese, while zh with another
                // country such as HK gives the Taiwan locale. en gives English, ko gives Korean,
                // and any other language such as fr falls back to English.
                Locale  temp_locale   = resources.getConfiguration().locale;
                String  temp_language = temp_locale.getLanguage();
                String  temp_country = temp_locale.getCountry();
                if(temp_language.toLowerCase().contains("zh")){
                    if (temp_country.toLowerCase().contains("cn"))
                        config.locale = Locale.SIMPLIFIED_CHINESE;
                    else
                        config.locale = Locale.TAIWAN;
                }else if(temp_language.toLowerCase().contains("en")){
                    config.locale = Locale.ENGLISH;
                }else if(temp_language.toLowerCase().contains("ko")) {
                    config.locale = Locale.KOREA;
                }else
                    config.locale = Locale.ENGLISH;
                break;
        }
        editor.putBoolean("help", helpVideo);
        editor.apply();
        // Defaults to 3, so STJ79_3 is checked when no mode has been saved.
        int radarMode        = sharedPreferences.getInt("radarMode",3);
        // Applied before super.onCreate and setContentView so the layout below is inflated with
        // the chosen language's resources.
        resources.updateConfiguration(config, dm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        InitPrivacyManual();

        STJ79_1 = findViewById(R.id.STJ79_1);
        STJ79_3 = findViewById(R.id.STJ79_3);
        STJ79_4 = findViewById(R.id.STJ79_4);
        STJ60_1 = findViewById(R.id.STJ60_1);
        if(getPackageName().contains("60"))
            STJ79_4.setVisibility(View.GONE);
        else
            STJ79_4.setVisibility(View.GONE);


        Start = findViewById(R.id.Start);
        Start.setOnClickListener(myBtnClick);
        imageView = findViewById( R.id.daojishi);
        myApp = (MyApp) getApplication();
        // When both flags are set, both dialogs show, and only this dialog's buttons start the
        // countdown. The privacy dialog checks !protocol, so one tick chain runs. exit finishes
        // the screen, and onDestroy then drops any pending tick.
        if(protocol){
            new LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
                .setTopColorRes(R.color.colorPrimary)
                .setButtonsColorRes(R.color.colorPrimary)
                .setIcon(R.mipmap.protocol)
                .setTitle(R.string.Protocol)
                .setMessage(R.string.ProtocolStr)
                .setCancelable(false)
                .setPositiveButton(R.string.GOON, v -> startTime())
                .setNegativeButton(R.string.exit, v -> finish())
                .setNeutralButton(R.string.noShow, v -> {
                    startTime();
                    editor.putBoolean("protocol",false);
                    editor.apply();}
                )
                .show();
        }
        if(privacy) {
            new LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
                    .setTopColorRes(R.color.colorGreen)
                    .setButtonsColorRes(R.color.colorPrimary)
                    .setIcon(R.mipmap.privacy)
                    .setTitle(R.string.Privacy)
                    .setMessage(R.string.PrivacyStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.GOON, v -> {
                        if (!protocol)
                            startTime();//开始倒数
                    })
                    .setNegativeButton(R.string.exit, v -> finish())
                    .setNeutralButton(R.string.noShow, v -> {
                        if (!protocol)
                            startTime();
                        editor.putBoolean("privacy", false);
                        editor.apply();
                    })
                    .show();
        }
        if (!protocol&& !privacy)
            startTime();
        // A saved value other than 1, 3, 4 or 5 leaves every radio button unchecked, and enterMain
        // then falls back to mode 3.
        switch (radarMode){
            case 1:
                STJ79_1.setChecked(true);
                break;
            case 3:
                STJ79_3.setChecked(true);
                break;
            case 4:
                STJ79_4.setChecked(true);
                break;
            case 5:
                STJ60_1.setChecked(true);
                break;
        }
    }

    private void enterMain() {
        // STJ79_1 maps to mode 1, STJ79_4 to 4 and STJ60_1 to 5, while STJ79_3 or no checked
        // button gives 3. The mode goes into MyApp and is saved as radarMode, so the next start
        // preselects it.
        if(STJ79_1.isChecked())
            myApp.setRadarMode(1);
        else if(STJ79_4.isChecked())
            myApp.setRadarMode(4);
        else if(STJ60_1.isChecked())
            myApp.setRadarMode(5);
        else
            myApp.setRadarMode(3);
        editor.putInt("radarMode",myApp.getRadarMode());
        editor.apply();
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // finish takes this screen off the back stack, and its onDestroy clears ticks still
        // queued.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pending ticks of a screen that is gone must not open MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startTime() {
        // what is 1, the only code handleMessage acts on, and the 1000 ms delay makes each tick
        // one second.
        Message message = handler.obtainMessage(1);     // Message
        handler.sendMessageDelayed(message, 1000);      // send message
    }

    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "SetTextI18n"})
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Start:
                    enter = true;
                    enterMain();
                    break;
            }
        }
    }
}
