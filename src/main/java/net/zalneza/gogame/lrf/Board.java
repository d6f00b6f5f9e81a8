/*
 * Keeps a square Go position in a flat row-major byte array, with 0 for empty and 1 or 2 for the
 * two colours, along with a list of marks and an optional ko point. The static helpers map between
 * (x, y) and the array index, and they decode a board from a bit stream. Placement, capture and
 * legality checks rest on two recursive flood fills. These fills share the visited, lastColor,
 * chain and clearStones fields, so only one search can run on a board at a time.
 */
package net.zalneza.gogame.lrf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import net.zalneza.gogame.Point;
import net.zalneza.gogame.util.Rect2;
import net.zalneza.gogame.util.bitio.BitInputStream;

public final class Board implements Cloneable {
    public static final Companion Companion = new Companion(null);
    /**
     * Holds the group that collectChain collects. findChain returns this same list and then
     * replaces it on its next call.
     */
    private ArrayList<Point> chain;
    /**
     * Cells are row-major, with index y * size + x. The constructor keeps the given array rather
     * than a copy, so getCells and the caller see every change.
     */
    private final byte[] cells;
    private boolean clearStones;
    /**
     * Marks the point where isLegalMove refuses a capturing move that has no liberty of its own;
     * it is null when there is no ko.
     */
    private Point ko;
    private byte lastColor;
    private ArrayList<BoardMark> marks;
    private final int size;
    /**
     * Holds the per-cell flags for the current search. hasLiberties creates it once and clears it
     * on later calls, while findChain always allocates a fresh one.
     */
    private boolean[] visited;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Any value other than 1 gives 1, so both opposite(2) and opposite(0) give 1.
         */
        public final byte opposite(byte playerColor) {
            return playerColor == 1 ? (byte) 2 : (byte) 1;
        }

        /**
         * 0-based index of a stone colour: 0 for black (1), 1 for white (2).
         */
        public final int getColorIndex(byte color) {
            return color - 1;
        }

        /**
         * Reads 5 bits of size, then two 9-bit indexes for the top-left and bottom-right corners
         * of a stored rectangle, then that rectangle's cells, a 9-bit mark count and the marks.
         * Cells outside the rectangle stay empty, and a size of 0 makes the modulo below throw
         * ArithmeticException. Example on size 19: start 60 gives left 3, top 3 and end 100 gives
         * right 5, bottom 5, so a 3 by 3 block is read.
         */
        public final Board read(BitInputStream reader) throws IOException {
            Intrinsics.checkParameterIsNotNull(reader, "reader");
            int size = (int) reader.readBits(5);
            // Mask bit 2 makes the constructor allocate a fresh empty array, so the null here is
            // never used.
            Board board = new Board(size, null, 2, null);
            int start = (int) reader.readBits(9);
            int end = (int) reader.readBits(9);
            int left = start % size;
            int top = start / size;
            int right = end % size;
            int bottom = end / size;
            // When the corners are out of order, no cell bits are read and decoding goes straight
            // to the mark count. Both loops include their end value and leave by break.
            if (start <= end && left <= right) {
                while (true) {
                    if (top <= bottom) {
                        int temp = top;
                        while (true) {
                            // Reads column by column, each column from top to bottom. Bit 0 is
                            // empty, bits 1,1 give colour 2 and bits 1,0 give colour 1.
                            if (!reader.readBit()) {
                                board.setCell(left, temp, (byte) 0);
                            } else if (reader.readBit()) {
                                board.setCell(left, temp, (byte) 2);
                            } else {
                                board.setCell(left, temp, (byte) 1);
                            }
                            if (temp == bottom) {
                                break;
                            }
                            temp++;
                        }
                    }
                    if (left == right) {
                        break;
                    }
                    left++;
                }
            }
            int markCount = (int) reader.readBits(9);
            for (int i = 0; i < markCount; i++) {
                byte markType = (byte) ((int) reader.readBits(2));
                // Any other mark type uses only its two type bits and adds nothing.
                if (markType == 1) {
                    short position = (short) ((int) reader.readBits(8));
                    // The 8-bit position is split by the board size, so 41 on size 19 gives (3,
                    // 2). The next 9-bit value becomes the type byte and wraps above 127, so 300
                    // becomes 44.
                    board.getMarks().add(new BoardMark((byte) (position % size), (byte) (position / size), (byte) ((int) reader.readBits(9))));
                }
            }
            return board;
        }

