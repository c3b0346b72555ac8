/*
 * Callbacks a clickable text span uses to style its text and handle a tap.
 */
package com.zenrevio.stj79.licence;

import android.text.TextPaint;

public interface OnTextviewClickListener {
    void setStyle(TextPaint ds);

    void clickTextView();
}
