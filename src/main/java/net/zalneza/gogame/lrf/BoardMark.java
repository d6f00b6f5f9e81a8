/*
 * A plain holder for one board mark: a column, a row and a type byte, all public fields that
 * callers change directly.
 */
package net.zalneza.gogame.lrf;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class BoardMark {
    public static final Companion NONE = new Companion(null);
    private char symbol;
    public byte type;
    public byte x;
    public byte y;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BoardMark(byte x, byte y, byte type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    /**
     * The int coordinates are narrowed to byte, so values above 127 wrap, and 200 becomes -56.
     */
    public BoardMark(int x, int y, byte type) {
        this((byte) x, (byte) y, type);
    }

    public char getSymbol() {
        return this.symbol;
    }

    public String toString() {
        return "[BoardMark] type = " + this.type + " at (" + this.x + ", " + this.y + ")";
    }
}
