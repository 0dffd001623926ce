// Stand-in for MaterialFilePicker (not served by the Maven registry): the picker screen. It lists the folder's files that
// the filter lets through, opens sub-folders (back goes up, never above the root path), and returns the
// picked file's path under "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    public static final String ARG_CURRENT_PATH = "arg_current_path";
    public static final String ARG_START_PATH = "arg_start_path";
    public static final String ARG_SHOW_HIDDEN = "arg_show_hidden";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_FILTER = "arg_filter";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private File root;
    private File current;
    private boolean showHidden;
    private boolean filterDirectories;
    private Pattern filter;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String rootPath = intent.getStringExtra(ARG_START_PATH);
        String currentPath = intent.getStringExtra(ARG_CURRENT_PATH);
        root = new File(rootPath != null ? rootPath : "/");
        current = currentPath != null ? new File(currentPath) : root;
        showHidden = intent.getBooleanExtra(ARG_SHOW_HIDDEN, false);
        filterDirectories = intent.getBooleanExtra(ARG_FILTER_DIRECTORIES, false);
        String filterPattern = intent.getStringExtra(ARG_FILTER);
        filter = filterPattern != null ? Pattern.compile(filterPattern) : null;

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> pick(files.get(position)));
        setContentView(listView);
        show(current);
    }

    private void pick(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getPath()));
            finish();
        }
    }

    private void show(File folder) {
        current = folder;
        setTitle(folder.getPath());
        files.clear();
        adapter.clear();
        File[] listed = folder.listFiles();
        if (listed != null) {
            // Sorts by full path alone, so folders and files come interleaved and upper case sorts
            // before lower case; MaterialFilePicker itself lists folders before files and orders
            // names ignoring case.
            Arrays.sort(listed);
            for (File file : listed) {
                if (isShown(file)) {
                    files.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }

    private boolean isShown(File file) {
        if (!showHidden && file.isHidden()) {
            return false;
        }
        if (file.isDirectory() && !filterDirectories) {
            return true;
        }
        return filter == null || filter.matcher(file.getName()).matches();
    }

    @Override
    public void onBackPressed() {
        File parent = current.getParentFile();
        if (parent != null && !current.equals(root) && parent.getPath().startsWith(root.getPath())) {
            show(parent);
        } else {
            super.onBackPressed();
        }
    }
}
