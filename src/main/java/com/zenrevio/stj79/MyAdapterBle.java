/*
 * ArrayAdapter that lists BLE devices. Each LinkMain holds an icon resource id plus name, address
 * and state text. getView inflates R.layout.items_bluetooth for the row and copies those four
 * values into its image view and three text views. convertView is never reused, so every call
 * inflates a fresh row.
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

public class MyAdapterBle extends ArrayAdapter {

    public MyAdapterBle(Context context, int resource, List<LinkMain> objects) {
        super(context, resource, objects);
    }

    /**
     * Immutable row record; the adapter reads it only through the getters.
     */
    public static class LinkMain {
        private final int bleIcon;
        private final String bleName;
        private final String bleAddress;
        private final String bleState;

        public LinkMain(int icon, String name, String address, String state) {
            this.bleIcon = icon;
            this.bleName = name;
            this.bleAddress = address;
            this.bleState = state;
        }

        public int getIcon() {
            return bleIcon;
        }

        public String getName() {
            return bleName;
        }

        public String getAddress() {
            return bleAddress;
        }

        public String getState() {
            return bleState;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The adapter is raw, so getItem returns Object and needs this cast; any non-LinkMain item
        // in the list throws ClassCastException here.
        LinkMain linkMain = (LinkMain) getItem(position);
        // Inflating with a null parent drops the layout parameters declared on the row layout's
        // root.
        @SuppressLint("ViewHolder") View view = LayoutInflater.from(getContext()).inflate(R.layout.items_bluetooth,
                null);


        ImageView imageIcon = view.findViewById(R.id.bleIcon);
        TextView tvName = view.findViewById(R.id.bleName);
        TextView tvInfo = view.findViewById(R.id.bleAddress);
        TextView tvState = view.findViewById(R.id.bleState);

        // assert only checks when assertions are enabled; otherwise a null item fails on the next
        // line with NullPointerException.
        assert linkMain != null;
        imageIcon.setImageResource(linkMain.getIcon());
        tvName.setText(linkMain.getName());
        tvInfo.setText(linkMain.getAddress());
        tvState.setText(linkMain.getState());

        return view;
    }
}
