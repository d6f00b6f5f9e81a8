/*
 * Steps through one pack for the ProblemSet interface. moveTo must be called first, because it is
 * where the pack gets created. Each call closes the pack it holds and reopens the stored file, as
 * a folder or an LRP pack, from index 0 to the stored end index. next, previous and problemAt all
 * go through getProblem, which clamps the index, makes it current and loads that problem.
 */
package net.zalneza.gogame.android.solver;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.IOException;

import net.zalneza.commonlib.util.StreamUtils;
import net.zalneza.problemappslib.problemset.ProblemSet;

public class PackNavigator implements ProblemSet<ProblemSolver> {
    private TsumegoPack pack;
    private final Context context;
    private final String currentPackSku;
    private final DocumentFile file;
    private final boolean isFolder;
    private final int endIdx;
    private int currentIndex;

    public PackNavigator(Context _context, String currentPackSku, DocumentFile _file, boolean isFolder, int endIdx) {
        context = _context;
        this.currentPackSku = currentPackSku;
        file = _file;
        this.isFolder = isFolder;
        this.endIdx = endIdx;
        currentIndex = -1;
    }

    @Override
    public ProblemSolver problemAt(int idx) throws IOException {
        return getProblem(idx);
    }

    @Override
    public ProblemSolver next() throws IOException {
        return next_problem();
    }

    @Override
    public ProblemSolver previous() throws IOException {
        return previous_problem();
    }

    protected final TsumegoPack getPack() {
        return pack;
    }

    public void setCurrentIndex(int _currentIndex) {
        currentIndex = _currentIndex;
    }

    @Override
    public int getCurrentProblemNumber() {
        return currentIndex;
    }

    public final long getPackId() {
        return pack.getPackId();
    }

    @Override
    public void moveTo(int idx) throws IOException {
        String format = isFolder ? "folder" : "lrp";
        TsumegoPack oldPack = pack;
        if (oldPack != null) {
            oldPack.close();
        }
        // Every moveTo rereads the file or folder from storage.
        pack = TsumegoPack.Companion.create(format, context, file, 0, endIdx);
        // A negative idx leaves the current index unchanged.
        if (idx >= 0) {
            setCurrentIndex(idx);
        }
    }

    @Override
    public void close() {
        StreamUtils.closeQuietly(pack);
    }

    public int getCount() {
        return pack.getTsumegoCount();
    }

    @Override
    public boolean hasNext() {
        // With 5 problems this is true for current indexes up to 3, including the starting -1, so
        // the first next loads problem 0.
        return getCurrentProblemNumber() < pack.getTsumegoCount() - 1;
    }

    @Override
    public boolean hasPrevious() {
        return getCurrentProblemNumber() > 0;
    }

    public ProblemSolver next_problem() throws IOException {
        return getProblem(getCurrentProblemNumber() + 1);
    }

    public ProblemSolver previous_problem() throws IOException {
        return getProblem(getCurrentProblemNumber() - 1);
    }

    public ProblemSolver getProblem(int idx) throws IOException {
        if (idx < 0) {
            idx = 0;
        }
        // Example with 10 problems: getProblem(-3) loads problem 0 and getProblem(12) loads
        // problem 9. getCount can be overridden, which changes the upper bound.
        if (idx >= getCount()) {
            idx = getCount() - 1;
        }
        setCurrentIndex(idx);
        return pack.getTsumego(idx);
    }
}
