// Stand-in for the CySwitch library (cn.icheny.view.CySwitch): an on/off switch view with its own listener type.
package cn.icheny.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Switch;

/** A tap anywhere on the view flips it; the listener hears every change of state. */
public class CySwitch extends FrameLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CySwitch switchView, boolean isChecked);
    }

    private final Switch track;
    private OnCheckedChangeListener listener;

    public CySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        track = new Switch(context);
        // The inner switch only draws; the whole view takes the clicks.
        track.setClickable(false);
        track.setFocusable(false);
        track.setOnCheckedChangeListener((b, checked) -> {
            if (listener != null) listener.onCheckedChanged(this, checked);
        });
        addView(track, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true; // touches go to this view, which toggles on click
    }

    @Override
    public boolean performClick() {
        track.toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
