// Stand-in for the LovelyDialog library (com.yarolegovich:lovely-dialog): shared base of its dialogs.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/** Coloured header with an icon, then title, message and whatever the subclass adds below. */
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {
    protected final Context context;
    protected final LinearLayout root;
    protected final LinearLayout topView;
    protected final ImageView iconView;
    protected final TextView titleView;
    protected final TextView messageView;
    /** Area under the message where subclasses put their controls. */
    protected final LinearLayout footer;
    private boolean cancelable = true;
    private AlertDialog dialog;

    protected AbsLovelyDialog(Context context) {
        this.context = context;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        topView = new LinearLayout(context);
        topView.setGravity(Gravity.CENTER);
        topView.setPadding(dp(16), dp(16), dp(16), dp(16));
        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        topView.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(topView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), dp(8));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        titleView.setVisibility(View.GONE);
        content.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(0, dp(8), 0, 0);
        messageView.setVisibility(View.GONE);
        content.addView(messageView);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), 0, dp(16), dp(8));
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    protected int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    public T setTopColorRes(int colorRes) {
        topView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    public T setIcon(int iconRes) {
        iconView.setImageResource(iconRes);
        iconView.setVisibility(View.VISIBLE);
        return self();
    }

    public T setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public T setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return self();
    }

    public T setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public T setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
        return self();
    }

    /** Builds the dialog (once) without showing it. */
    public Dialog create() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setView(root)
                    .setCancelable(cancelable)
                    .create();
        }
        return dialog;
    }

    public Dialog show() {
        Dialog d = create();
        d.show();
        return d;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /** A flat button that runs the listener (if any) and then closes the dialog. */
    protected Button makeButton(CharSequence text, View.OnClickListener listener) {
        Button b = new Button(context, null, android.R.attr.borderlessButtonStyle);
        b.setText(text);
        b.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dismiss();
        });
        return b;
    }
}
