// Stand-in for the TastyToast library (com.sdsmdg:tastytoast): coloured toasts by message type.
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class TastyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    /** Background colour that tells the message types apart. */
    static int colorFor(int type) {
        switch (type) {
            case SUCCESS: return Color.parseColor("#4CAF50");
            case WARNING: return Color.parseColor("#FF9800");
            case ERROR:   return Color.parseColor("#F44336");
            case INFO:    return Color.parseColor("#2196F3");
            default:      return Color.parseColor("#616161");
        }
    }

    /** Builds the toast, shows it and returns it. */
    public static Toast makeText(Context context, String msg, int length, int type) {
        Toast toast = Toast.makeText(context, msg, length == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        float dp = context.getResources().getDisplayMetrics().density;
        // Unlike TastyToast, whose toast carries an animated icon for each type, this stub shows
        // only the text on a coloured rounded background.
        TextView view = new TextView(context);
        view.setText(msg);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setGravity(Gravity.CENTER);
        int padH = (int) (16 * dp), padV = (int) (10 * dp);
        view.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(colorFor(type));
        bg.setCornerRadius(8 * dp);
        view.setBackground(bg);
        toast.setView(view);
        toast.show();
        return toast;
    }
}
