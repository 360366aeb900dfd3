/*
 * Builds an ACTION_VIEW Intent that lets another app open and edit a local File. getFileUri picks
 * a content or file Uri by API level, getMimeTypeOrDefault derives the type from the path's
 * extension, and read and write Uri grants are added.
 */
package com.elrotec.plesk.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public final class IntentsUtils {
    public static final String MIME_TYPE_TEXT = "text/plain";

    public static Intent getFileEditorIntent(Context context, File file) {

        Uri fileUri = getFileUri(context, file);

        String fileMimeType = getMimeTypeOrDefault(file.getAbsolutePath(), MIME_TYPE_TEXT);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(fileUri, fileMimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Looks up the extension through MimeTypeMap; for example, "/data/page.html" gives
     * "text/html". An extension the map does not know yields defaultMimeType.
     */
    public static String getMimeTypeOrDefault(String fileName, String defaultMimeType) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String type = (extension != null)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                : null;
        return type != null ? type : defaultMimeType;
    }

    /**
     * From API 23 on, returns a FileProvider content Uri under this authority, and FileProvider
     * throws for a file outside its configured paths. Older versions get a plain file Uri.
     */
    private static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return FileProvider.getUriForFile(context, "com.elrotec.plesk.mobile.fileprovider", file);
        else
            return Uri.fromFile(file);
    }
}
