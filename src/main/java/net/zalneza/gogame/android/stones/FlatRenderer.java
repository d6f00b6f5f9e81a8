/*
 * Theme with solid-color stones on a plain background. applyConfig first lets the base class build
 * stone bitmaps through renderBlackStone and renderWhiteStone. It then sets line, star and
 * background colors from the overridable getters and wraps each bitmap twice, as a stone drawable
 * and as a shadow drawable with different alpha. ClassicRenderer changes the look by overriding
 * only these color getters.
 */
package net.zalneza.gogame.android.stones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import net.zalneza.gogame.R;

public class FlatRenderer extends BoardRenderer {
    private final int backgroundColor = Color.WHITE;
    private final int markColor = Color.rgb(64, 64, 64);
    private final int blackStoneColor = Color.BLACK;
    private final int blackBorderColor = Color.BLACK;
    private final int whiteStoneColor = Color.WHITE;
    private final int whiteBorderColor = Color.BLACK;
    private final int boardColor = Color.parseColor("#E4E4E4");

    /**
     * Color getters are read during applyConfig and stone rendering, so an override takes effect
     * on the next applyConfig.
     */
    protected int getBackgroundColor() {
        return backgroundColor;
    }

    protected int getMarkColor() {
        return markColor;
    }

    protected int getBlackStoneColor() {
        return blackStoneColor;
    }

    protected int getBlackBorderColor() {
        return blackBorderColor;
    }

    protected int getWhiteStoneColor() {
        return whiteStoneColor;
    }

    protected int getWhiteBorderColor() {
        return whiteBorderColor;
    }

    @Override
    public int getBoardColor() {
        return boardColor;
    }

    /**
     * Its color is assigned in applyConfig; drawBackground before that uses a default Paint.
     */
    private final Paint backgroundPaint = new Paint();

    public FlatRenderer(Context context) {
        super(context);
    }

    @Override
    public void applyConfig(BoardRenderer.RenderConfig config) {
        super.applyConfig(config);

        backgroundPaint.setColor(getBackgroundColor());

        linePaint.setColor(getMarkColor());
        linePaint.setStyle(Paint.Style.STROKE);

        starPaint.setAntiAlias(true);
        starPaint.setColor(getMarkColor());
        starPaint.setStyle(Paint.Style.FILL);

        // Wraps the bitmaps super.applyConfig just produced, so super must run first; stone and
        // shadow share one bitmap and differ only in alpha.
        blackStoneImage = new BitmapDrawable(getResources(), blackStoneBitmap);
        blackStoneImage.setAlpha(104);  // 40 %
        whiteStoneImage = new BitmapDrawable(getResources(), whiteStoneBitmap);
        whiteStoneImage.setAlpha(104);  // 40 %

        blackStoneShadow = new BitmapDrawable(getResources(), blackStoneBitmap);
        blackStoneShadow.setAlpha(112);  // 44 %
        whiteStoneShadow = new BitmapDrawable(getResources(), whiteStoneBitmap);
        whiteStoneShadow.setAlpha(144);  // 56 %

    }

    @Override
    public void drawBackground(Canvas canvas, int startX, int startY, int endX, int endY) {
        canvas.drawRect(startX, startY, endX, endY, backgroundPaint);
    }

    @Override
    public Bitmap renderBlackStone(int size) {
        return createStone(size, getBlackStoneColor(), getBlackBorderColor());
    }

    @Override
    public Bitmap renderWhiteStone(int size) {
        return createStone(size, getWhiteStoneColor(), getWhiteBorderColor());
    }

    private final Bitmap createStone(int size, int fillColor, int borderColor) {
        Bitmap outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas bitmapCanvas = new Canvas(outputBitmap);
        ShapeDrawable stoneDrawable = new ShapeDrawable(new OvalShape());

        final Paint paint = stoneDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);

        // When fill and border colors are equal there is no outline, and the oval fills the whole
        // bitmap.
        if (fillColor == borderColor) {
            stoneDrawable.setBounds(0, 0, size, size);
            stoneDrawable.draw(bitmapCanvas);
        }
        else {
            // Border width in pixels comes from a dimension resource.
            float strokeWidth = getResources().getDimensionPixelSize(R.dimen.blackwhite_theme_stone_border);

            // adjust bounds to avoid clipping of stroke
            int offset = (int) Math.ceil(strokeWidth / 2);
            // The stroke is centered on the oval's edge, so shrinking by half its width keeps it
            // inside: a 3 px stroke gives offset 2, an oval from 2 to size - 2, and a stroke
            // reaching out to 0.5 px.
            stoneDrawable.setBounds(offset, offset, size - offset, size - offset);
            stoneDrawable.draw(bitmapCanvas);

            // The second pass reuses the same drawable and paint, switched to a stroke in the
            // border color, so the outline lies over the fill's edge.
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            stoneDrawable.draw(bitmapCanvas);
        }

        return outputBitmap;
    }
}
