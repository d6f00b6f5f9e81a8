/*
 * Base for the game databases: it holds an Android SQLite handle opened by the constructor through
 * the overridable open, reads query cursors into ResultRow objects, and imports SGF games from
 * single trees, whole files or a folder, nesting the per-file transactions inside a folder-wide
 * one. Position search first builds a flat pattern file next to the database, once, with up to six
 * packed 361-cell records per game. It then scans that file for records matching the given board,
 * ranks the game ids by hit count and fetches one page of up to 40 rows in that order.
 * openFromFile picks the concrete subclass by file extension.
 */
package zalneza.games.ego.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalneza.commonlib.util.Stopwatch;
import net.zalneza.commonlib.util.StreamUtils;
import net.zalneza.gogame.lrf.Board;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.SgfCodec;
import net.zalneza.gogame.util.bitio.BitOutputStream;

public abstract class GameDB {
    /**
     * One game as a subclass's readRow fills it from the Games table; komi is the real value,
     * which SimpleGameDB stores as tenths.
     */
    public static final class ResultRow {
        public long   id;
        public String whiteName;
        public String blackName;
        public String event;
        public int    handicap;
        public double komi;
        public String result;
        public String sgf;
    }

    private static final String TAG = "GameDB";

    /**
     * Column names of the Games table, shared with subclasses.
     */
    protected static final String GAMES_ID = "_id";
    protected static final String GAMES_SGF = "sgf";
    protected static final String GAMES_KOMI = "komi";
    protected static final String GAMES_RESULT = "result";
    protected static final String GAMES_GAME_DATE = "gameDate";
    protected static final String GAMES_EVENT = "event";
    protected static final String GAMES_HANDICAP = "handicap";

    protected static final String TABLE_GAMES = "Games";

