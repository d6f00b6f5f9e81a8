/*
 * Keeps a Go game as a tree of GameNode moves, together with a live Board that stands at one
 * current node of that tree. commitMove plays a move: it places the stone, counts captures,
 * detects a simple ko, moves to a child node and pushes a HistoryEntry. undoMove pops that entry
 * to put back captured stones and the cells that setup stones overwrote. Each step down from the
 * root pushes one entry and each step back pops one, and stepForward, moveToSibling, redoAll and
 * undoAll are built on these two calls. Setup stones (node labels), marks, handicap placement,
 * rotation, scoring cells and SGF reading and writing through SgfCodec sit on top.
 */
package net.zalneza.gogame.lrf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import net.zalneza.gogame.Move;
import net.zalneza.gogame.Point;

public final class GameTree {

    /**
     * Per-move undo record. addedStones holds the stones the move captured, in the captured side's
     * color, so undo can put them back. removedStones holds the cells the node's setup stones
     * overwrote. koPoint is the ko in force after the move, read again when undo returns to this
     * entry.
     */
    private static final class HistoryEntry {
        private Point koPoint;
        private List<Move> addedStones;
        private List<Move> removedStones;

        public HistoryEntry(Collection<Point> addedStones, byte addedStonesColor, Point koPoint, Collection<Move> removedStones) {
            this.koPoint = koPoint;
            addStones(addedStones, addedStonesColor);
            setRemovedStones(removedStones);
        }

        public final Point getKoPoint() {
            return koPoint;
        }

        public final List<Move> getRemovedStones() {
            return removedStones;
        }

        public final List<Move> getAddedStones() {
            return addedStones;
        }

        /**
         * A null collection leaves the list null rather than empty, which is why readers check for
         * null before size; each point becomes a Move of the one given color.
         */
        public final void addStones(Collection<Point> stones, byte color) {
            if (stones == null) return;
            if (addedStones == null) addedStones = new ArrayList<Move>(8);

            for (Point c : stones)
                addedStones.add(new Move(c.x, c.y, color));
        }

        /**
         * Replaces earlier contents instead of appending, so a second call for the same node keeps
         * only the latest saved cells; null leaves the field unchanged.
         */
        public final void setRemovedStones(Collection<Move> stones) {
            if (stones == null) return;
            if (removedStones == null) removedStones = new ArrayList<Move>(8);
            else removedStones.clear();
            removedStones.addAll(stones);
        }
    }

    public static final Companion Companion = new Companion();
    public static final class Companion {
        private Companion() {
        }

        /**
         * SgfCodec may read several trees from the stream; only the first is returned.
         */
        public final GameTree parseStream(InputStream stream) throws IOException {
            GameTree[] trees = new SgfCodec().read(stream);
            return trees[0];
        }

        public final GameTree parse(String sgf) throws IOException {
            // The text is encoded as UTF-8 bytes and read back through an in-memory stream.
            byte[] bytes =
                    sgf.getBytes(kotlin.text.Charsets.UTF_8);
            InputStream stream = new ByteArrayInputStream(bytes);
            GameTree tree = parseStream(stream);
            stream.close();
            return tree;
        }
    }

    /**
     * Holds one entry per move between the root and currentNode: commitMove pushes, undoMove pops
     * and then reads the new top for the ko point.
     */
    private Stack<HistoryEntry> history = new Stack<HistoryEntry>();
    /**
     * When set, this is the anchor under which playStone records moves into the tree without
     * touching the board; null means normal play.
     */
    private GameNode pendingNode;
    /**
     * Raised in commitMove and lowered in undoMove: captures made by color 2 go to blackCaptures,
     * and captures made by any other color go to whiteCaptures.
     */
    private int blackCaptures;
    private int whiteCaptures;
    public GameInfo info = new GameInfo();
    private int boardSize;
    /**
     * A separate board of the same size holding per-point scoring values, used by getScoreAt and
     * setScoreAt and replaced by resetScoringBoard.
     */
    public Board scoringBoard;
    /**
     * Holds 1 or 2 and is flipped by switchColor after every commit and every undo; setFirstPlayer
     * maps 1 to 'B'.
     */
    private byte nextColor = 1;
    private Board board;
    private GameNode rootNode;
    private GameNode currentNode;

