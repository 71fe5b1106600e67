package com.apps.uroshika.simplemidiplayer;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each FileInfo of a list as a row with its name.
 */
public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {

    public FileInfoArrayAdapter(Context context, List<FileInfo> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
    }
}
