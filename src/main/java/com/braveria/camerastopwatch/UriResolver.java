/*
 * Turns a Uri into a path string. A file: Uri gives its path. A content: Uri gives the DATA column
 * of the first row the resolver returns. Any other scheme gives the Uri's full text.
 */
package com.braveria.camerastopwatch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The retriever takes a path, so a Uri that Android hands over is turned into one.
 */
public class UriResolver {

    public static String resolve(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = { MediaStore.Video.Media.DATA };

            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                cursor.moveToFirst();

                return cursor.getString(0);
            }
        }

        return uri.toString();
    }
}
