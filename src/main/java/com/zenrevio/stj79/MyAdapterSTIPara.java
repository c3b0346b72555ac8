/*
 * ArrayAdapter that lists parameter entries. Each LinkMain holds an icon resource id plus name,
 * tips and value text. getView inflates R.layout.items_sti_parameter for the row and copies those
 * four values into its image view and three text views. convertView is never reused, so each call
 * builds a new row.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class MyAdapterSTIPara extends ArrayAdapter {

    public MyAdapterSTIPara(Context context, int resource, List<LinkMain> objects) {
        super(context, resource, objects);
    }

    /**
     * Immutable row record, read by getView only through its getters.
     */
    public static class LinkMain {
        private final int paraIcon;
        private final String paraName;
        private final String paraTips;
        private final String paraValue;

        public LinkMain(int icon, String name, String tips, String value) {
            this.paraIcon = icon;
            this.paraName = name;
            this.paraTips = tips;
            this.paraValue = value;
        }

        public int getIcon() {
            return paraIcon;
        }

        public String getName() {
            return paraName;
        }

        public String getTips() {
            return paraTips;
        }

        public String getValue() {return paraValue;}

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The raw ArrayAdapter returns Object, so this cast throws ClassCastException if the list
        // holds anything but LinkMain.
        LinkMain linkeMain = (LinkMain) getItem(position);
        // A null parent means the root layout parameters of the row layout are not applied.
        @SuppressLint("ViewHolder") View view = LayoutInflater.from(getContext()).inflate(R.layout.items_sti_parameter,
                null);

        ImageView imageIcon = view.findViewById(R.id.paraIcon);

        TextView tvName = view.findViewById(R.id.paraName);
        TextView tvTips = view.findViewById(R.id.paraTips);
        TextView tvValue = view.findViewById(R.id.paraValue);

        // With assertions disabled this check does nothing, and a null item fails at the next line
        // instead.
        assert linkeMain != null;
        imageIcon.setImageResource(linkeMain.getIcon());
        tvName.setText(linkeMain.getName());
        tvTips.setText(linkeMain.getTips());
        tvValue.setText(linkeMain.getValue());

        return view;
    }
}
