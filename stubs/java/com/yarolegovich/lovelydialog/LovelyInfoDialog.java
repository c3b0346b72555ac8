// Stand-in for the LovelyDialog library (com.yarolegovich:lovely-dialog): info dialog with OK and optional "don't show again".
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class LovelyInfoDialog extends AbsLovelyDialog<LovelyInfoDialog> {
    private static final String STORAGE = "ld_dont_show";
    private static final int NOT_SHOWING = -1;

    private final CheckBox dontShowAgain;
    private int infoDialogId = NOT_SHOWING;

    public LovelyInfoDialog(Context context) {
        super(context);
        dontShowAgain = new CheckBox(context);
        dontShowAgain.setText("Don't show again");
        dontShowAgain.setVisibility(View.GONE);
        footer.addView(dontShowAgain);
        Button ok = makeButton(context.getString(android.R.string.ok), v -> {
            if (infoDialogId != NOT_SHOWING && dontShowAgain.isChecked()) {
                storage().edit().putBoolean(String.valueOf(infoDialogId), false).apply();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        footer.addView(ok, lp);
    }

    private SharedPreferences storage() {
        return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    /** Shows the "don't show again" box; once it is ticked and confirmed, dialogs with this key stay hidden. */
    public LovelyInfoDialog setNotShowAgainOptionEnabled(int key) {
        infoDialogId = key;
        dontShowAgain.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyInfoDialog setNotShowAgainOptionChecked(boolean checked) {
        dontShowAgain.setChecked(checked);
        return this;
    }

    @Override
    public Dialog show() {
        if (infoDialogId != NOT_SHOWING && !storage().getBoolean(String.valueOf(infoDialogId), true)) {
            return create();
        }
        return super.show();
    }
}
