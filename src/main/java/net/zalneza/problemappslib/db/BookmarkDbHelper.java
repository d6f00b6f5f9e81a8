/*
 * Defines a single Bookmarks table keyed by sku and problem number, and offers a lookup, an insert
 * and a delete on it. Every call opens the database through SQLiteOpenHelper. An upgrade discards
 * all stored bookmarks and recreates the table.
 */
package net.zalneza.problemappslib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import net.zalneza.problemappslib.db.model.Bookmark;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "BookmarkDbHelper";

    protected BookmarkDbHelper() {
        super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The composite primary key allows one bookmark per sku and problem number, and the NOT
        // NULL columns require the defaults filled in by toContentValues.
        String sql =
                "CREATE TABLE Bookmarks (" +
                        "bk_date INTEGER NOT NULL," +
                        "sku INTEGER NOT NULL," +
                        "problem_number INTEGER NOT NULL," +
                        "title TEXT NOT NULL DEFAULT ''," +
                        "memo TEXT NOT NULL DEFAULT ''," +
                        "tag INTEGER NOT NULL DEFAULT 0," +
                        "PRIMARY KEY(sku, problem_number)" +
                        ")";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old table is dropped, so any version change loses every existing bookmark.
        db.execSQL("DROP TABLE IF EXISTS Bookmarks");
        onCreate(db);
    }

    public boolean isBookmarked(int sku, int problemNumber) {

        Cursor cursor = getReadableDatabase().query(
                "Bookmarks",
                new String[] { "sku" },
                "sku = ? AND problem_number = ?",
                new String[] { "" + sku, "" + problemNumber },
                null,
                null,
                null);

        try {
            // True if at least one matching row exists; the cursor is closed on every path.
            return cursor.moveToNext();
        }
        finally {
            cursor.close();
        }
    }

    public boolean addBookmark(Bookmark bookmark) {
        long rowId = getWritableDatabase().insert("Bookmarks", null, toContentValues(bookmark));
        // insert returns -1 on failure, for example a duplicate key, so adding the same sku and
        // problem number twice gives false.
        return 0 < rowId;
    }

    public boolean removeBookmark(int sku, int problemNumber) {
        int count = getWritableDatabase().delete(
                "Bookmarks",
                "sku = ? AND problem_number = ?",
                new String[] { "" + sku, "" + problemNumber });
        // False when no bookmark matched.
        return count > 0;
    }

    private ContentValues toContentValues(Bookmark bm) {

        ContentValues cv = new ContentValues();
        cv.put("sku", bm.sku);
        cv.put("problem_number", bm.problemNumber);
        // The date is the insert time in milliseconds and is never taken from the Bookmark.
        cv.put("bk_date", new Date().getTime());
        // Null title and memo become empty strings to satisfy the NOT NULL columns.
        cv.put("title", bm.title != null ? bm.title : "");
        cv.put("memo", bm.memo != null ? bm.memo : "");
        cv.put("tag", bm.tag);
        return cv;
    }
}
