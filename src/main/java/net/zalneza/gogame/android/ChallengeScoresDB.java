/*
 * Keeps one row per pack in a single SQLite table keyed by pack_id, so a pack holds at most one
 * stored run. getScoresByPack reads the whole table into a map, and update consults that map to
 * decide whether a new run beats the stored one before replacing the row. A single shared instance
 * is handed out by getInstance.
 */
package net.zalneza.gogame.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Best challenge score per pack id, with the problem and solved counts of that best run.
 */
public class ChallengeScoresDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "challenge_scores.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created once from the application context and shared by every caller.
     */
    private static ChallengeScoresDB instance;

    /**
     * Synchronized so concurrent first calls still create only one helper.
     */
    public static synchronized ChallengeScoresDB getInstance(Context context) {
        if (instance == null)
            instance = new ChallengeScoresDB(context.getApplicationContext());
        return instance;
    }

    public static final class ScoreEntry {
        public final int bestScore;
        public final int problemCount;
        public final int solvedCount;

        public ScoreEntry(int bestScore, int problemCount, int solvedCount) {
            this.bestScore = bestScore;
            this.problemCount = problemCount;
            this.solvedCount = solvedCount;
        }

        public int getBestScore() {
            return bestScore;
        }

        public int getProblemCount() {
            return problemCount;
        }

        public int getSolvedCount() {
            return solvedCount;
        }
    }

    private ChallengeScoresDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Scores (" +
                "pack_id INTEGER PRIMARY KEY," +
                "best_score INTEGER NOT NULL," +
                "problem_count INTEGER NOT NULL," +
                "solved_count INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all stored scores and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS Scores");
        onCreate(db);
    }

    public HashMap<Long, ScoreEntry> getScoresByPack() {
        HashMap<Long, ScoreEntry> scores = new HashMap<>();
        Cursor cursor = getReadableDatabase().query("Scores",
                new String[] { "pack_id", "best_score", "problem_count", "solved_count" },
                null, null, null, null, null);
        try {
            // Columns are read by their position in the projection above: 0 pack_id, 1 best_score,
            // 2 problem_count, 3 solved_count.
            while (cursor.moveToNext())
                scores.put(cursor.getLong(0), new ScoreEntry(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close();
        }
        return scores;
    }

    /**
     * Stores the run when the pack has no score yet or this score beats it. Returns false only
     * when the write fails.
     */
    public synchronized boolean update(long packId, int score, int total, int solved) {
        // The read and the write both run under the instance lock, so two update calls can't
        // interleave between the comparison and the store.
        ScoreEntry best = getScoresByPack().get(packId);
        // A tie or a lower score keeps the stored run and still reports success; e.g. stored 40
        // and new 40 returns true without writing.
        if (best != null && best.bestScore >= score)
            return true;

        ContentValues values = new ContentValues();
        values.put("pack_id", packId);
        values.put("best_score", score);
        values.put("problem_count", total);
        values.put("solved_count", solved);
        // CONFLICT_REPLACE overwrites the pack's existing row; insertWithOnConflict returns -1 on
        // failure, which becomes false.
        return getWritableDatabase().insertWithOnConflict("Scores", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
