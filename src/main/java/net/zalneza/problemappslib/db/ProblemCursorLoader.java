/*
 * Looks up one problem row in table TR, matching sku against column k and problem number against
 * column i. readFirstProblem moves the cursor to the first row and hands it to the subclass's
 * parseProblem. It closes the cursor whatever the outcome.
 */
package net.zalneza.problemappslib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import net.zalneza.commonlib.ErrorLogger;
import net.zalneza.problemappslib.Problem;

public abstract class ProblemCursorLoader<TProblem extends Problem> {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "ProblemCursorLoader";

    private SQLiteDatabase database;

    public TProblem loadProblem(int sku, int problemNumber) {

        Cursor cursor = database.query(
                "TR",
                null,
                "k = ? AND i = ?",
                new String[]{"" + sku, "" + problemNumber},
                null,
                null,
                null);

        return readFirstProblem(cursor);
    }

    private TProblem readFirstProblem(Cursor cursor) {

        try {
            // An empty result gives null, and only the first row is ever parsed.
            if (!cursor.moveToFirst()) return null;

            return parseProblem(cursor);
        } catch (IOException e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
            // A parse failure is logged and also reported as null, so callers cannot tell it from
            // a missing problem.
            return null;
        } finally {
            cursor.close();
        }
    }

    protected abstract TProblem parseProblem(Cursor cursor) throws IOException;
}