    public GameTree(Board board, double komi) {
        this.board = board;

        rootNode = new GameNode(GameNode.UNSET, GameNode.UNSET, (byte) 0);
        currentNode = rootNode;

        info.komi = komi;
        boardSize = this.board.getSize();
        info.boardSize = boardSize;
        resetScoringBoard();

        // Create labels for all existing stones
        ArrayList<Move> stones = new ArrayList<Move>(16);
        byte[] data = this.board.getCells();
        for (int x = 0; x < boardSize; x++)
            for (int y = 0; y < boardSize; y++) {
                // Cells are laid out row by row with y as the row: on 9x9, point (2,3) is index 2
                // + 3*9 = 29.
                byte color = data[x + y * boardSize];
                if (color != 0)
                    stones.add(new Move(x, y, color));
            }
        // The starting stones become the root's setup stones, so the tree describes the position
        // the board already shows.
        getRootNode().labels = stones;
        // Marks read with the board (LRF) become the root's marks, so they show with the problem.
        for (BoardMark mark : this.board.getMarks())
            getRootNode().addMark(mark);
        refreshMarks();
    }

    public GameTree(int aBoardSize, double komi, int handicap, String rules) {
        this(new Board(aBoardSize), komi);
        info.handicap = handicap;
        if (rules == null || rules.length() == 0)
            rules = "Japanese";
        info.rules = rules;

        // Under NZ or Chinese rules, matched ignoring case, the handicap count is stored in info
        // but no stones are placed.
        if (!kotlin.text.StringsKt.equals(rules, "NZ", true) && !kotlin.text.StringsKt.equals(rules, "Chinese", true))
            setHandicap(handicap);
    }

    public final String toSgf() {
        SgfCodec codec = new SgfCodec();
        try {
            return codec.format(this, true);
        } catch (Throwable e) {
            // Any failure while formatting, checked or not, leaves unwrapped; the throw keyword
            // only tells the compiler the method ends here.
            throw rethrowUnchecked(e);
        }
    }

    public final void writeSgf(OutputStream stream) throws IOException {
        SgfCodec codec = new SgfCodec();
        codec.write(this, stream);
    }

    public GameTree(int aBoardSize, double komi, int handicap) {
        this(aBoardSize, komi, handicap, "Japanese");
    }

    public GameTree(GameInfo gameInfo, GameNode baseNode) {
        // Starts from an empty board of the game's size with no handicap stones, then swaps in the
        // given info and tree; undoAll and applyNodeStones then place the root's setup stones on
        // that board.
        this(gameInfo.boardSize, gameInfo.komi, 0, gameInfo.rules);

        info = gameInfo;
        rootNode = baseNode;
        currentNode = baseNode;
        undoAll();
        applyNodeStones();
        refreshMarks();
    }

    public final boolean getHasSetup() {
        // Setup counts as present once info.root is set, which setFirstPlayer does.
        return info.root != null;
    }

    public final boolean playMove(int x, int y) {
        return playStone(x, y, nextColor);
    }

    public final boolean playAt(Point coords) {
        return playStone(coords.x, coords.y, nextColor);
    }

    public final boolean playStone(int x, int y, byte color) {
        // Recording mode: once currentNode has moved away from the anchor, the move is appended as
        // a new child of pendingNode. There is no legality check, no board change and no color
        // switch, and the new node becomes the anchor.
        if (pendingNode != null && pendingNode != currentNode) {
            GameNode newNode = new GameNode(x, y, color);
            newNode.parent = pendingNode;
            pendingNode.children.add(newNode);
            pendingNode = newNode;
        } else {
            // Passes arrive with negative x and skip the legality test.
            if (x >= 0 && !this.board.isLegalMove(x, y, color))
                return false;
            commitMove(x, y, color);
            // While anchored at the current node, the anchor follows the played move, so the two
            // stay equal and later moves are still played for real.
            if (pendingNode != null)
                pendingNode = currentNode;
        }
        return true;
    }

