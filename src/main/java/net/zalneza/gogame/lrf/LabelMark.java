package net.zalneza.gogame.lrf;

/**
 * Keeps its own symbol because BoardMark never assigns its symbol field.
 */
public final class LabelMark extends BoardMark {
    private final char symbol;

    @Override
    public final char getSymbol() {
        return symbol;
    }

    public LabelMark(int i, int i2, char c) {
        super(i, i2, (byte) 9);
        this.symbol = c;
    }
}
