package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn as one cell of a table: the text is drawn as usual and a thin border is drawn
 * around the whole view, so cells laid side by side form the grid lines.
 */
@SuppressLint("AppCompatCustomView")
public class MyTableTextView extends TextView {

    private final Paint borderPaint = new Paint();

    public MyTableTextView(Context context) {
        super(context);
        initBorder();
    }

    public MyTableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBorder();
    }

    private void initBorder() {
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the rectangle, so it is drawn half a pixel inside the edges.
        canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, borderPaint);
    }
}
