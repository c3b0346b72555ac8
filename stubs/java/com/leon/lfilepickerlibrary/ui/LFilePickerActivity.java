// Stand-in for the LFilePicker library (com.leon:lfilepickerlibrary): the file-browsing screen.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the current folder: an "up" row (when there is a parent), an optional "select this
 * folder" row in folder mode, then sub-folders and the files that pass the extension filter.
 * Tapping a folder enters it; tapping a file returns RESULT_OK with its path in "paths".
 */
public class LFilePickerActivity extends Activity {
    public static final String EXTRA_START_PATH = "path";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CHOOSE_FILE = "chooseMode";
    public static final String EXTRA_FILTER = "fileFilter";
    public static final String RESULT_PATHS = "paths";

    private static final String UP_ROW = "\u2191 ..";
    private static final String SELECT_FOLDER_ROW = "\u2714 [select this folder]";

    private File current;
    private String[] filter;
    private boolean chooseFile;
    private final List<File> rowFiles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        filter = in.getStringArrayExtra(EXTRA_FILTER);
        chooseFile = in.getBooleanExtra(EXTRA_CHOOSE_FILE, true);
        String title = in.getStringExtra(EXTRA_TITLE);
        String start = in.getStringExtra(EXTRA_START_PATH);
        current = start != null && !start.isEmpty() ? new File(start) : Environment.getExternalStorageDirectory();
        // a start folder that does not exist opens the nearest existing folder above it
        while (current != null && !current.isDirectory()) current = current.getParentFile();
        if (current == null) current = Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(this);
        titleView.setText(title != null ? title : "");
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad, pad, pad, pad / 2);
        root.addView(titleView);
        if (title != null) setTitle(title);
        pathView = new TextView(this);
        pathView.setPadding(pad, 0, pad, pad / 2);
        root.addView(pathView);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onRowClicked(position));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        load();
    }

    private boolean passesFilter(File f) {
        if (filter == null || filter.length == 0) return true;
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : filter) {
            if (ext != null && name.endsWith(ext.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private void load() {
        rowFiles.clear();
        List<String> labels = new ArrayList<>();
        File parent = current.getParentFile();
        if (parent != null) {
            rowFiles.add(parent);
            labels.add(UP_ROW);
        }
        if (!chooseFile) {
            rowFiles.add(current);
            labels.add(SELECT_FOLDER_ROW);
        }
        File[] children = current.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File f : children) {
                if (f.getName().startsWith(".")) continue;
                if (f.isDirectory()) {
                    rowFiles.add(f);
                    labels.add(f.getName() + "/");
                } else if (chooseFile && passesFilter(f)) {
                    rowFiles.add(f);
                    labels.add(f.getName());
                }
            }
        }
        pathView.setText(current.getAbsolutePath());
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private void onRowClicked(int position) {
        if (position < 0 || position >= rowFiles.size()) return;
        File f = rowFiles.get(position);
        String label = adapter.getItem(position);
        if (SELECT_FOLDER_ROW.equals(label) || (f.isFile() && chooseFile)) {
            finishWith(f);
        } else if (f.isDirectory()) {
            current = f;
            load();
        }
    }

    private void finishWith(File chosen) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(chosen.getAbsolutePath());
        Intent result = new Intent();
        result.putStringArrayListExtra(RESULT_PATHS, paths);
        setResult(RESULT_OK, result);
        finish();
    }
}
