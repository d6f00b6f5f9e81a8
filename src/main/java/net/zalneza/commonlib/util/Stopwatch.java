package net.zalneza.commonlib.util;

/** Measures the time since start() in milliseconds. */
public final class Stopwatch {

    private long startTime = System.currentTimeMillis();

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
