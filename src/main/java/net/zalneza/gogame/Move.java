package net.zalneza.gogame;

/**
 * A stone of one colour (1 black, 2 white, 0 empty) at a point: a setup stone or a captured one.
 * Two moves at the same point are equal, whatever their colour.
 */
public final class Move {
    public byte x;
    public byte y;
    public byte color;

    public Move(int x, int y, byte color) {
        this.x = (byte) x;
        this.y = (byte) y;
        this.color = color;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Move && ((Move) obj).x == x && ((Move) obj).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }
}
