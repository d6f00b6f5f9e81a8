/*
 * A board mark of type 9 that carries its own label character, which getSymbol returns.
 */
package net.zalneza.gogame.lrf;

public final class LabelMark extends BoardMark {
    private final char symbol;

    @Override
    public final char getSymbol() {
        return symbol;
    }

    public LabelMark(int x, int y, char symbol) {
        super(x, y, (byte) 9);
        this.symbol = symbol;
    }
}
