/*
 * Clickable text span that hands both its tap and its drawing style to an OnTextviewClickListener,
 * so callers choose colour, underline and action.
 */
package com.zenrevio.stj79.licence;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class WeiboClickSpan extends ClickableSpan {

    /**
     * Set once in the constructor; a null listener would fail on the first draw or tap.
     */
    private OnTextviewClickListener mListener;
    public WeiboClickSpan(OnTextviewClickListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        mListener.clickTextView();
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        mListener.setStyle(ds);
    }

}
