/*
 * Summary of a pack as readInfo builds it. The natural order compares levels only, so name, id and
 * count play no part in sorting.
 */
package net.zalneza.gogame.android.solver;

import net.zalneza.gogame.Level;

public final class PackInfo implements java.lang.Comparable<PackInfo> {
    public long packId;
    public String name;
    public int problemCount;
    public Level level;

    public int compareByLevel(PackInfo another) {
        return level.compareTo(another.level);
    }

    @Override
    public int compareTo(PackInfo other) {
        return compareByLevel(other);
    }
}
