/*
 * A node of a game tree, holding one move's coordinates and type, a comment, optional labels and
 * marks, a parent link and its children. getOrAddChild finds children through equals, which
 * compares only x, y and type, so replaying a known move returns the existing branch. setLevel
 * pushes a node's level up through its ancestors.
 */
package net.zalneza.gogame.lrf;

import java.util.ArrayList;
import java.util.Iterator;

import net.zalneza.gogame.Move;

public final class GameNode {
    /**
     * Used as x and y by the no-argument constructor to mean the node has no board position.
     */
    public static byte UNSET = -9;
    public ArrayList<GameNode> children;
    /**
     * Stores the comment as UTF-8 bytes and converts it on each get.
     */
    private byte[] commentBytes;
    public byte flag;
    /**
     * Starts at -1; getOrAddChild copies the parent's level into a new child.
     */
    public byte level;
    public ArrayList<Move> labels;
    public ArrayList<BoardMark> marks;
    public GameNode parent;
    public byte type;
    public byte x;
    public byte y;

    public GameNode() {
        this.level = (byte) -1;
        this.flag = (byte) 0;
        this.children = new ArrayList<>(1);
        this.x = this.y = UNSET;
    }

    public GameNode(int x, int y, byte type) {
        this.level = (byte) -1;
        this.flag = (byte) 0;
        this.children = new ArrayList<>(1);
        this.x = (byte) x;
        this.y = (byte) y;
        this.type = type;
    }

    /**
     * Gives an empty string when nothing was set and "[Error]" if decoding throws.
     */
    public final String getComment() {
        byte[] bytes = this.commentBytes;
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception unused) {
            return "[Error]";
        }
    }

    /**
     * Any exception, including the one a null value causes, is swallowed and leaves the previous
     * comment in place.
     */
    public final void setComment(String value) {
        try {
            this.commentBytes = value.getBytes("UTF-8");
        } catch (Exception unused) {
        }
    }

    /**
     * Removes an earlier equal label before appending. What counts as equal is decided by
     * Move.equals.
     */
    public final void addLabel(int x, int y, byte color) {
        if (this.labels == null) {
            this.labels = new ArrayList<>(6);
        }
        Move mark = new Move(x, y, color);
        int indexOf = this.labels.indexOf(mark);
        if (indexOf >= 0) {
            this.labels.remove(indexOf);
        }
        this.labels.add(mark);
    }

    /**
     * Skips removeMark on first use, because the list was just created and removeMark expects
     * marks to exist.
     */
    public final void addMark(BoardMark newMark) {
        if (this.marks == null) {
            this.marks = new ArrayList<>(4);
        } else {
            removeMark(newMark.x, newMark.y);
        }
        this.marks.add(newMark);
    }

    /**
     * Picks the child that stepping forward follows.
     */
    public final void setSelectedChild(byte index) {
        this.flag = index;
    }

    public final void attachChild(GameNode child) {
        this.children.add(child);
        child.parent = this;
    }

    /**
     * Each ancestor is set to the maximum of its children's levels, so a parent can go down as
     * well as up. Example: setting a child to 5 while its sibling is 2 makes the parent 5, then
     * the grandparent is recomputed. The walk stops at the root or at a parent already at that
     * maximum.
     */
    public final void setLevel(int level) {
        this.level = (byte) level;
        GameNode node = this;
        // Propagate the highest child level up through the ancestors until it stops changing
        while (true) {
            GameNode parentNode = node.parent;
            if (parentNode != null) {
                Iterator it = parentNode.children.iterator();
                int maxLevel = -1;
                while (it.hasNext()) {
                    byte b = ((GameNode) it.next()).level;
                    int childLevel = b;
                    if (childLevel > maxLevel) {
                        maxLevel = childLevel;
                    }
                }
                if (maxLevel == parentNode.level) {
                    return;
                }
                parentNode.level = (byte) maxLevel;
                node = parentNode;
            } else {
                return;
            }
        }
    }

    public final void removeMark(int x, int y) {
        Iterator it = this.marks.iterator();
        while (it.hasNext()) {
            BoardMark mark = (BoardMark) it.next();
            if (mark.x == x && mark.y == y) {
                this.marks.remove(mark);
                return;
            }
        }
    }

    /**
     * A new child takes this node's level without calling setLevel. An existing equal child is
     * returned unchanged, and the new node is discarded.
     */
    public final GameNode getOrAddChild(int x, int y, byte type) {
        GameNode child = new GameNode(x, y, type);
        int indexOf = this.children.indexOf(child);
        if (indexOf < 0) {
            child.parent = this;
            child.level = this.level;
            this.children.add(child);
            return child;
        }
        return (GameNode) this.children.get(indexOf);
    }

    /**
     * Ignores comment, children, marks and parent.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof GameNode) {
            GameNode node = (GameNode) obj;
            if (((int) node.x) == this.x && node.y == this.y && node.type == this.type) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final String toString() {
        return String.format("[GameNode] " + ((int) this.type) + ", x=" + ((int) this.x) + ", y=" + ((int) this.y));
    }
}
