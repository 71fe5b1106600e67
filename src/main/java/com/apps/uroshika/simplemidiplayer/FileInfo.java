package com.apps.uroshika.simplemidiplayer;

import java.io.File;

/**
 * One entry of a file list: the name shown in the row and the file it stands for. Folders sort
 * before files, then names sort ignoring case.
 */
public class FileInfo implements Comparable<FileInfo> {

    private String mName;
    private File mFile;

    public FileInfo(String name, File file) {
        mName = name;
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public int compareTo(FileInfo another) {
        if (mFile.isDirectory() != another.mFile.isDirectory()) {
            return mFile.isDirectory() ? -1 : 1;
        }
        return mName.compareToIgnoreCase(another.mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