        public final Point toPoint(int index, int size) {
            return new Point(index % size, index / size);
        }

        /**
         * Has no range check. For example, (3, 2) on a 19 board gives 2 * 19 + 3 = 41, and
         * toPoint(41, 19) reverses it.
         */
        public final int toIndex(int x, int y, int size) {
            return (y * size) + x;
        }
    }

    public Board(int size) {
        this(size, new byte[size * size]);
    }

    public Board(int targetSize, byte[] boardArray) {
        Intrinsics.checkParameterIsNotNull(boardArray, "boardArray");
        this.size = targetSize;
        this.cells = boardArray;
        this.marks = new ArrayList<>();
    }

    /**
     * With bit 2 of mask set, boardArray is ignored and a fresh size * size array is used.
     * Otherwise boardArray is passed on and must not be null.
     */
    public Board(int targetSize, byte[] boardArray, int mask, DefaultConstructorMarker marker) {
        this(targetSize, (mask & 2) != 0 ? new byte[targetSize * targetSize] : boardArray);
    }

    public final ArrayList<BoardMark> getMarks() {
        return this.marks;
    }

    public final Point getKo() {
        return this.ko;
    }

    /**
     * Each non-empty cell lowers left and top or raises right and bottom, giving the smallest
     * rectangle around all stones. Marks are ignored, and a board with no stones returns the
     * starting rectangle unchanged.
     */
    public final Rect2 getBounds() {
        Rect2 rectangle = new Rect2(this.size, this.size, -1, -1);
        for (int x = 0; x < this.size; x++) {
            for (int y = 0; y < this.size; y++) {
                if (getCell(x, y) != 0) {
                    if (rectangle.getLeft() > x) {
                        rectangle.setLeft(x);
                    }
                    if (rectangle.getTop() > y) {
                        rectangle.setTop(y);
                    }
                    if (rectangle.getRight() < x) {
                        rectangle.setRight(x);
                    }
                    if (rectangle.getBottom() < y) {
                        rectangle.setBottom(y);
                    }
                }
            }
        }
        return rectangle;
    }


    /**
     * The copy gets its own cells array, a new marks list holding the same BoardMark objects, and
     * a new ko Point. The search fields are left unset and are rebuilt by the next search.
     */
    public final Object clone() throws CloneNotSupportedException {
        super.clone();
        Board board = new Board(this.size, null, 2, null);
        byte[] source = this.cells;
        System.arraycopy(source, 0, board.cells, 0, source.length);
        board.marks = new ArrayList<>();
        board.marks.addAll(this.marks);
        if (this.ko != null) {
            Point point = this.ko;
            if (point == null) {
                Intrinsics.throwNpe();
            }
            int i = point.x;
            Point point2 = this.ko;
            if (point2 == null) {
                Intrinsics.throwNpe();
            }
            board.ko = new Point(i, point2.y);
        }
        return board;
    }

    /**
     * Has no range check. Writing x equal to size at row y lands on (0, y + 1), and an index
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public final void setCell(int x, int y, byte value) {
        this.cells[Companion.toIndex(x, y, this.size)] = value;
    }

    public final void setStone(int x, int y, byte value) {
        setCell(x, y, value);
    }

    /**
     * Replaces at most one earlier mark at the same x and y, and appends the new mark at the end.
     * The loop breaks right after remove because continuing with the iterator would throw
     * ConcurrentModificationException.
     */
    public final void addMark(BoardMark newMark) {
        Intrinsics.checkParameterIsNotNull(newMark, "newMark");
        Iterator it = this.marks.iterator();
        while (it.hasNext()) {
            BoardMark mark = (BoardMark) it.next();
            if (mark.x == newMark.x && mark.y == newMark.y) {
                this.marks.remove(mark);
                break;
            }
        }
        this.marks.add(newMark);
    }

    public final byte getCell(int x, int y) {
        return this.cells[Companion.toIndex(x, y, this.size)];
    }

    public final void clearMarks() {
        this.marks.clear();
    }

    /**
     * Mask bit 8 forces capture to true, whatever value was passed.
     */
    public static /* synthetic */ List placeStone$default(Board board, int x, int y, byte color, boolean capture, int mask, Object obj) {
        if ((mask & 8) != 0) {
            capture = true;
        }
        return board.placeStone(x, y, color, capture);
    }

    /**
     * With capture false only the cell is set and null is returned. Otherwise opponent groups left
     * without liberties are removed and their points returned. getChain empties stones, so a group
     * touching two sides is already gone when its second side is checked and is not listed twice.
     */
    public final List<Point> placeStone(int x, int y, byte color, boolean capture) {
        // The stone is written before any check. Nothing here tests its own liberties or the ko
        // point, and ko is not updated.
        setCell(x, y, color);
        if (!capture) {
            return null;
        }
        byte toCompare = Companion.opposite(color);
        ArrayList<Point> points = new ArrayList<>();
        // Neighbours go right, left, y + 1, then y - 1, which is also the order of the returned
        // points. Each bound test runs before getCell.
        int nextX = x + 1;
        if (nextX < this.size && getCell(nextX, y) == toCompare && !hasLiberties(nextX, y)) {
            points.addAll(getChain(nextX, y));
        }
        int prevX = x - 1;
        if (prevX >= 0 && getCell(prevX, y) == toCompare && !hasLiberties(prevX, y)) {
            points.addAll(getChain(prevX, y));
        }
        int nextY = y + 1;
        if (nextY < this.size && getCell(x, nextY) == toCompare && !hasLiberties(x, nextY)) {
            points.addAll(getChain(x, nextY));
        }
        int prevY = y - 1;
        if (prevY >= 0 && getCell(x, prevY) == toCompare && !hasLiberties(x, prevY)) {
            points.addAll(getChain(x, prevY));
        }
        return points;
    }

    public final boolean isLegalMove(int x, int y, byte color) {
        int size = this.size;
        if (x < 0 || y < 0 || x >= size || y >= size || getCell(x, y) != 0) {
            return false;
        }
        // The stone is placed only for the test and removed below, so the cells are unchanged on
        // return; visited and lastColor keep this search.
        setCell(x, y, color);
        boolean legal = hasLiberties(x, y);
        if (!legal) {
            // Without own liberties the move is only legal if it captures, and not on the ko point
            byte opponent = Companion.opposite(color);
            int nextX = x + 1;
            legal = (nextX < size && getCell(nextX, y) == opponent && !hasLiberties(nextX, y)) || ((x - 1 >= 0 && getCell(x - 1, y) == opponent && !hasLiberties(x - 1, y)) || ((y + 1 < size && getCell(x, y + 1) == opponent && !hasLiberties(x, y + 1)) || (y - 1 >= 0 && getCell(x, y - 1) == opponent && !hasLiberties(x, y - 1))));
            // Ko is checked only for moves that needed a capture, so a move there with its own
            // liberties stays legal. Example: with ko at (3, 3), a capturing move at (3, 3) that
            // has no liberty is refused.
            if (legal && this.ko != null) {
                Point point = this.ko;
                if (point == null) {
                    Intrinsics.throwNpe();
                }
                if (x == point.x) {
                    Point point2 = this.ko;
                    if (point2 == null) {
                        Intrinsics.throwNpe();
                    }
                    legal = y != point2.y;
                }
            }
        }
        setCell(x, y, (byte) 0);
        return legal;
    }

    public final void setKo(int x, int y) {
        this.ko = x < 0 ? null : new Point(x, y);
    }

    // Returns true if the group of the stone at (x, y) has at least one liberty
    public final boolean hasLiberties(int x, int y) {
        this.lastColor = getCell(x, y);
        if (this.lastColor == 0) {
            return false;
        }
        // The flags are cleared here because findLiberty only sets them and never unsets them.
        if (this.visited == null) {
            this.visited = new boolean[(this.size * this.size)];
        } else {
            boolean[] visited = this.visited;
            if (visited == null) {
                Intrinsics.throwNpe();
            }
            Arrays.fill(visited, false);
        }
        return findLiberty(x, y);
    }

    /**
     * Searches depth-first over the group of lastColor. It returns true as soon as any on-board
     * neighbour is empty, and only then recurses into same-coloured neighbours (right, left, y +
     * 1, y - 1), stopping at the first true. Off-board neighbours count as occupied, and the
     * recursion can go as deep as the group size.
     */
    private final boolean findLiberty(int x, int y) {
        int index = Companion.toIndex(x, y, this.size);
        boolean[] visited = this.visited;
        if (visited == null) {
            Intrinsics.throwNpe();
        }
        // A cell already entered in this search adds nothing, which ends cycles inside the group.
        if (visited[index]) {
            return false;
        }
        boolean[] marked = this.visited;
        if (marked == null) {
            Intrinsics.throwNpe();
        }
        marked[index] = true;
        int nextX = x + 1;
        if (nextX >= this.size || getCell(nextX, y) != 0) {
            int prevX = x - 1;
            if (prevX < 0 || getCell(prevX, y) != 0) {
                int nextY = y + 1;
                if (nextY >= this.size || getCell(x, nextY) != 0) {
                    int prevY = y - 1;
                    if ((prevY < 0 || getCell(x, prevY) != 0) && ((nextX >= this.size || getCell(nextX, y) != this.lastColor || !findLiberty(nextX, y)) && ((prevX < 0 || getCell(prevX, y) != this.lastColor || !findLiberty(prevX, y)) && ((nextY >= this.size || getCell(x, nextY) != this.lastColor || !findLiberty(x, nextY)) && (prevY < 0 || getCell(x, prevY) != this.lastColor || !findLiberty(x, prevY)))))) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return true;
    }

    public final List<Point> getChain(int x, int y) {
        return findChain(x, y, true);
    }

    /**
     * With clearStones true every stone of the group is set to empty as it is collected. An empty
     * start cell gives a new empty list.
     */
    public final List<Point> findChain(int x, int y, boolean clearStones) {
        this.lastColor = getCell(x, y);
        if (this.lastColor == 0) {
            return new ArrayList();
        }
        // Makes a fresh list and fresh visited flags on each call.
        this.chain = new ArrayList<>();
        this.clearStones = clearStones;
        this.visited = new boolean[(this.size * this.size)];
        collectChain(x, y);
        ArrayList<Point> arrayList = this.chain;
        if (arrayList == null) {
            Intrinsics.throwNpe();
        }
        return arrayList;
    }

    private final void collectChain(int x, int y) {
        boolean[] visited = this.visited;
        if (visited == null) {
            Intrinsics.throwNpe();
        }
        if (visited[Companion.toIndex(x, y, this.size)]) {
            return;
        }
        // When clearStones is false the cell keeps its colour, so the visited flags are what stop it
        // from being collected twice.
        if (this.clearStones) {
            // Clearing the cell first means the neighbour tests below no longer see it as
            // lastColor.
            setCell(x, y, (byte) 0);
        }
        boolean[] marked = this.visited;
        if (marked == null) {
            Intrinsics.throwNpe();
        }
        marked[Companion.toIndex(x, y, this.size)] = true;
        ArrayList<Point> arrayList = this.chain;
        if (arrayList == null) {
            Intrinsics.throwNpe();
        }
        arrayList.add(new Point(x, y));
        int nextX = x + 1;
        if (nextX < this.size && getCell(nextX, y) == this.lastColor) {
            collectChain(nextX, y);
        }
        int prevX = x - 1;
        if (prevX >= 0 && getCell(prevX, y) == this.lastColor) {
            collectChain(prevX, y);
        }
        int nextY = y + 1;
        if (nextY < this.size && getCell(x, nextY) == this.lastColor) {
            collectChain(x, nextY);
        }
        int prevY = y - 1;
        if (prevY >= 0 && getCell(x, prevY) == this.lastColor) {
            collectChain(x, prevY);
        }
    }

    /**
     * The value at (x, y) moves to (y, size - 1 - x), so on a 19 board (0, 0) goes to (0, 18) and
     * (18, 0) goes to (0, 0). Values are read from a copy because writing in place would overwrite
     * cells not yet moved. Marks and ko stay where they are.
     */
    public final void rotate() {
        byte[] copy = new byte[this.cells.length];
        System.arraycopy(this.cells, 0, copy, 0, this.cells.length);
        int size = this.size;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                setCell(y, (size - x) - 1, copy[Companion.toIndex(x, y, size)]);
            }
        }
    }

    /**
     * Empties cells, marks and ko, while size and the cells array itself remain.
     */
    public final void reset() {
        this.marks.clear();
        this.ko = null;
        Arrays.fill(this.cells, (byte) 0);
    }

    public final byte[] getCells() {
        return this.cells;
    }

    public final int getSize() {
        return this.size;
    }

    public final void fill(byte value) {
        Arrays.fill(this.cells, value);
    }
}
