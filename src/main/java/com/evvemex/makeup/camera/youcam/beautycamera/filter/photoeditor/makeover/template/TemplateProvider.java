package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class TemplateProvider extends ContentProvider
{
    public static Uri buildUri(FileType type, String fileName)
    {
        return Uri.parse("content://" + Authority.getAuthority() + "/" + type.path + fileName);
    }

    private static String resolveFilePath(Uri uri)
    {
        String fileName = uri.getLastPathSegment();

        // The match code is the FileType ordinal registered in Authority. openFile has already
        // rejected a URI matching no pattern (-1).
        switch(FileType.values()[Authority.URI_MATCHER.match(uri)])
        {
            case CONTENT_ZIP:
                return ContentZipStore.contentZipPath(fileName);
            case DETAILS_IMAGE:
                return LookExporter.lookDetailsPath(fileName);
            case SOURCE_IMAGE:
                return LookExporter.imagePath(fileName);
            default:
                throw new AssertionError("Dead code");
        }
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * Rejects names containing a slash or the platform separator, and the exact names "." and
     * ".."; a null name passes and is left to the matcher check.
     */
    private static boolean isSingleFileName(String fileName)
    {
        return fileName == null || (!fileName.contains("/") && !fileName.contains(File.separator) && !fileName.equals("..") && !fileName.equals("."));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Both checks must pass before resolveFilePath runs, because it indexes FileType.values()
        // with the match code and would fail on -1.
        if (!isSingleFileName(uri.getLastPathSegment()) || Authority.URI_MATCHER.match(uri) < 0)
        {
            throw new FileNotFoundException("Invalid file name: " + uri);
        }

        // The requested mode is ignored.
        return ParcelFileDescriptor.open(new File(resolveFilePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    public enum FileType
    {
        /**
         * Locale.US keeps the lower-casing the same on every device locale.
         */
        CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
        DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
        SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/");

        private final String path;

        FileType(String path)
        {
            this.path = path;
        }

        /**
         * Registers path followed by "*" so any final segment matches, with the ordinal as match
         * code; resolveFilePath turns that code back through values(), so both sides follow the
         * constant order.
         */
        void register(UriMatcher uriMatcher)
        {
            uriMatcher.addURI(Authority.getAuthority(), path + "*", ordinal());
        }
    }

    private static final class Authority
    {
        /**
         * NO_MATCH is the code returned for the root, which is also what match returns when
         * nothing matches.
         */
        private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        private static final String AUTHORITY = Globals.getInstance().getString(R.string.template_provider_authorities);
        /**
         * Static initializers run in textual order, so AUTHORITY is set before this block
         * registers patterns with it; moving the block above that field would pass a null
         * authority to addURI.
         */
        static
        {
            for (FileType type : FileType.values())
            {
                type.register(URI_MATCHER);
            }
        }

        static String getAuthority()
        {
            return AUTHORITY;
        }
    }
}
