/*
 * Shows the licence agreement until the user accepts it, then forwards to SplashActivity on this
 * and every later launch. Acceptance is a boolean "agree" in the "dev" preferences; declining
 * closes the screen without saving it. The agreement title inside the layout text, in Chinese and
 * in English, becomes clickable through WeiboClickSpan. Each title opens pdfView with the matching
 * PDF file name.
 */
package com.zenrevio.stj79.licence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevio.stj79.R;
import com.zenrevio.stj79.SplashActivity;
import com.zenrevio.stj79.pdfView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoftwareLicenceActivity extends AppCompatActivity {

    TextView mtextView;
    Button btn_disagree;
    Button btn_agree;

    /**
     * Matches the Chinese title inside the layout text; nickPattern matches the English one. Each
     * gets its own span and PDF.
     */
    private static final Pattern topicPattern = Pattern.compile("《软件许可协议》");
    private static final Pattern nickPattern = Pattern.compile("Software License Agreement");

    /**
     * Static, so the last onCreate's preferences and editor serve the agree button's lambda.
     */
    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_software_licence);

        sharedPreferences = getSharedPreferences("dev", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Defaults to false, so a first launch, or one after data is cleared, shows the agreement.
        boolean isASFirst = sharedPreferences.getBoolean("agree", false);

        // 已同意协议则直接进入启动页
        if (isASFirst) {
            Intent mainIntent = new Intent(this, SplashActivity.class);
            startActivity(mainIntent);
            // Finishing removes this screen, so Back from the splash screen does not return to the
            // agreement.
            finish();
            return;
        }

        //findViewById
        mtextView = findViewById(R.id.weibo_content);
        // The disagree button finishes without writing "agree", so the next launch shows the
        // agreement again.
        btn_disagree = findViewById(R.id.btn_disagree);
        btn_agree = findViewById(R.id.btn_agree);
        //不同意按钮
        btn_disagree.setOnClickListener(view -> finish());
        //同意按钮
        btn_agree.setOnClickListener(view -> {
            // apply writes the flag asynchronously; it is read at the start of the next onCreate.
            editor.putBoolean("agree", true);
            editor.apply();

            Intent mainIntent = new Intent(SoftwareLicenceActivity.this, SplashActivity.class);
            startActivity(mainIntent);
            finish();
        });
        //初始化textview
        SpannableString ss = new SpannableString(mtextView.getText());

        // The Chinese title is drawn blue without underline; the English one below is blue and
        // underlined.
        setKeyworkClickable(mtextView, ss, topicPattern, new WeiboClickSpan(new OnTextviewClickListener() {
            @Override
            public void setStyle(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }

            @Override
            public void clickTextView() {
                // Passed to pdfView as the "outsideFileName" extra.
                final String pdfName = "软件许可使用协议2024_OK.pdf";

                Intent intent = new Intent();
                intent.putExtra("outsideFileName", pdfName);
                intent.setClass(getApplicationContext(), pdfView.class);
                startActivity(intent);
            }
        }));

        setKeyworkClickable(mtextView, ss, nickPattern, new WeiboClickSpan(new OnTextviewClickListener() {
            @Override
            public void setStyle(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }

            @Override
            public void clickTextView() {
                final String pdfName = "Software License Agreement2024V1_OK.pdf";

                Intent intent = new Intent();
                intent.putExtra("outsideFileName", pdfName);
                intent.setClass(getApplicationContext(), pdfView.class);
                startActivity(intent);
            }
        }));
    }

    /**
     * Re-sets the text each time a span is added. LinkMovementMethod is what routes taps to the
     * ClickableSpan; without it onClick never fires.
     */
    private void setClickTextView(TextView tv, SpannableString ss, int start, int end, ClickableSpan cs) {
        ss.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * For each regex match, the span range comes from indexOf of the matched text, so end = start
     * + length. For example, a match at 10 of length 7 gives 10 to 17. Empty matches are skipped.
     */
    private void setKeyworkClickable(TextView tv, SpannableString ss, Pattern pat, ClickableSpan cs) {
        Matcher mat = pat.matcher(ss.toString());
        while (mat.find()) {
            String key = mat.group();

            if (!"".equals(key)) {
                int start = ss.toString().indexOf(key);
                int end = start + key.length();

                setClickTextView(tv, ss, start, end, cs);
            }
        }
    }
}
