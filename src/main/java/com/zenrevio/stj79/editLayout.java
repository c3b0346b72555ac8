/*
 * Wraps a caller-supplied EditText in a vertical LinearLayout with side margins, after capping its
 * length, giving it a small hint and, when acceptedChars is not null, limiting typed characters to
 * that set.
 */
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

@SuppressLint("ViewConstructor")
public class editLayout extends LinearLayout
{
    public editLayout(Context context,EditText et,String acceptedChars,String tips,int maxLength) {
        super(context);
        //设置最大输入框
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        SpannableString hint = new SpannableString(tips);//定义hint的值
        AbsoluteSizeSpan hintSize = new AbsoluteSizeSpan(12,true);//设置字体大小 true表示单位是sp
        // The span covers the whole hint, from index 0 to its length.
        hint.setSpan(hintSize, 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.setHint(new SpannedString(hint));
        //限制只能输入特定字符
        if(acceptedChars!=null)
            et.setKeyListener(new DigitsKeyListener() {
                // Only characters in acceptedChars can be typed. When acceptedChars is null, the
                // EditText keeps its own key listener and takes any character.
                @Override
                public int getInputType() {
                    return EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ;
                }
                @Override
                @NonNull
                protected char[] getAcceptedChars() {
                    return acceptedChars.toCharArray();
                }
            });
        //布局
        this.setOrientation(VERTICAL);
        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 50 on the left and right, none on the top and bottom.
        params.setMargins(50, 0, 50, 0);
        // addView throws IllegalStateException if et already has a parent, so each EditText can be
        // wrapped only once.
        this.addView(et, params);
    }
}
