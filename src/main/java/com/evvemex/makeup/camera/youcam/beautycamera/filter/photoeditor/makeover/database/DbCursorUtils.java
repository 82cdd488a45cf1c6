package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDbTransaction;
import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.concurrent.Callable;

/** Cursor and transaction helpers for the DAOs. */
public final class DbCursorUtils {
    private static final String TAG = "DbCursorUtils";

    /** A transaction body that may throw. */
    public interface Body {
        void run() throws Exception;
    }

    private DbCursorUtils() {
    }

    /** True when the cursor exists and now sits on its first row. */
    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /** Joins the values as escaped SQL string literals for an IN (...) clause. */
    public static String toInClause(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(DatabaseUtils.sqlEscapeString(value));
        }
        return sb.toString();
    }

    public static void runInTransaction(SQLiteDatabase db, Body body, YMKDbTransaction.Source source) {
        callInTransaction(db, () -> {
            body.run();
            return null;
        }, source);
    }

    /** Runs the call in one transaction, committed only when it returns; a failure rolls back and is rethrown unchecked. */
    public static <T> T callInTransaction(SQLiteDatabase db, Callable<T> call, YMKDbTransaction.Source source) {
        db.beginTransaction();
        try {
            T result = call.call();
            db.setTransactionSuccessful();
            return result;
        } catch (RuntimeException e) {
            Log.e(TAG, "transaction failed: " + source, e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "transaction failed: " + source, e);
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }
}
