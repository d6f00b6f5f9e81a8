package net.zalneza.gogame;

/**
 * Difficulty of a problem or pack: 0 for none (folder packs), 1..5 for the built-in packs.
 */
public final class Level implements Comparable<Level> {
    private final int value;

    public Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getLevelNumber() {
        return value;
    }

    public int number() {
        return value;
    }

    @Override
    public int compareTo(Level other) {
        return Integer.compare(value, other.value);
    }
}
