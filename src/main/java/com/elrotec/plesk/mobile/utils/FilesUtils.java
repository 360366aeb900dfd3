/*
 * Moves content between Android content Uris and Java I/O. It can read a Uri's whole content into
 * a String, replace its content with a String, or copy it into a temporary File named after the
 * Uri's display name. Each public method opens its descriptor or stream through the Context's
 * ContentResolver and closes what it opened in finally. Every exception is swallowed, so callers
 * see failure only as an empty or partial String, false, or null. createFileFromUri works through
 * getFileName, then splitNameAndExtension, then copy.
 */
package com.elrotec.plesk.mobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FilesUtils {

    /**
     * Reads characters until read returns -1. On any failure it returns whatever was appended so
     * far, which is empty if the open itself failed.
     */
    public static String readDataFromUri(Context context, Uri uri) {
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        int n;
        FileReader reader = null;

        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            reader = new FileReader(fileDescriptor);

            do {
                // Each call fills at most the first 1000 chars of buffer. The chars read are
                // appended, and -1 ends the loop.
                n = reader.read(buffer, 0, 1000);
                if (n >= 0) {
                    stringBuilder.append(buffer, 0, n);
                }
            } while (n >= 0);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Replaces the content through mode "wt", which truncates. Returns false on any failure,
     * including a null data string.
     */
    public static boolean writeToFile(Context context, Uri uri, String data) {
        FileWriter writer = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "wt");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            writer = new FileWriter(fileDescriptor);
            // A null data throws here, and the catch turns that into the false return.
            writer.write(data);
            writer.flush();
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no file name can be derived. It also returns null when createTempFile
     * throws, for example on a prefix shorter than three characters, because tempFile is still
     * null when the catch runs. Once the temp file exists it is returned even if copying stopped
     * early, since copy swallows its own IOException.
     */
    public static File createFileFromUri(Context context, Uri uri) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        File tempFile = null;
        try {
            // The stream is opened before the name lookup, so the finally block must still close
            // it on the early null return.
            inputStream = context.getContentResolver().openInputStream(uri);
            String fileName = getFileName(context, uri);
            if (fileName == null)
                return null;
            String[] nameAndExt = splitNameAndExtension(fileName);
            tempFile = File.createTempFile(nameAndExt[0], nameAndExt[1]);
            // The file is deleted only when the VM exits, so until then the caller owns it and may
            // delete it sooner.
            tempFile.deleteOnExit();
            outputStream = new FileOutputStream(tempFile);
            // A null stream from the resolver leaves an empty temp file, and that file is still
            // returned.
            if (inputStream != null) {
                copy(inputStream, outputStream);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return tempFile;
    }

    /**
     * Splits at the last dot and keeps the dot with the extension. For example, "archive.tar.gz"
     * gives {"archive.tar", ".gz"}, and a name without a dot gives the whole name plus an empty
     * suffix.
     */
    private static String[] splitNameAndExtension(String fileName) {
        int lastDot = fileName.lastIndexOf(".");
        String[] partsOfName = new String[2];
        partsOfName[0] = (lastDot) == -1 ? fileName : fileName.substring(0, lastDot);
        partsOfName[1] = (lastDot) == -1 ? "" : fileName.substring(lastDot);
        return partsOfName;
    }

    /**
     * For content Uris it prefers the provider's DISPLAY_NAME. Otherwise, or when the query yields
     * nothing, it falls back to the path from its last slash onward, slash included, or the whole
     * path if it has no slash. It returns null for a null Uri or one without a path.
     */
    private static String getFileName(Context context, Uri uri) {
        String result = null;

        if (uri == null)
            return null;

        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result == null ? -1 : result.lastIndexOf("/");
            if (cut != -1) {
                result = result.substring(cut);
            }
        }
        return result;
    }

    /**
     * Copies in 4096-byte chunks until EOF. An IOException stops the copy silently, and neither
     * stream is closed here; closing them stays the caller's job.
     */
    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;

        try {
            while (true) {
                read = in.read(buffer);

                if (EOF == read) {
                    break;
                }

                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
        }
    }

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
}
