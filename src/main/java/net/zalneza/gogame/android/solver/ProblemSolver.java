/*
 * Tracks a player's progress through a go problem stored as a GameTree. Moves and undos are
 * forwarded to the tree, and after each one the solver checks whether the current node is still on
 * the tree's known branches. The lives field holds -2 while on track. On leaving the track it
 * takes the level of the node reached, and it returns to -2 once an undo brings play back on
 * track. The problem's level is mirrored in the tree's lrf_level property, and the pack id,
 * problem number and a row/column position are kept alongside for callers.
 */
package net.zalneza.gogame.android.solver;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import net.zalneza.gogame.Level;
import net.zalneza.gogame.lrf.GameNode;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.problemappslib.Problem;

public final class ProblemSolver implements Problem {

    public static final Companion Companion = new Companion(null);
    private final GameTree game;
    private final int boardSize;
    private final long startTime;
    private final byte player;
    private int lives;
    private int row;
    private int column;
    private Level level;
    private String packSku;
    private int problemNumber;


    public ProblemSolver(GameTree game, int boardSize, long startTime) {
        Intrinsics.checkParameterIsNotNull(game, "game");
        this.game = game;
        this.boardSize = boardSize;
        this.startTime = startTime;
        // The player is always 1; playMove plays the tree's next colour.
        this.player = (byte) 1;
        // The stored property must parse as an int, otherwise Integer.parseInt throws and
        // construction fails; without the property, level stays null.
        if (this.game.info.hasProperty("lrf_level"))
            this.level = new Level(Integer.parseInt(this.game.info.getProperty("lrf_level")));

        // Calling reset here makes lives start at -2 and steps the tree back before first use.
        reset();
    }

    public final GameTree getGame() {
        return this.game;
    }

    public final int getLives() {
        return this.lives;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    public final Level getLevel() {
        return level;
    }

    public final void setLevel(Level level) {
        if (level == null) {
            Intrinsics.throwNpe();
        }
        // Writing the property keeps the tree's info in step with the field, so the level survives
        // with the tree data.
        this.game.info.setProperty("lrf_level", "" + level.getValue());
        this.level = level;
    }


    /**
     * Where the problem comes from: its pack (product id) and its number in the pack.
     */
    public final void setStats(int packId, int problemNumber) {
        this.packSku = "" + packId;
        this.problemNumber = problemNumber;
    }

    public final String getPackSku() {
        return packSku;
    }

    public final int getProblemNumber() {
        return problemNumber;
    }

    public final void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public final boolean playMove(int x, int y) {
        ArrayList<GameNode> children = game.getCurrentNode().children;
        int numChildren = children.size();

        if (!game.playMove(x, y))
            return false;

        // A grown child list means the tree added a node for this move; marking it -1 makes
        // isOnTrack report off track from that node.
        if (numChildren != children.size()) {
            game.getCurrentNode().level = -1;
        }

        // Off track: lives take the level of the current node
        if (!isOnTrack() && lives < 0) {
            setLives(game.getCurrentNode().level);
        }

        return true;
    }

    public final GameNode pickRandomMove() {
        ArrayList<GameNode> children = game.getCurrentNode().children;
        int size = children.size();
        if (size == 0) {
            return null;
        }

        ArrayList positive = new ArrayList(2);
        ArrayList zeros = new ArrayList(2);
        // Children with a negative level are never picked, and positive levels win over level 0.
        // Within the chosen group the pick is uniform, so two positive children each get half.
        for (GameNode child : children) {
            if (child.level > 0) {
                positive.add(child);
            } else if (child.level == 0) {
                zeros.add(child);
            }
        }

        GameNode nextNode = null;
        if (positive.size() == 0) {
            int numZeros = zeros.size();
            if (numZeros > 0) {
                nextNode = (GameNode) zeros.get((int) (Math.random() * numZeros));
            }
        } else {
            nextNode = (GameNode) positive.get((int) (Math.random() * positive.size()));
        }

        if (nextNode != null) {
            // Returns null when no child qualifies or when the tree rejects the move.
            return !playMove(nextNode.x, nextNode.y) ? null : nextNode;
        }
        return null;
    }

    public final boolean isOnTrack() {
        GameNode currentNode = game.getCurrentNode();
        // Only the first child's level is checked, and a node without children always counts as
        // off track.
        return currentNode.children.size() > 0 && currentNode.children.get(0).level >= 0 && currentNode.level >= 0;
    }

    public final void undoLastMove(boolean skipOpponent) {
        GameNode currentNode = game.undoMove(false);
        // A second undo happens only when the node returned by undoMove is not of the player's
        // type 1 and has a non-negative level; an off-track node stops the undo after one step.
        if (skipOpponent && currentNode != null && currentNode.type != player && currentNode.level >= 0) {
            game.undoMove(false);
        }

        // Back on track: reset the lives
        if (isOnTrack()) {
            setLives(-2);
        }
    }

    public final void reset() {
        // A very large negative step count moves the tree back before lives is reset to -2.
        game.stepForward(-999999);
        setLives(-2);
    }

    public final void setLives(int newValue) {
        lives = newValue;
    }

    /**
     * Holds no members; the public constructor taking a DefaultConstructorMarker only delegates to
     * the private one.
     */
    public static final class Companion {
        private Companion() {

        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

}
