package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.DigitsKeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Wraps the given EditText in a vertical layout with a length cap and a 12sp hint.
 */
@SuppressLint("ViewConstructor")
public class editLayout extends LinearLayout
{
    public editLayout(Context context,EditText et,String regular,String tips,int maxIn) {
        super(context);
        //设置最大输入框
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxIn)});
        SpannableString ss_id = new SpannableString(tips);//定义hint的值
        AbsoluteSizeSpan ass_id = new AbsoluteSizeSpan(12,true);//设置字体大小 true表示单位是sp
        ss_id.setSpan(ass_id, 0, ss_id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.setHint(new SpannedString(ss_id));
        //限制只能输入特定字符
        if(regular!=null)
            et.setKeyListener(new DigitsKeyListener() {
                // Only characters in regular can be typed. When regular is null, the EditText
                // keeps its own key listener and takes any character.
                @Override
                public int getInputType() {
                    return EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ;
                }
                @Override
                @NonNull
                protected char[] getAcceptedChars() {
                    return regular.toCharArray();
                }
            });
        //布局
        this.setOrientation(VERTICAL);
        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp.
        params.setMargins(50, 0, 50, 0);
        this.addView(et, params);
    }
}
