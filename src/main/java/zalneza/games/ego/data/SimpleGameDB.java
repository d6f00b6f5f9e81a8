/*
 * Writable SQLite game database with one Games table, created on open when the stored schema
 * version differs. add flattens GameInfo into columns, with komi as tenths and the date as
 * milliseconds, beside the SGF text; query, getById and the pattern search read rows back through
 * readRow. importZip parses each zip entry as one SGF game inside a single transaction, storing
 * the original text while it runs and reporting progress to an optional ImportListener.
 */
package zalneza.games.ego.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.zalneza.commonlib.util.StreamUtils;
import net.zalneza.gogame.lrf.GameInfo;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.SgfCodec;

public class SimpleGameDB extends GameDB {
    /**
     * Told the zip entry count once, then the number of entries handled so far, as throttled by
     * importZip.
     */
    public interface ImportListener {
        void onStart(int totalFiles);

        void onProgressUpdate(int fileIndex);
    }

    /**
     * Any stored version other than this one runs the CREATE TABLE in open(), which keeps a Games
     * table that an earlier version already made.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * True only while importZip runs; add then stores the SGF text as read instead of re-encoding
     * the tree.
     */
    private boolean _useOriginalSgf;
    private ImportListener _importListener;

    protected SimpleGameDB(File file) {
        super(file);
    }

    @Override
    public List<GameDB.ResultRow> query(GameDBQueryParams p) {
        // Player names and the event match as substrings, the names in either colour, the event
        // in any case. Games without a date pass the date range.
        String sqlOrderRandom = p.randomOrder ? "ORDER BY RANDOM()" : "";
        // Pages of 40 from startOffset; the WHERE string also carries ORDER BY and LIMIT, which
        // readRows appends after WHERE.
        String sqlLimit = "LIMIT " + p.startOffset + ",40";
        String sqlWhere =
                "((white_name LIKE ? AND black_name LIKE ?) OR" +
                        " (black_name LIKE ? AND white_name LIKE ?)) AND UPPER(event) LIKE ?" +
                        " AND (game_date IS NULL OR game_date BETWEEN ? AND ?) " + sqlOrderRandom + " " + sqlLimit;

        // Arguments follow the placeholders, with both player patterns given twice for the two
        // colour orders. With player1 "Lee" and an empty player2 the patterns are %Lee% and %%, so
        // a game with Lee on either side matches; dates are milliseconds as add stores them.
        return readRows(sqlWhere, new String[] { "%" + p.player1 + "%",
                "%" + p.player2 + "%",
                "%" + p.player1 + "%",
                "%" + p.player2 + "%",
                "%" + p.event.toUpperCase(Locale.ROOT) + "%",
                Long.toString(p.startDate.getTimeInMillis()),
                Long.toString(p.endDate.getTimeInMillis()) });
    }

    @Override
    protected GameDB.ResultRow readRow(Cursor cursor) {
        GameDB.ResultRow row = new GameDB.ResultRow();
        row.id = cursor.getLong(cursor.getColumnIndex("_id"));
        row.blackName = cursor.getString(cursor.getColumnIndex("black_name"));
        row.whiteName = cursor.getString(cursor.getColumnIndex("white_name"));
        row.event = cursor.getString(cursor.getColumnIndex("event"));
        row.handicap = cursor.getInt(cursor.getColumnIndex("handicap"));
        // Stored tenths: 65 reads as 6.5.
        row.komi = cursor.getInt(cursor.getColumnIndex("komi")) / 10.0;
        row.result = cursor.getString(cursor.getColumnIndex("result"));
        row.sgf = cursor.getString(cursor.getColumnIndex("sgf"));
        return row;
    }

    @Override
    public GameDB.ResultRow getById(long id) {
        // Returns null when no game has this id.
        Cursor cursor = db.rawQuery("SELECT * FROM Games WHERE _id = ?", new String[] { id + "" });
        GameDB.ResultRow row = null;

        if (cursor.moveToFirst())
            row = readRow(cursor);

        cursor.close();
        return row;
    }

    @Override
    protected SQLiteDatabase open(File file) {
        // Opens writable and creates the file if absent; a new database reports version 0, so it
        // gets the table.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);

        int version = db.getVersion();
        if (version != DATABASE_VERSION) {
            String sql =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_GAMES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "white_name TEXT," +
                            "black_name TEXT," +
                            "game_date INTEGER," +
                            "handicap INTEGER," +
                            "komi INTEGER," +      // komi * 10
                            "result TEXT," +
                            "event TEXT," +
                            "sgf TEXT" +
                            ");";
            db.execSQL(sql);
            db.setVersion(DATABASE_VERSION);
        }

        return db;
    }

