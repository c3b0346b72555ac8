// Stand-in for the LFilePicker library (com.leon:lfilepickerlibrary): builder that opens the file picker.
package com.leon.lfilepickerlibrary;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

/** Opens {@link LFilePickerActivity}; the result comes back to the fragment with extra "paths". */
public class LFilePicker {
    private Fragment supportFragment;
    private int requestCode;
    private String startPath;
    private String title;
    private boolean chooseMode = true;
    private String[] fileFilter;

    public LFilePicker withSupportFragment(Fragment fragment) {
        this.supportFragment = fragment;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String path) {
        this.startPath = path;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    /** true: pick a file; false: pick a folder. */
    public LFilePicker withChooseMode(boolean chooseFile) {
        this.chooseMode = chooseFile;
        return this;
    }

    /** One file is picked at a time here. */
    public LFilePicker withMutilyMode(boolean multi) {
        return this;
    }

    /** Icon choices of the original UI; this list has no icons, so they are not used. */
    public LFilePicker withBackIcon(int backStyle) {
        return this;
    }

    public LFilePicker withIconStyle(int style) {
        return this;
    }

    public LFilePicker withFileFilter(String[] filter) {
        this.fileFilter = filter;
        return this;
    }

    public void start() {
        if (supportFragment == null || supportFragment.getActivity() == null) {
            throw new IllegalStateException("LFilePicker needs an attached fragment (withSupportFragment)");
        }
        Intent intent = new Intent(supportFragment.getActivity(), LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath);
        intent.putExtra(LFilePickerActivity.EXTRA_TITLE, title);
        intent.putExtra(LFilePickerActivity.EXTRA_CHOOSE_FILE, chooseMode);
        intent.putExtra(LFilePickerActivity.EXTRA_FILTER, fileFilter);
        supportFragment.startActivityForResult(intent, requestCode);
    }
}
