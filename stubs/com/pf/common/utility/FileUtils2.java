package com.pf.common.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stands in for the maker's file helpers: delete (recursively), copy, names and content paths. */
public final class FileUtils2 {
    private FileUtils2() {
    }

    /** Deletes a file or a folder with everything in it; true when nothing is left. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return file.delete();
    }

    public static boolean deleteRecursively(File file) { return delete(file); }
    public static boolean deleteDirectory(File file) { return delete(file); }
    public static boolean deleteFolder(File file) { return delete(file); }
    public static boolean deleteFile(File file) { return delete(file); }

    /** Copies a file, or a folder with everything in it. */
    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot make " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File c : children) {
                    copy(c, new File(to, c.getName()));
                }
            }
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFile(File from, File to) throws IOException {
        copy(from, to);
    }

    /** The file name of a path without its extension. */
    public static String getNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getBaseName(File file) {
        return getNameWithoutExtension(file.getPath());
    }

    /** The file path behind a file: or content: URI, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException noColumn) {
            // the provider has no file path column
        }
        return null;
    }

    public static String getFilePath(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
