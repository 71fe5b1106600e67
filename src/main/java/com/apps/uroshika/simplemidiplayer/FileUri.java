package com.apps.uroshika.simplemidiplayer;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file to open: its uri and the name to show, which defaults to the uri's last path segment.
 */
public class FileUri {

    private Uri mUri;
    private String mName;

    public FileUri(Uri uri, String name) {
        mUri = uri;
        mName = name;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Reads every byte behind the uri through the content resolver.
     *
     * @return the data, or null when it cannot be read
     */
    public byte[] getData(Context context) {
        try {
            InputStream inStream = context.getContentResolver().openInputStream(mUri);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int size;
            while (-1 != (size = inStream.read(buf))) {
                outStream.write(buf, 0, size);
            }
            inStream.close();
            return outStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return (mName != null) ? mName : mUri.getLastPathSegment();
    }
}