    @Override
    public boolean add(GameTree sgf) {
        ContentValues values = new ContentValues();
        GameInfo info = sgf.info;

        values.put("white_name", info.whiteName);
        values.put("black_name", info.blackName);
        // Rounded tenths: 6.5 is stored as 65, 0.75 as 8.
        values.put("komi", (int) Math.round(info.komi * 10));
        values.put("handicap", info.handicap);
        // SGF DT such as "2023-05-14" or "2023-05-14,15", kept as milliseconds; other forms give no date
        Date date = info.date == null ? null : sqlDateFormat.parse(info.date, new ParsePosition(0));
        // A missing or unparsable date stores NULL, which query lets through any date range.
        values.put("game_date", date == null ? null : date.getTime());
        // Empty rather than NULL so UPPER(event) LIKE can still match; UPPER of NULL never
        // satisfies LIKE.
        values.put("event", info.event == null ? "" : info.event);
        values.put(GAMES_SGF, _useOriginalSgf && sgf.info.originalSgf != null ? sgf.info.originalSgf : sgf.toSgf());
        // "?" stands for an unknown result.
        values.put(GAMES_RESULT, sgf.info.result != null ? sgf.info.result.toString() : "?");
        // insert returns -1 on failure, which gives false.
        return db.insert(TABLE_GAMES, null, values) > 0;
    }

    @Override
    public boolean update(long id, GameTree sgf) {
        ContentValues values = new ContentValues();
        values.put(GAMES_SGF, sgf.toSgf());
        // Only the SGF column changes, so the other columns keep their values; false when no row
        // has this id.
        return db.update(TABLE_GAMES, values, GAMES_ID + " = ?", new String[] { Long.toString(id) }) > 0;
    }

    private ArrayList<ResultRow> readRows(String where, String[] whereArgs) {
        // where may carry ORDER BY and LIMIT after the conditions; null reads the whole table.
        String sql = where != null ? "SELECT * FROM " + TABLE_GAMES + " WHERE " + where : "SELECT * FROM " + TABLE_GAMES;
        Cursor cursor = this.db.rawQuery(sql, whereArgs);
        ArrayList<ResultRow> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            ResultRow row = readRow(cursor);
            result.add(row);
        }

        cursor.close();
        return result;
    }

    /**
     * Returns false if any entry failed; failing entries are skipped and the rest still commit
     * together. The zip file is closed and original-SGF mode cleared even when an exception
     * escapes.
     */
    public boolean importZip(File file) throws IOException {
        boolean noExceptions = true;

        // zip imports store the original SGF text
        this._useOriginalSgf = true;

        ZipFile zipFile = new ZipFile(file);
        db.beginTransaction();
        try {
            Enumeration<? extends ZipEntry> expandedFiles = zipFile.entries();
            BufferedInputStream is;
            int i = 0;
            double lastProgress = 0;
            // size() also counts directory entries, which are skipped below and not counted in i.
            int totalCount = zipFile.size();
            if (_importListener != null)
                _importListener.onStart(totalCount);

            while (expandedFiles.hasMoreElements()) {
                ZipEntry entry = expandedFiles.nextElement();
                if (entry.isDirectory())
                    continue;

                is = null;
                try {
                    is = new BufferedInputStream(zipFile.getInputStream(entry), 4096);
                    SgfCodec sgfParser = new SgfCodec();
                    GameTree sgf = sgfParser.parse(is);
                    add(sgf);
                } catch (Exception e) {
                    e.printStackTrace();
                    noExceptions = false;
                } finally {
                    StreamUtils.closeQuietly(is);
                }

                i++;
                if (_importListener != null) {
                    double newProgress = (double) i / totalCount;
                    // Reports only after progress grew by more than 0.003: with 100 entries every
                    // entry is reported, and with 10000 entries the first report comes at i = 31.
                    if (newProgress - lastProgress > 0.003) {
                        lastProgress = newProgress;
                        _importListener.onProgressUpdate(i);
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            zipFile.close();
            this._useOriginalSgf = false;
        }
        return noExceptions;
    }

    public void setImportListener(ImportListener listener) {
        this._importListener = listener;
    }
}