    /**
     * Returns game ids ranked for the given 361-cell pattern, read from the pattern file at the
     * given path. A record holds the pattern when every cell the pattern sets (1 black, 2 white,
     * 3 empty; 0 is ignored) has that value. Each game comes once, the games holding the pattern
     * in the most records first, then by id.
     */
    private int[] nativePatternSearch(String path, byte[] cells) throws IOException {
        // Maps game id to its number of matching records; a game written with several records can
        // match more than once, and that count drives the ranking.
        final Map<Integer, Integer> hits = new HashMap<>();
        // Record layout as generatePatternFile writes it: 4 id bytes, then 361 two-bit cells (722
        // bits) padded with 6 zero bits to 91 bytes, 95 bytes in all.
        byte[] rec = new byte[95];
        // The buffer holds 256 whole records.
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(path), 95 * 256)) {
            while (readRecord(is, rec)) {
                boolean match = true;
                // Cell i sits in byte 4 + i/4 at bit 2*(i%4); for example i = 6 reads bits 4 and 5
                // of byte 5. The loop stops at the first set cell that differs.
                for (int i = 0; i < 361 && match; i++)
                    match = cells[i] == 0 || cells[i] == ((rec[4 + i / 4] >> (2 * (i % 4))) & 3);
                if (match) {
                    // Little-endian id, matching the writer's low-bits-first order: bytes 2A 00 00
                    // 00 give 42.
                    int id = (rec[0] & 0xff) | (rec[1] & 0xff) << 8 | (rec[2] & 0xff) << 16 | (rec[3] & 0xff) << 24;
                    hits.merge(id, 1, Integer::sum);
                }
            }
        }
        List<Integer> ids = new ArrayList<>(hits.keySet());
        // Most hits first, ties by ascending id: hits {7:2, 3:2, 9:5} give 9, 3, 7.
        Collections.sort(ids, (a, b) -> hits.get(a).equals(hits.get(b)) ? Integer.compare(a, b) : hits.get(b) - hits.get(a));
        int[] ranking = new int[ids.size()];
        for (int i = 0; i < ranking.length; i++)
            ranking[i] = ids.get(i);
        return ranking;
    }

    /**
     * Loops because one read may return fewer bytes than asked. Returns false at end of stream,
     * also when only part of a record is left, so a short tail is dropped.
     */
    private static boolean readRecord(InputStream is, byte[] rec) throws IOException {
        int n = 0;
        for (int r; n < rec.length && (r = is.read(rec, n, rec.length - n)) > 0; )
            n += r;
        return n == rec.length;
    }

    /**
     * Parses the leading yyyy-MM-dd of SGF date strings in subclasses; Locale.US keeps the digits
     * ASCII.
     */
    protected final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    protected SQLiteDatabase db;

    /**
     * Database path; it also places the pattern file and its temporary file beside it.
     */
    private final File _dbFile;

    /**
     * _dbFile must be set before open runs, since the base open reads it and not its argument.
     * open is called here, so a subclass override runs before that subclass's own field
     * initializers.
     */
    protected GameDB(File file) {
        _dbFile = file;
        db = open(file);
    }

    /**
     * Read-only here; SimpleGameDB overrides this to open or create the file writable.
     */
    protected SQLiteDatabase open(File file) {
        return SQLiteDatabase.openDatabase(_dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * A second call does nothing, since db is already null.
     */
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public abstract List<ResultRow> query(GameDBQueryParams p);

    /**
     * Consumes and closes the cursor, so callers must not use it afterwards; rows keep cursor
     * order.
     */
    protected List<ResultRow> readRows(Cursor cursor) {
        List<ResultRow> result = new ArrayList<>();
        while (cursor.moveToNext())
            result.add(readRow(cursor));
        cursor.close();
        return result;
    }

    protected abstract ResultRow readRow(Cursor cursor);

    public abstract ResultRow getById(long id);

    public abstract boolean add(GameTree sgf);

    /**
     * offset skips that many ranked ids, and at most 40 rows come back. With 100 ranked ids and
     * offset 20, ids 20 to 59 are fetched; with 30 ranked ids and offset 20, ids 20 to 29.
     */
    public List<ResultRow> patternSearch(Board board, int offset) throws IOException {
        // generate search pattern file
        Log.v(TAG, "generate pattern file");
        Stopwatch timer = new Stopwatch();
        timer.start();

        // An existing pattern file is kept as is (an import deletes it, so it is built again).
        generatePatternFile(false);

        Log.v(TAG, "time : " + timer.getElapsedMillis() + " ms");

        // convert board to pattern (1 = black, 2 = white, 3 = empty)
        byte[] tmapBoard = board.getCells();
        // Cells left 0, from board values other than 0, 1 or 2, are ignored by the match.
        byte[] boardCells = new byte[361];

        for (int i = 0; i < 361; i++)
            if (tmapBoard[i] == 1) boardCells[i] = 1;
            else if (tmapBoard[i] == 2) boardCells[i] = 2;
            else if (tmapBoard[i] == 0) boardCells[i] = 3;

        // search game id ranking
        int[] ranking = nativePatternSearch(getPatternFile().getAbsolutePath(), boardCells);

        StringBuilder id_str = new StringBuilder();
        int last = (ranking.length > 40 + offset ? 40 + offset : ranking.length);
        for (int i = offset; i < last; ++i)
            id_str.append(ranking[i]).append(',');
        // Drops the trailing comma; Math.max keeps an empty list at length 0.
        id_str.setLength(Math.max(0, id_str.length() - 1));

        // get result rows
        String sql = "SELECT * FROM " + TABLE_GAMES + " WHERE _id IN (" + id_str.toString() + ")";
        Cursor cursor = db.rawQuery(sql, null);

        // IN (...) gives rowid order: put the rows back in ranking order
        List<ResultRow> rows = readRows(cursor);
        // Nested loops restore ranking order: each ranked id picks its row from those returned,
        // and ids with no row are left out.
        List<ResultRow> ranked = new ArrayList<>();
        for (int i = offset; i < last; ++i)
            for (ResultRow row : rows)
                if (row.id == ranking[i])
                    ranked.add(row);
        return ranked;
    }

    /**
     * Builds the file read by nativePatternSearch in a temporary file and renames it only after
     * every row is written, so a failed run leaves no partial pattern file. With overwriteExisting
     * false an existing file is kept.
     */
    private void generatePatternFile(boolean overwriteExisting) throws IOException {
        File outFile = getPatternFile();
        if (outFile.exists()) {
            if (overwriteExisting)
                outFile.delete();
            else
                return;
        }

        // use temp file until written completely
        File tempFile = new File(_dbFile.getParent(), "__temp.pat");
        // Removes leftovers of an earlier interrupted run.
        tempFile.delete();

        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            BitOutputStream boss = new BitOutputStream(os);
            Cursor ids = null;

            // read rows 60 records at a time
            int offset = 0;
            // Pages through all games 60 at a time with LIMIT offset,count; an empty page ends the
            // loop.
            while (true) {
                try {
                    ids = db.rawQuery("SELECT _id, " + GAMES_SGF + " FROM " +
                            TABLE_GAMES + " LIMIT " + offset + "," + 60, null);
                    if (ids == null || !ids.moveToFirst()) {
                        // The finally below still closes the cursor on this break.
                        break;
                    }
                    offset += 60;

                    int idIndex = ids.getColumnIndex("_id");
                    int sgfIndex = ids.getColumnIndex(GAMES_SGF);
                    do {
                        long id = ids.getLong(idIndex);
                        String sgf = ids.getString(sgfIndex);

                        GameTree gt = GameTree.Companion.parse(sgf);
                        byte[] board_array = gt.getBoard().getCells();

                        // continue in a do-while jumps to the moveToNext check, so this game is
                        // skipped and the next row is still read.
                        if (board_array.length != 361)
                            continue;

                        // up to 6 snapshots, one every 40 moves
                        int count = 0;
                        // Each pass writes one 95-byte record: the id in 32 bits, each cell as 1
                        // black, 2 white or 3 for any other value, then 6 zero bits so the record
                        // ends on a byte boundary.
                        while (gt.stepForward(40) > 0 && count < 6) {
                            boss.writeLongLowBitsFirst(id, 32);
                            for (int i = 0; i < 361; i++) {
                                if (board_array[i] == 1) {
                                    boss.writeLongLowBitsFirst(1, 2);
                                } else if (board_array[i] == 2) {
                                    boss.writeLongLowBitsFirst(2, 2);
                                } else {
                                    boss.writeLongLowBitsFirst(3, 2);
                                }
                            }
                            boss.writeInt(0, 6);
                            count++;
                        }
                    } while (ids.moveToNext());
                } finally {
                    if (ids != null)
                        ids.close();
                }
            }

            // Writes out any bits still pending before the stream is closed.
            boss.flush();
        } catch (IOException e) {
            // The partial temp file is removed and the error passed on; the outer finally still
            // closes the stream.
            tempFile.delete();
            throw e;
        } finally {
            StreamUtils.closeQuietly(os);
        }

        // rename temp file to real name
        tempFile.renameTo(outFile);
    }

    /**
     * Adds multiple games to the database and returns how many were added. An exception rolls
     * the whole batch back, so it returns 0.
     */
    public int add(GameTree[] sgf) {
        int result = 0;
        // When called from addDirectory, this transaction is nested inside the outer one.
        db.beginTransaction();
        try {
            for (GameTree s : sgf) {
                // A false from add is not counted and does not roll anything back.
                if (add(s))
                    result++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Parses every game in the file with parseAll and adds them as one batch; an open or parse
     * error is printed and the file adds 0 games.
     */
    public int add(File file) {
        int result = 0;

        GameTree[] sgf = null;
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file), 8192);

            SgfCodec sgfParser = new SgfCodec();
            sgf = sgfParser.parseAll(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
        }

        if (sgf != null)
            result = add(sgf);
        return result;
    }

    /**
     * Adds each entry of the folder in one outer transaction, without descending into subfolders:
     * a directory cannot be opened as a FileInputStream, so it adds 0. Returns 0 when listFiles
     * gives null.
     */
    public int addDirectory(File folder) {
        int result = 0;
        File[] files = folder.listFiles();

        if (files != null) {
            db.beginTransaction();
            try {
                for (File f : files)
                    result += add(f);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Returns 0 when the query gives no cursor or no row.
     */
    public int getCount() {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_GAMES, null);
        int count = 0;

        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * The database path plus .npat, so games.db gives games.db.npat.
     */
    private File getPatternFile() {
        return new File(_dbFile.getAbsolutePath() + ".npat");
    }


    /**
     * Matches the extension case-insensitively: .dbx gives ExtendedGameDB, .db gives SimpleGameDB,
     * and anything else throws.
     */
    public static GameDB openFromFile(File file) {
        String fileName = file.getName().toLowerCase();

        if (fileName.endsWith(".dbx"))
            return new ExtendedGameDB(file);
        else if (fileName.endsWith(".db"))
            return new SimpleGameDB(file);
        else
            throw new RuntimeException("Unhandled file extension: " + fileName);
    }

    public abstract boolean update(long id, GameTree gt);
}
