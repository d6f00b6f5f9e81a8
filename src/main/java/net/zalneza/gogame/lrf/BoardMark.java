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

    public BoardMark(byte b, byte b2, byte b3) {
        this.x = b;
        this.y = b2;
        this.type = b3;
    }

    /**
     * Coordinates are narrowed to byte, so values outside -128..127 wrap.
     */
    public BoardMark(int i, int i2, byte b) {
        this((byte) i, (byte) i2, b);
    }

    public char getSymbol() {
        return this.symbol;
    }

    public String toString() {
        return "[BoardMark] type = " + this.type + " at (" + this.x + ", " + this.y + ")";
    }
}
