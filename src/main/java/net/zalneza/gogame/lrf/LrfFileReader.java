/*
 * Decodes a bit-packed Go game tree from a stream into a GameTree, and holds the recursive encoder
 * that writes a tree back in the same layout. readBoard reads a Board and an optional pair of
 * corner points, then walks a stream of move bits and two-bit commands, using a stack of path
 * depths to return to branch points. writeNode emits the same commands. It relies on the bounds,
 * bitCount and writer fields, which loadTask uses when it encodes from the root node.
 */
package net.zalneza.gogame.lrf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import net.zalneza.gogame.Point;
import net.zalneza.gogame.util.Rect2;
import net.zalneza.gogame.util.bitio.BitInputStream;
import net.zalneza.gogame.util.bitio.BitOutputStream;

public final class LrfFileReader {
    public static final Companion companion = new Companion();

    /**
     * Width of every move index writeNode writes, and the rectangle whose left and top are
     * subtracted from move coordinates before indexing.
     */
    private int bitCount;
    private Rect2 bounds;
    private BitOutputStream writer;
    private GameTree board;
    private IOException error;
    /**
     * Encodes the whole tree from the root; run cannot throw a checked exception, so an
     * IOException is kept in error instead.
     */
    private final Runnable loadTask = new Runnable() {
        @Override
        public final void run() {
            try {
                LrfFileReader.this.writeNode(board.getRootNode());
            } catch (IOException e) {
                LrfFileReader.this.error = e;
            }
        }
    };

    public final GameTree readBoard(InputStream inputStream) throws IOException {
        BitInputStream bitInputStream = new BitInputStream(inputStream);
        Board initialBoard = Board.Companion.read(bitInputStream);
        GameTree gameTree = new GameTree(initialBoard, 6.5);
        int boardSize = initialBoard.getSize();
        boolean hasBounds = bitInputStream.readBit();
        if (hasBounds) {
            // Each corner is a 9-bit index into the full board, turned into a point using the
            // board size as row width.
            Point pointA = Board.Companion.toPoint((int) bitInputStream.readBits(9), boardSize);
            Point pointB = Board.Companion.toPoint((int) bitInputStream.readBits(9), boardSize);
            Rect2 rect = new Rect2(pointA.x, pointA.y, pointB.x, pointB.y);
            int boundsSize = rect.getRight() - rect.getLeft() + 1;
            int bitCount = bitsNeeded(rect);
            Stack distanceStack = new Stack();
            // The 0 is the root marker; the loop ends only when a pop command removes it, so a
            // valid stream holds one more pop than push.
            distanceStack.push(0);

            int lastDistance = 0;
            while (!distanceStack.empty()) {
                if (bitInputStream.readBit()) {
                    // The index is relative to the rectangle, with its width as row length; adding
                    // left and top restores board coordinates.
                    Point point = Board.Companion.toPoint((int) bitInputStream.readBits(bitCount), boundsSize);
                    gameTree.commitMove(point.x + rect.getLeft(),
                            point.y + rect.getTop(),
                            gameTree.getNextColor());
                    // lastDistance is the depth of the current position, counted in moves from the
                    // root.
                    lastDistance += 1;
                    continue;
                }
                // Commands: 1 = select follow-up move, 2 = push marker, 3 = pop marker
                switch ((int) bitInputStream.readBits(2)) {
                    case 1:
                        gameTree.setFollowUpMove((byte) bitInputStream.readBits(7));
                        break;
                    case 2:
                        distanceStack.push(lastDistance);
                        break;
                    case 3:
                        int distance = ((int) distanceStack.pop());
                        // Rewinds to the pushed depth: pushed 2, then three moves make
                        // lastDistance 5, so the pop calls stepForward(-3) and resets lastDistance
                        // to 2.
                        gameTree.stepForward(distance - lastDistance);
                        lastDistance = distance;
                        break;
                    default:
                        // A command value of 0 is only reported, and reading goes on.
                        System.out.println("Special command???");
                }
            }
        }

        // Optional extension; 3 carries the level
        try {
            // A stream may end right after the tree; the EOFException is swallowed so such streams
            // still yield a tree, and any code other than 3 is skipped.
            switch ((int) bitInputStream.readBits(4)) {
                case 3:
                    gameTree.info.setProperty("lrf_level", Long.toString(bitInputStream.readBits(8)));
                    break;
                default:
                    break;
            }
        }
        catch (EOFException ignored) {
            // ignored
        }
        return gameTree;
    }

    private final void writeNode(GameNode gameNode) throws IOException {
        int numNodes = gameNode.children.size();
        if (gameNode.type != 0) {
            writer.writeBit(true);
            int boundsSize = bounds.getRight() - bounds.getLeft() + 1;
            writer.writeInt(Board.Companion.toIndex(gameNode.x - bounds.getLeft(), gameNode.y - bounds.getTop(), boundsSize), bitCount);
            // A leaf closes its line with command 1 carrying its level, then command 3 to rewind
            // to the last branch point.
            if (numNodes == 0) {
                writer.writeBit(false);
                writer.writeInt(1, 2);
                writer.writeInt(gameNode.level < 0 ? 0 : (int) gameNode.level, 7);
                writer.writeBit(false);
                writer.writeInt(3, 2);
            }
        }
        int i = 0;
        for (GameNode nextMove : gameNode.children) {
            // A push goes before every child but the last, so three children give two pushes,
            // matched by the pops their leaves write.
            if (i < numNodes - 1) {
                writer.writeBit(false);
                writer.writeInt(2, 2);
            }
            writeNode(nextMove);
            i++;
        }
    }

    // Number of bits needed to encode a position inside the bounds
    private final int bitsNeeded(Rect2 bounds) {
        // Counts the bits of area minus one: a 3 by 3 rectangle gives 8, binary 1000, so 4 bits; a
        // single point gives 0 bits.
        int n = (bounds.getBottom() - bounds.getTop() + 1) * (bounds.getRight() - bounds.getLeft() + 1) - 1;
        int i = 0;
        int m = n;
        while (m > 0) {
            m >>= 1;
            i++;
        }
        return i;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
