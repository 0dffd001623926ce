// Stand-in for MaterialFilePicker (not served by the Maven registry): the builder that opens the picker screen for result.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {

    private Activity activity;
    private boolean showHidden;
    private String path;
    private String rootPath;
    private boolean filterDirectories;
    private int requestCode;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean show) {
        showHidden = show;
        return this;
    }

    public MaterialFilePicker withPath(String path) {
        this.path = path;
        return this;
    }

    public MaterialFilePicker withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern pattern) {
        filter = pattern;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_CURRENT_PATH, path);
        intent.putExtra(FilePickerActivity.ARG_START_PATH, rootPath);
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, showHidden);
        intent.putExtra(FilePickerActivity.ARG_FILTER_DIRECTORIES, filterDirectories);
        if (filter != null) {
            intent.putExtra(FilePickerActivity.ARG_FILTER, filter.pattern());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
