/*
 * A mutable rectangle that holds four int edges, set either through the four-argument constructor
 * or one edge at a time through the setters; no edge is checked against another, so left may
 * exceed right. toString prints the edges in the order top, left, bottom, right.
 */
package net.zalneza.gogame.util;

public final class Rect2 {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public final int getTop() {
        return top;
    }

    public final void setTop(int value) {
        top = value;
    }

    public final int getLeft() {
        return left;
    }

    public final void setLeft(int value) {
        left = value;
    }

    public final int getBottom() {
        return bottom;
    }

    public final void setBottom(int value) {
        bottom = value;
    }

    public final int getRight() {
        return right;
    }

    public final void setRight(int value) {
        right = value;
    }

    public Rect2() { }

    public Rect2(int left, int top, int right, int bottom) {

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "[Rect] top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right;
    }

}
