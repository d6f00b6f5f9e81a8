/*
 * A FlatRenderer that changes only the colors returned by the getters FlatRenderer reads.
 * Background, grid marks and stone bitmaps all come from FlatRenderer's code.
 */
package net.zalneza.gogame.android.stones;

import android.content.Context;
import android.graphics.Color;

public final class ClassicRenderer extends FlatRenderer {
    private final int backgroundColor = Color.parseColor("#8D8D8D");
    private final int markColor = Color.parseColor("#000000");

    private final int blackStoneColor = Color.BLACK;
    private final int blackBorderColor = Color.parseColor("#000000");
    private final int whiteStoneColor = Color.parseColor("#CCCCCC");
    private final int whiteBorderColor = Color.BLACK;
    private final int boardColor = Color.parseColor("#B8B8B8");

    @Override
    protected int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    protected int getMarkColor() {
        return markColor;
    }

    @Override
    protected int getBlackStoneColor() {
        return blackStoneColor;
    }

    /**
     * FlatRenderer.createStone draws an outline only when a stone's border color differs from its
     * fill color, so these pairs decide whether stones are outlined.
     */
    @Override
    protected int getBlackBorderColor() {
        return blackBorderColor;
    }

    @Override
    protected int getWhiteStoneColor() {
        return whiteStoneColor;
    }

    @Override
    protected int getWhiteBorderColor() {
        return whiteBorderColor;
    }

    /**
     * Only what callers get back changes; FlatRenderer's drawing does not read the board color.
     */
    @Override
    public int getBoardColor() {
        return boardColor;
    }

    public ClassicRenderer(Context context) {
        super(context);
    }
}
