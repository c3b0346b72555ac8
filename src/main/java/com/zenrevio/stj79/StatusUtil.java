package com.zenrevio.stj79;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Status bar styling shared by the screens that draw their own toolbar.
 */
public class StatusUtil {

    /**
     * Colours the status bar with colorPrimaryDark so it matches the toolbar below it.
     * setStatusBarColor needs API 21, which is the app's minimum.
     */
    public static void initStatusView(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }
}
