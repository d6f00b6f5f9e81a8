/*
 * Loads a Go level from a bit-packed stream into a GameTree; the only public entry is
 * Companion.readBoard, which builds a fresh loader for each call. The private readBoard decodes
 * the board, an optional rectangle that bounds every move, and a sequence of move bits and two-bit
 * commands that grow the tree, select follow-up moves and return to branch points through a stack
 * of depths. After the tree, an optional four-bit code may attach a level number. writeNode is the
 * matching encoder, driven by loadTask from the root node with the bounds, bitCount and writer
 * fields.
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

public final class LrfLevelLoader {
    public static final Companion companion = new Companion();

    private int bitCount;
    private Rect2 bounds;
    private BitOutputStream writer;
    private GameTree board;
    private IOException error;
    /**
     * Runs the encoder over the whole tree; any IOException is stored in error since run cannot
     * throw it.
     */
    private final Runnable loadTask = new Runnable() {
        @Override
        public final void run() {
            try {
                LrfLevelLoader.this.writeNode(board.getRootNode());
            } catch (IOException e) {
                LrfLevelLoader.this.error = e;
            }
        }
    };

    /**
     * Instances are made only by Companion.readBoard, so each load starts with fresh fields.
     */
    private LrfLevelLoader() {
    }

    private final GameTree readBoard(InputStream inputStream) throws IOException {
        BitInputStream bitInputStream = new BitInputStream(inputStream);
        Board initialBoard = Board.Companion.read(bitInputStream);
        GameTree board = new GameTree(initialBoard, 6.5);
        int boardSize = initialBoard.getSize();
        boolean hasBounds = bitInputStream.readBit();
        if (hasBounds) {
            // Both corners come as 9-bit indices into the full board and become points with the
            // board size as row width.
            Point pointA = Board.Companion.toPoint((int) bitInputStream.readBits(9), boardSize);
            Point pointB = Board.Companion.toPoint((int) bitInputStream.readBits(9), boardSize);
            Rect2 rect = new Rect2(pointA.x, pointA.y, pointB.x, pointB.y);
            int boundsSize = rect.getRight() - rect.getLeft() + 1;
            // This local width governs reading; the field of the same name is what writeNode uses.
            int bitCount = bitsNeeded(rect);
            Stack distanceStack = new Stack();
            // Root marker: only popping it empties the stack and ends decoding, so the stream must
            // end on an unmatched pop command.
            distanceStack.push(0);

            int lastDistance = 0;
            // A set bit starts a move; a clear bit starts a two-bit command.
            while (!distanceStack.empty()) {
                if (bitInputStream.readBit()) {
                    Point point = Board.Companion.toPoint((int) bitInputStream.readBits(bitCount), boundsSize);
                    board.commitMove(point.x + rect.getLeft(),
                            point.y + rect.getTop(),
                            board.getNextColor());
                    // Each committed move deepens the current path by one.
                    lastDistance += 1;
                    continue;
                }
                // Commands: 1 = select follow-up move, 2 = push marker, 3 = pop marker
                switch ((int) bitInputStream.readBits(2)) {
                    case 1:
                        board.setFollowUpMove((byte) bitInputStream.readBits(7));
                        break;
                    case 2:
                        distanceStack.push(lastDistance);
                        break;
                    case 3:
                        int distance = ((int) distanceStack.pop());
                        // Passes the difference to the pushed depth: at depth 6 with 1 on the
                        // stack, stepForward gets -5 and depth becomes 1.
                        board.stepForward(distance - lastDistance);
                        lastDistance = distance;
                        break;
                    default:
                        // Command 0 carries no action; it is printed and the loop keeps reading.
                        System.out.println("Special command???");
                }
            }
        }

        // Optional extension; 3 carries the level
        try {
            // Streams that stop after the tree throw EOFException here, which is ignored so the
            // tree is still returned; only code 3 is followed by an 8-bit level.
            switch ((int) bitInputStream.readBits(4)) {
                case 3:
                    board.info.setProperty("lrf_level", Long.toString(bitInputStream.readBits(8)));
                    break;
                default:
                    break;
            }
        }
        catch (EOFException ignored) {
            // ignored
        }

        return board;
    }

    private final void writeNode(GameNode move) throws IOException {
        int numNodes = move.children.size();
        if (move.type != 0) {
            writer.writeBit(true);
            int boundsSize = bounds.getRight() - bounds.getLeft() + 1;
            // The move index is relative to the bounds' top-left corner and written in bitCount
            // bits.
            writer.writeInt(Board.Companion.toIndex(move.x - bounds.getLeft(), move.y - bounds.getTop(), boundsSize), bitCount);
            // Leaves write command 1 with their level in 7 bits, negative levels as 0, then
            // command 3 to pop back to the last branch.
            if (numNodes == 0) {
                writer.writeBit(false);
                writer.writeInt(1, 2);
                writer.writeInt(move.level < 0 ? 0 : move.level, 7);
                writer.writeBit(false);
                writer.writeInt(3, 2);
            }
        }
        int i = 0;
        for (GameNode nextMove : move.children) {
            // Every child except the last is preceded by a push, so each sibling after it starts
            // again from this node.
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
        // Bit length of the largest index, area minus one: 2 by 5 gives 9, binary 1001, so 4 bits.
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

        /**
         * Reads a game tree from the given binary stream.
         *
         * @param inputStream the binary input stream
         * @return the game tree for the given stream
         * @throws IOException
         */
        public final GameTree readBoard(InputStream inputStream) throws IOException {
            // Each call makes its own loader, so no state carries over between reads.
            return new LrfLevelLoader().readBoard(inputStream);
        }
    }
}
