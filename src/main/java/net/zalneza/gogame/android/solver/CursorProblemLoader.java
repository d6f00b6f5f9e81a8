/*
 * Turns the row the cursor currently points at into a problem. It reads the integer columns id, e,
 * k and i and the blob column d, parses the blob with LrfLevelLoader into a game tree, and wraps
 * it in a ProblemSolver whose stats carry the k and i values. The cursor must already be
 * positioned on a row.
 */
package net.zalneza.gogame.android.solver;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.LrfLevelLoader;
import net.zalneza.problemappslib.Problem;
import net.zalneza.problemappslib.db.ProblemCursorLoader;

public final class CursorProblemLoader extends ProblemCursorLoader {
    public static final CursorProblemLoader.Companion Companion = new CursorProblemLoader.Companion();

    @Override
    public Problem parseProblem(Cursor cursor) throws IOException {
        return readFirstProblem(cursor);
    }

    protected ProblemSolver readFirstProblem(Cursor c) throws IOException {
        // Cursor.getColumnIndex returns -1 for a name the cursor does not have, so every column
        // read here must be in the query's projection.
        int id = c.getInt(c.getColumnIndex("id"));
        int e = c.getInt(c.getColumnIndex("e"));
        int packId = c.getInt(c.getColumnIndex("k"));
        int problemNumber = c.getInt(c.getColumnIndex("i"));
        byte[] data = c.getBlob(c.getColumnIndex("d"));
        GameTree tree = LrfLevelLoader.companion.readBoard(new ByteArrayInputStream(data));
        ProblemSolver problem = new ProblemSolver(tree, e, id);
        problem.setStats(packId, problemNumber);
        return problem;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
