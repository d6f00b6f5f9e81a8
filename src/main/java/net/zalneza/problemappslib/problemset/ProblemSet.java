package net.zalneza.problemappslib.problemset;

import java.io.Closeable;
import java.io.IOException;

import net.zalneza.problemappslib.Problem;

/**
 * A sequence of problems walked by number. moveTo opens the set and makes a problem current
 * (a negative number keeps the current one); close releases it.
 */
public interface ProblemSet<T extends Problem> extends Closeable {

    int getCurrentProblemNumber();

    void moveTo(int problemNumber) throws IOException;

    T problemAt(int problemNumber) throws IOException;

    T next() throws IOException;

    T previous() throws IOException;

    boolean hasNext();

    boolean hasPrevious();
}
