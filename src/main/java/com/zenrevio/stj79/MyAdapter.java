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

/**
 * Raw ArrayAdapter for the plain menu lists (About and the parameter pages): every item must be a
 * MyAdapter.LinkMain, or the cast in getView throws ClassCastException. Each row shows only the
 * icon and the name.
 */
public class MyAdapter extends ArrayAdapter {

    public MyAdapter(Context context, int resource, List<LinkMain> objects) {
        super(context, resource, objects);
    }

    public static class LinkMain {
        private final int linkIcon;
        private final String linkName;

        /**
         * icon is a drawable or mipmap resource id, passed to setImageResource. Every caller passes
         * empty strings for x and y, and the row has no place for them, so they are not kept.
         */
        public LinkMain(int icon, String name, String x, String y) {
            this.linkIcon = icon;
            this.linkName = name;
        }

        public int getIcon() {
            return linkIcon;
        }

        public String getName() {
            return linkName;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LinkMain linkMain = (LinkMain) getItem(position);
        // A fresh row is inflated on every call and convertView is never reused, which is why the
        // ViewHolder lint warning is suppressed.
        @SuppressLint("ViewHolder") View view = LayoutInflater.from(getContext()).inflate(R.layout.items,
                null);

        // Both ids must exist in items, otherwise findViewById returns null.
        ImageView imageIcon = view.findViewById(R.id.itemIcon);
        TextView tvName = view.findViewById(R.id.itemName);

        assert linkMain != null;
        imageIcon.setImageResource(linkMain.getIcon());
        tvName.setText(linkMain.getName());

        return view;
    }
}