    public final void pass() {
        playStone(-1, -1, nextColor);
    }

    public final int getBlackCaptures() {
        return blackCaptures;
    }

    public final int getWhiteCaptures() {
        return whiteCaptures;
    }

    public final byte getNextColor() {
        return nextColor;
    }

    public final void setNextColor(byte nextColor) {
        this.nextColor = nextColor;
    }

    /**
     * Returns the stones the last move captured, in the captured side's color, as the top entry's
     * own list. The result is empty when nothing was captured or no move is on the stack.
     */
    public final Collection<Move> getLastCaptures() {
        if (history.empty())
            return new ArrayList<Move>();
        HistoryEntry entry = history.peek();
        List<Move> captured;
        if (entry.getAddedStones() != null)
            captured = entry.getAddedStones();
        else
            captured = new ArrayList<Move>();
        return captured;
    }

    public final void setFirstPlayer(byte player) {
        // Player 1 maps to 'B' and any other value to 'W'.
        int c = (player == 1) ? 'B' : 'W';
        info.root = new GameResult2((char) c, -1.0);
    }

    public final Board getBoard() {
        return board;
    }

    /**
     * A copy of the board as it stands now.
     */
    public final Board toBoard() {
        // A Board that refuses cloning surfaces as IllegalStateException.
        try {
            return (Board) board.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The node of the last move played, or null at the start of the game.
     */
    public final GameNode getLastMove() {
        // At the root there is no move, so null is returned instead of the root node.
        return currentNode.parent != null ? currentNode : null;
    }

    /**
     * The result level of the current node (LRF: greater than 0 right, 0 wrong), passed up to its
     * ancestors.
     */
    public final void setFollowUpMove(byte level) {
        currentNode.setLevel(level);
    }

    public final boolean isLegal(int x, int y) {
        return board.isLegalMove(x, y, nextColor);
    }

    public final void commitMove(int x, int y, byte player) {
        // Any x at or past the board edge is turned into a pass.
        if (x >= boardSize) {
            x = -1;
            y = -1;
        }

        // The old ko is cleared first and set again only if this move makes a new one.
        board.setKo(-1, -1);
        List<Point> captures = null;

        if (x >= 0 && y >= 0) {
            // Place stone
            captures = board.placeStone(x, y, player, true);

            // Test for simple Ko
            if (captures.size() == 1) {
                // Create a copy of the data and place a stone to test for capture
                byte[] originalData = this.board.getCells();
                // The cells are saved before the trial so that the trial stone, and any stones it
                // removes, can be copied back over the array getCells returned.
                byte[] copy = new byte[originalData.length];
                System.arraycopy(originalData, 0, copy, 0, originalData.length);

                Point capturedPoint = captures.get(0);
                // Trial recapture: if the opponent's stone on the single captured point would
                // itself capture exactly one stone, that point becomes the ko. Any other count
                // leaves no ko.
                List<Point> opponentCaptures = board.placeStone(capturedPoint.x, capturedPoint.y, Board.Companion.opposite(player), true);

                // Restore the original board data
                System.arraycopy(copy, 0, originalData, 0, originalData.length);

                // Set ko point
                if (opponentCaptures.size() == 1) board.setKo(capturedPoint.x, capturedPoint.y);
            }

            if (player == 2)
                blackCaptures += captures.size();
            else
                whiteCaptures += captures.size();
        }

        // Add node (even for pass)
        appendNode(x, y, player, captures);

        // Switch color
        switchColor();

        // This runs after appendNode, so the cells the setup stones replace are saved into the
        // entry just pushed for this node.
        applyNodeStones();
        refreshMarks();
    }

    /**
     * Reverses the current node's move and steps back to its parent, returning the undone node, or
     * null at the root, where nothing changes. With deleteBranch set, the node is also dropped
     * from the parent's children.
     */
    public final GameNode undoMove(boolean deleteBranch) {
        GameNode node = currentNode;
        if (currentNode.parent != null) {
            // Remove the played stone
            if (currentNode.x >= 0)
                board.setCell(currentNode.x, currentNode.y, (byte) 0);

            // Undo captures
            HistoryEntry historyEntry = history.pop();
            // Captured stones go back before the setup stones are undone. Setup cells are cleared
            // before their saved contents are restored, so a setup stone placed on an occupied
            // point gives that point its earlier stone back.
            if (historyEntry.getAddedStones() != null && historyEntry.getAddedStones().size() > 0) {
                for (Move stone : historyEntry.getAddedStones())
                    board.setCell(stone.x, stone.y, stone.color);
                // Captured stones carry the captured side's color, so color 2 means color 1 made
                // the capture and whiteCaptures is lowered, matching how commitMove raised it.
                boolean blackCapture = (historyEntry.getAddedStones().get(0).color == 2);

                if (!blackCapture)
                    blackCaptures -= historyEntry.getAddedStones().size();
                else
                    whiteCaptures -= historyEntry.getAddedStones().size();
            }

            // Clear previous labels
            if (currentNode.labels != null && currentNode.labels.size() > 0)
                for (Move stone : currentNode.labels)
                    this.board.setCell(stone.x, stone.y, (byte) 0);

            // Undo previous label changes
            if (historyEntry.getRemovedStones() != null && historyEntry.getRemovedStones().size() > 0)
                for (Move stone : historyEntry.getRemovedStones())
                    this.board.setCell(stone.x, stone.y, stone.color);

            // Set ko
            if (!history.empty()) {
                // The popped entry belonged to the undone move; the ko now in force is the one
                // stored with the parent's move, now on top of the stack.
                Point nextKoPoint = history.peek().getKoPoint();
                if (nextKoPoint != null)
                    board.setKo(nextKoPoint.x, nextKoPoint.y);
                else
                    board.setKo(-1, -1);
            } else
                board.setKo(-1, -1);

            // Move back in tree
            currentNode = currentNode.parent;

            // Only the parent's link is removed; the undone node and its subtree are still
            // returned to the caller.
            if (deleteBranch)
                currentNode.children.remove(node);

            // Update labels
            refreshMarks();

            switchColor();

            return node;
        } else
            return null;
    }

    public final void redoAll() {
        // 999999 is a bound that a leaf is reached well before; redoAll follows each node's
        // selected child to the end of the line.
        stepForward(999999);
    }

    public final void undoAll() {
        // With the negative bound, undo stops only when the root is reached.
        stepForward(-999999);
    }

    /**
     * Returns how many moves were actually made, which is fewer than the absolute value of moves
     * when a leaf or the root comes first; zero does nothing.
     */
    public final int stepForward(int moves) {
        // If moves > 0 go forward in the game, following the selected child of each node
        // if moves < 0 move back in the game
        int steps = 0;

        for (int i = 0; i < moves; i++) {
            int childrenCount = currentNode.children.size();

            if (childrenCount == 0)
                break;

            // flag stores the child last chosen from this node; an out-of-range value falls back
            // to the first child.
            byte selectedChild = currentNode.flag;
            if (selectedChild >= childrenCount || selectedChild < 0)
                selectedChild = 0;

            GameNode nextMove = currentNode.children.get(selectedChild);
            // Replay goes through commitMove without a legality check, so captures, ko and history
            // are rebuilt as they were when the move was first played.
            commitMove(nextMove.x, nextMove.y, nextMove.type);
            steps++;
        }

        int j = 0;
        // For moves = -3, undos run with j = 0, -1 and -2, stopping when j equals moves + 1 = -2,
        // so three moves are undone; moves = -1 undoes once.
        while ((moves + 1) <= 0 && currentNode.parent != null) {
            undoMove(false);
            steps++;
            if (j == moves + 1) break;
            j--;
        }

        // A root carrying its own move coordinates gets its stone drawn on the board, because no
        // commit places it.
        if (currentNode.parent == null && currentNode.x >= 0 && currentNode.y >= 0)
            board.setCell(currentNode.x, currentNode.y, currentNode.type);

        return steps;
    }

    public final void nextVariation() {
        moveToSibling(true);
    }

    public final GameNode getRootNode() {
        return rootNode;
    }

    public final void setRootNode(GameNode newValue) {
        // reset clears history and captures and empties the board before the new tree is
        // installed; with history empty, the root's setup stones are placed but not saved for
        // undo.
        reset();
        rootNode = newValue;
        currentNode = newValue;

        applyNodeStones();
    }
    
    public final GameNode getCurrentNode() {
        return currentNode;
    }

    public final int getHistorySize() {
        return history.size();
    }

    public final boolean isPendingNode() {
        return pendingNode != null;
    }

    public final void setAnchorAtCurrent(boolean enabled) {
        // Anchoring at the current node keeps the anchor in step with played moves; after
        // navigating away, new moves are recorded under the anchor instead of played.
        pendingNode = enabled ? currentNode : null;
    }

    public final void resetScoringBoard() {
        scoringBoard = new Board(boardSize);
    }

    public final void setSelectedChild(byte index) {
        currentNode.setSelectedChild(index);
    }

    public final void addSetupStone(int x, int y, byte color) {
        currentNode.addLabel(x, y, color);
        // Unlike commitMove, placeStone is called with false, and no history entry or color switch
        // happens.
        board.placeStone(x, y, color, false);
    }

    public final void rotate() {
        board.rotate();
        rotateNode(getRootNode());
        refreshMarks();
    }

    private final void rotateNode(GameNode node) {
        // Rotate the coordinate of the current stone
        if (node.x >= 0 && node.y >= 0) {
            // Rotation maps (x, y) to (y, size - 1 - x): on 19x19, (3, 0) becomes (0, 15).
            byte temp = node.x;
            node.x = node.y;
            node.y = (byte) (boardSize - temp - 1);
        }

        if (node.marks != null)
            for (BoardMark label : node.marks) {
                byte temp = label.x;
                label.x = label.y;
                label.y = (byte) (boardSize - temp - 1);
            }


        if (node.labels != null)
            for (Move label : node.labels) {
                byte temp = label.x;
                label.x = label.y;
                label.y = (byte) (boardSize - temp - 1);
            }

        // Recursion reaches every descendant, so the whole tree turns, not just the path to the
        // current node.
        for (GameNode nextMove : node.children)
            rotateNode(nextMove);
    }

    public final boolean isDoublePass() {
        GameNode parent = currentNode.parent;
        return (parent != null && currentNode.x == -1 && parent.x == -1);
    }

    public final void switchColor() {
        nextColor = (nextColor == 1) ? (byte) 2 : (byte) 1;
    }

    public final byte getScoreAt(int x, int y) {
        return scoringBoard.getCell(x, y);
    }

    public final void setScoreAt(int x, int y, byte value) {
        scoringBoard.setCell(x, y, value);
    }

    public final void reset() {
        // pendingNode and scoringBoard are left as they are.
        history.clear();
        rootNode = new GameNode(GameNode.UNSET, GameNode.UNSET, (byte) 0);
        currentNode = getRootNode();

        nextColor = 1;
        blackCaptures = 0;
        whiteCaptures = 0;

        board.reset();
    }

    private void appendNode(int x, int y, byte player, List<Point> captured) {
        currentNode = currentNode.getOrAddChild(x, y, player);
        GameNode parent = currentNode.parent;
        if (parent != null)
            parent.flag = (byte) Math.max(0, parent.children.indexOf(currentNode));
        // Captured points are stored in the captured side's color; for a pass the list is null.
        // The removed cells are filled in afterwards by applyNodeStones.
        history.push(new HistoryEntry(captured, Board.Companion.opposite(player), board.getKo(), null));
    }

    // Places the setup stones of the current node, remembering what they replaced
    private void applyNodeStones() {
        // Each setup stone overwrites its cell after the old value is saved. The saved list
        // replaces the top entry's removed stones so undoMove can restore them; at the root there
        // is no entry, and nothing is kept.
        if (currentNode.labels != null && currentNode.labels.size() != 0) {
            ArrayList<Move> removed = new ArrayList<Move>();
            for (Move label : currentNode.labels) {
                byte color = board.getCell(label.x, label.y);
                removed.add(new Move(label.x, label.y, color));
                board.setCell(label.x, label.y, label.color);
            }
            if (!history.empty())
                history.peek().setRemovedStones(removed);
        }
    }

    private void moveToSibling(boolean goToNext) {
        // Go to the next variation
        GameNode parent = currentNode.parent;
        if (parent == null)
            return;

        int childrenCount = parent.children.size();
        if (childrenCount <= 1)
            return;

        // Determine next variation to go to
        int nodePos = parent.children.indexOf(currentNode);
        if (nodePos < 0) {
            System.err.println("Cannot find current node in parent list");
            return;
        }

        int newIndex;
        // The index wraps around: with three children, next from index 2 goes to 0, and previous
        // from 0 goes to 2.
        if (goToNext)
            newIndex = (nodePos == childrenCount - 1) ? 0 : nodePos + 1;
        else
            newIndex = (nodePos == 0) ? childrenCount - 1 : nodePos - 1;

        GameNode nextMove = parent.children.get(newIndex);
        // Switching undoes the current move and commits the sibling, so the board, captures and
        // history stay in step.
        undoMove(false);
        commitMove(nextMove.x, nextMove.y, nextMove.type);
    }

    public final void setHandicap(int stones) {
        // Only odd board sizes get handicap stones, and max 9 stones
        if (stones <= 1 || boardSize % 2 == 0)
            return;

        if (stones > 9) stones = 9;

        // On boards larger than 12 the stones sit one line further in: 19x19 gives p1 = 3, p2 = 15
        // and mid = 9, while 9x9 gives 2, 6 and 4.
        int offset = (boardSize > 12) ? 1 : 0;
        int p1 = 0 + offset + 2;
        int mid = boardSize / 2;
        int p2 = boardSize - 1 - offset - 2;

        // The blocks are cumulative. Two stones take opposite corners, 3 adds (p1, p1), 4 adds
        // (p2, p2), 6 adds two points on the middle row and 8 two on the middle column. 5, 7 and 9
        // also add the center.
        if (stones >= 8) {
            addSetupStone(mid, p1, (byte) 1);
            addSetupStone(mid, p2, (byte) 1);
        }
        if (stones >= 6) {
            addSetupStone(p1, mid, (byte) 1);
            addSetupStone(p2, mid, (byte) 1);
        }
        if (stones >= 4) {
            addSetupStone(p2, p2, (byte) 1);
        }
        if (stones >= 3) {
            addSetupStone(p1, p1, (byte) 1);
        }
        if (stones >= 2) {
            addSetupStone(p1, p2, (byte) 1);
            addSetupStone(p2, p1, (byte) 1);
        }
        if (stones == 5 || stones == 7 || stones == 9) // This assumes a square board
            addSetupStone(mid, mid, (byte) 1);

        nextColor = 2; // White begins after placing handicap stones
        // The capped count is stored; an even board or a count of one returns earlier and leaves
        // info.handicap untouched.
        info.handicap = stones;
    }

    public final void refreshMarks() {
        // Board marks are rebuilt from scratch each time: mark type 2 on the current move, type 3
        // on the ko point, then the node's own marks.
        board.clearMarks();
        if (currentNode.x >= 0) board.addMark(new BoardMark(currentNode.x, currentNode.y, (byte) 2));

        Point ko = board.getKo();
        if (ko != null) board.addMark(new BoardMark(ko.x, ko.y, (byte) 3));
        if (currentNode.marks != null)
            for (BoardMark mark : currentNode.marks)
                board.addMark(mark);
    }

    public final double getKomi() {
        return info.komi;
    }

    public final int getHandicap() {
        return info.handicap;
    }

    // Rethrows checked exceptions from the codec without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // and callers need not declare it.
        throw (T) thrown;
    }

}
