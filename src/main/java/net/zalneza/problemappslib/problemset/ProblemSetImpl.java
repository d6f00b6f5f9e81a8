/*
 * Walks one product's problems by number, loading each through the ProblemCursorLoader. problemAt,
 * which next and previous call with the current number plus or minus one, sets the current number,
 * stores it as the product's last problem and then loads the problem; moveTo only sets the number.
 */
package net.zalneza.problemappslib.problemset;

import net.zalneza.problemappslib.LastProblemStore;
import net.zalneza.problemappslib.Problem;
import net.zalneza.problemappslib.db.ProblemCursorLoader;

/**
 * The problems of one product in the problem database, numbered 0 to problemCount - 1. The
 * problem last opened is remembered in the LastProblemStore.
 */
public class ProblemSetImpl<T extends Problem> implements ProblemSet<T> {
    private final ProblemCursorLoader<T> loader;
    private final LastProblemStore lastProblemStore;
    private final int productId;
    private final int problemCount;
    /**
     * Starts at -1, so next() before any move loads problem 0 and hasPrevious is false.
     */
    private int currentProblemNumber = -1;

    public ProblemSetImpl(ProblemCursorLoader<T> loader, LastProblemStore lastProblemStore, int productId, int problemCount) {
        this.loader = loader;
        this.lastProblemStore = lastProblemStore;
        this.productId = productId;
        this.problemCount = problemCount;
    }

    @Override
    public int getCurrentProblemNumber() {
        return currentProblemNumber;
    }

    @Override
    public void moveTo(int problemNumber) {
        // A negative number keeps the current one; nothing is loaded or stored here.
        if (problemNumber >= 0) {
            currentProblemNumber = problemNumber;
        }
    }

    @Override
    public T problemAt(int problemNumber) {
        currentProblemNumber = problemNumber;
        lastProblemStore.setLastProblem(productId, problemNumber);
        return loader.loadProblem(productId, problemNumber);
    }

    @Override
    public T next() {
        return problemAt(currentProblemNumber + 1);
    }

    @Override
    public T previous() {
        return problemAt(currentProblemNumber - 1);
    }

    @Override
    public boolean hasNext() {
        // With 10 problems, hasNext is true up to number 8.
        return currentProblemNumber < problemCount - 1;
    }

    @Override
    public boolean hasPrevious() {
        return currentProblemNumber > 0;
    }

    @Override
    public void close() {
    }
}
