/*
 * Base for the board themes. It holds shared paints and marker shapes, and draws the grid, star
 * points, stones, shadows and last-move ring; subclasses supply the stone bitmaps and the
 * background. The constructor builds only fixed paints. applyConfig must run before any draw call:
 * it stores the RenderConfig the draw methods read, sizes the line and text paints, and rebuilds
 * the markers for the cell size. It then asks the subclass for stone bitmaps through
 * renderBlackStone and renderWhiteStone. FlatRenderer and ShadowRenderer call it first in their
 * own applyConfig, then wrap those bitmaps into the stone and shadow drawables used by the draw
 * methods.
 */
package net.zalneza.gogame.android.stones;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import net.zalneza.gogame.R;

public abstract class BoardRenderer {

    public static final Companion Companion = new Companion();

    /**
     * Stone and shadow drawables stay null here until a subclass's applyConfig assigns them, and
     * the draw methods use them without checks.
     */
    protected Drawable blackStoneImage;
    protected Drawable whiteStoneImage;
    protected Drawable blackStoneShadow;
    protected Drawable whiteStoneShadow;
    /**
     * Null until applyConfig points it at the same Paint object as blackTextPaint, so a change
     * made through either one affects both.
     */
    public Paint labelPaint;
    public Paint textPaint;
    public final Paint gridPaint;
    public final Paint strokePaint;
    public final Paint whitePaint;
    /**
     * Set by applyConfig from the subclass renderers at the inset-reduced stone size, then wrapped
     * into drawables by the subclasses.
     */
    public Bitmap blackStoneBitmap;
    public Bitmap whiteStoneBitmap;
    public Paint whiteTextPaint;
    public Paint blackTextPaint;
    public Paint cursorPaint;
    public Paint redCursorPaint;
    public Paint greenPaint;
    public Paint greenStrokePaint;
    public Paint redPaint;
    /**
     * Rebuilt on each applyConfig with paths laid out in a cellSize by cellSize box; PathShape
     * scales them to whatever bounds they are drawn in.
     */
    public ShapeDrawable triangleMarker;
    public ShapeDrawable circleMarker;
    public ShapeDrawable crossMarker;
    public ShapeDrawable squareMarker;
    public ShapeDrawable blackCrossMarker;
    public ShapeDrawable whiteCrossMarker;
    public ShapeDrawable lastMoveMarker;
    protected final Paint starPaint;
    protected final Paint linePaint;
    protected final Paint lastMovePaint;
    /**
     * FlatRenderer and ClassicRenderer return their own color from getBoardColor overrides, so
     * read the color through the getter.
     */
    private final int boardColor = Color.parseColor("#E4E4E4");

    protected final Context getContext() {
        return this.context;
    }

    private Context context;

    protected final Resources getResources() {
        return this.resources;
    }

    private final Resources resources;

    public int getBoardColor() {
        return boardColor;
    }

    /**
     * Immutable sizing handed to applyConfig. cellSize is in pixels, boardSize is the number of
     * lines per side (boardSize - 1 is the last index), and stoneInset is the pixel gap between a
     * stone and each edge of its cell.
     */
    public static final class RenderConfig {
        private final int screenWidth;
        private final int screenHeight;
        private final float cellSize;
        private final int boardSize;
        private final int lineWidth;
        private final int stoneInset;

        public RenderConfig(int screenWidth, int screenHeight, float cellSize, int boardSize, int lineWidth, int stoneInset) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.cellSize = cellSize;
            this.boardSize = boardSize;
            this.lineWidth = lineWidth;
            this.stoneInset = stoneInset;
        }

        public final float getCellSize() {
            return this.cellSize;
        }

        public final int getBoardSize() {
            return this.boardSize;
        }

        public final int getLineWidth() {
            return this.lineWidth;
        }

        public final int getStoneInset() {
            return this.stoneInset;
        }
    }

    public abstract Bitmap renderBlackStone(int size);

    public abstract void drawBackground(Canvas canvas, int startX, int startY, int endX, int endY);

    public abstract Bitmap renderWhiteStone(int size);

    /** Static form of Companion.renderToBitmap, for Kotlin callers. */
    public static Bitmap renderToBitmap(Drawable drawable, int width, int height, Bitmap.Config config) {
        return Companion.renderToBitmap(drawable, width, height, config);
    }

    public static final class Companion {


        /**
         * Creates a width by height bitmap, sets the drawable's bounds to fill it and draws it
         * once; the drawable keeps those bounds afterwards. Bitmap.createBitmap rejects zero or
         * negative sizes.
         */
        public final Bitmap renderToBitmap(Drawable drawable, int width, int height, Bitmap.Config config) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas bitmapCanvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(bitmapCanvas);
            return bitmap;
        }

        private Companion() {

        }
    }

    public void applyConfig(RenderConfig config) {
        this.config = config;
        float cellSize = config.getCellSize();
        int boardSize = config.getBoardSize();
        int lineWidth = config.getLineWidth();
        // A stroke width of 0 draws a one-pixel hairline at any canvas scale, so lineWidth 0 and 1
        // both draw thin lines.
        linePaint.setStrokeWidth(lineWidth > 1 ? lineWidth : 0);
        // Text is 82% of a cell: cellSize 40 gives 32.8 px.
        whiteTextPaint.setTextSize(0.82F * cellSize);
        blackTextPaint.setTextSize(0.82F * cellSize);
        labelPaint = blackTextPaint;

        // The cross spans the middle half of the cell: for cellSize 40 it runs from (10,10) to
        // (30,30) and from (10,30) to (30,10).
        float crossSize = cellSize / 4;
        Path crossPath = new Path();
        crossPath.moveTo(crossSize, crossSize);
        crossPath.lineTo(cellSize - crossSize, cellSize - crossSize);
        crossPath.moveTo(crossSize, cellSize - crossSize);
        crossPath.lineTo(cellSize - crossSize, crossSize);

        Paint crossPaint = new Paint();
        crossPaint.setAntiAlias(true);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2);

        whiteCrossMarker = new ShapeDrawable(new PathShape(crossPath, cellSize, cellSize));
        // Paint.set copies values, so switching crossPaint to black next leaves this marker white
        // even though both markers share crossPath.
        whiteCrossMarker.getPaint().set(crossPaint);

        crossPaint.setColor(Color.BLACK);
        blackCrossMarker = new ShapeDrawable(new PathShape(crossPath, cellSize, cellSize));
        blackCrossMarker.getPaint().set(crossPaint);

        Path trianglePath = new Path();
        // Apex at top center, base along the bottom edge; rbound (half a cell) is also reused
        // below as circle center and radius.
        trianglePath.moveTo(0f, cellSize);
        float rbound = cellSize / 2.0F;
        trianglePath.lineTo(rbound, 0f);
        trianglePath.lineTo(cellSize, cellSize);
        trianglePath.close();
        triangleMarker = new ShapeDrawable(new PathShape(trianglePath, cellSize, cellSize));

        Path squarePath = new Path();
        squarePath.moveTo(0f, 0f);
        squarePath.lineTo(cellSize, 0f);
        squarePath.lineTo(cellSize, cellSize);
        squarePath.lineTo(0f, cellSize);
        squarePath.close();
        squareMarker = new ShapeDrawable(new PathShape(squarePath, cellSize, cellSize));

        // Unlike the stone crosses, this X runs corner to corner across the whole cell.
        Path xPath = new Path();
        xPath.moveTo(0f, 0f);
        xPath.lineTo(cellSize, cellSize);
        xPath.moveTo(cellSize, 0f);
        xPath.lineTo(0f, cellSize);
        crossMarker = new ShapeDrawable(new PathShape(xPath, cellSize, cellSize));

        // circleMarker and the other path markers keep their ShapeDrawable's own paint here; only
        // the two stone crosses and the last-move ring get paints assigned.
        Path circlePath = new Path();
        circlePath.addCircle(rbound, rbound, rbound, Path.Direction.CW);
        circleMarker = new ShapeDrawable(new PathShape(circlePath, cellSize, cellSize));

        Path lastMovePath = new Path();
        lastMovePath.addCircle(rbound, rbound, rbound, Path.Direction.CW);
        lastMoveMarker = new ShapeDrawable(new PathShape(lastMovePath, cellSize, cellSize));
        lastMoveMarker.getPaint().set(lastMovePaint);

        // Rounded cell minus the inset on both sides, clamped to 1 so createBitmap never gets
        // zero: cellSize 40.4 with inset 2 gives 40 - 4 = 36, and inset 25 on a 40 cell gives 1.
        int stoneSize = Math.max(1, Math.round(cellSize) - config.getStoneInset() * 2);
        // Runs the subclass renderers before the subclass's own applyConfig code that wraps these
        // bitmaps.
        blackStoneBitmap = renderBlackStone(stoneSize);
        whiteStoneBitmap = renderWhiteStone(stoneSize);
    }

    /**
     * visibleSize holds cell indices with inclusive right and bottom, so it draws width()+1
     * vertical and height()+1 horizontal lines, in coordinates where the region's top-left cell
     * starts at pixel (0,0). Needs applyConfig first for config.
     */
    public final void drawGrid(Canvas canvas, Rect visibleSize) {
        float cellSize = config.getCellSize();
        int boardSize = config.getBoardSize();
        float halfCell = cellSize / 2.0F;
        // Columns 3 to 8 with cellSize 40 give 6 * 40 = 240 px.
        float gridWidth = (float) (visibleSize.width() + 1) * cellSize;
        float gridHeight = (float) (visibleSize.height() + 1) * cellSize;

        // lines stop at the middle of the cell on the board edges
        float startX = visibleSize.left == 0 ? halfCell : 0.0F;
        // Comparing against boardSize - 1 treats right and bottom as the last visible index; on
        // inner edges lines run the full extent to meet the neighbouring region.
        int lastIndex = boardSize - 1;
        float endX = visibleSize.right == lastIndex ? gridWidth - halfCell : gridWidth;
        float startY = visibleSize.top == 0 ? halfCell : 0.0F;
        float endY = visibleSize.bottom == lastIndex ? gridHeight - halfCell : gridHeight;

        int columns = visibleSize.width();
        for (int x = 0; x <= columns; x++) {
            // Each line passes through its cell's center: for cellSize 40, columns 0, 1 and 2 sit
            // at 20, 60 and 100.
            float lineX = halfCell + (float) x * cellSize;
            canvas.drawLine(lineX, startY, lineX, endY, this.linePaint);
        }

        int rows = visibleSize.height();
        for (int y = 0; y <= rows; y++) {
            float lineY = halfCell + (float) y * cellSize;
            canvas.drawLine(startX, lineY, endX, lineY, this.linePaint);
        }

        float boardPixelSize = (float) boardSize * cellSize;
        float starPointRadius = halfCell / 4.0F;
        // The offset counts half-cells. 7 puts the corner points on index 3 for boards above 12,
        // and 5 puts them on index 2. For boardSize 19 and cellSize 40 at origin 0, starMinX is
        // 140 and starMaxX is 760 - 140 = 620, the centers of columns 3 and 15.
        int starPointOffset = boardSize > 12 ? 7 : 5;
        // Star positions are computed in whole-board pixels and shifted by the visible origin, so
        // points outside the region fall off the canvas.
        float originXPx = (float) visibleSize.left * cellSize;
        float originYPx = cellSize * (float) visibleSize.top;
        float starMinX = -originXPx + cellSize / 2.0F * (float) starPointOffset;
        float starMinY = -originYPx + cellSize / 2.0F * (float) starPointOffset;
        canvas.drawCircle(starMinX, starMinY, starPointRadius, this.starPaint);
        float starMaxX = -originXPx + boardPixelSize - cellSize / 2.0F * (float) starPointOffset;
        canvas.drawCircle(starMaxX, starMinY, starPointRadius, this.starPaint);
        float starMaxY = -originYPx + boardPixelSize - cellSize / 2.0F * (float) starPointOffset;
        canvas.drawCircle(starMinX, starMaxY, starPointRadius, this.starPaint);
        canvas.drawCircle(starMaxX, starMaxY, starPointRadius, this.starPaint);
        // Only odd sizes get a center point, at boardPixelSize / 2 (column 4 on 9x9). Only odd
        // sizes above 10 also get the four side points.
        if (boardSize % 2 == 1) {
            canvas.drawCircle(-originXPx + boardPixelSize / 2.0F, -originYPx + boardPixelSize / 2.0F, starPointRadius, this.starPaint);
            if (boardSize > 10) {
                canvas.drawCircle(-originXPx + boardPixelSize / 2.0F, starMinY, starPointRadius, this.starPaint);
                canvas.drawCircle(-originXPx + boardPixelSize / 2.0F, starMaxY, starPointRadius, this.starPaint);
                canvas.drawCircle(starMinX, -originYPx + boardPixelSize / 2.0F, starPointRadius, this.starPaint);
                canvas.drawCircle(starMaxX, -originYPx + boardPixelSize / 2.0F, starPointRadius, this.starPaint);
            }
        }

    }

    // Draws the black stone image with a white cross over the whole cell.
    public final void drawBlackStone(Canvas canvas, int x, int y, int cellSize) {
        // For x 100, cellSize 40 and inset 2, the stone bounds are 102 to 138 and the cross bounds
        // are 100 to 140. The int cellSize argument is separate from the config's float cell size.
        int inset = config.getStoneInset();
        this.blackStoneImage.setBounds(x + inset, y + inset, x + cellSize - inset, y + cellSize - inset);
        this.blackStoneImage.draw(canvas);

        this.whiteCrossMarker.setBounds(x, y, x + cellSize, y + cellSize);
        this.whiteCrossMarker.draw(canvas);
    }

    // Draws the white stone image with a black cross over the whole cell.
    public final void drawWhiteStone(Canvas canvas, int x, int y, int cellSize) {
        int inset = config.getStoneInset();
        this.whiteStoneImage.setBounds(x + inset, y + inset, x + cellSize - inset, y + cellSize - inset);
        this.whiteStoneImage.draw(canvas);

        this.blackCrossMarker.setBounds(x, y, x + cellSize, y + cellSize);
        this.blackCrossMarker.draw(canvas);
    }

    /**
     * In FlatRenderer and ShadowRenderer, shadows reuse the stone bitmap with their own alpha,
     * drawn in the same inset bounds as the stone.
     */
    public final void drawBlackShadow(Canvas canvas, int x, int y, int cellSize) {
        int inset = config.getStoneInset();
        this.blackStoneShadow.setBounds(x + inset, y + inset, x + cellSize - inset, y + cellSize - inset);
        this.blackStoneShadow.draw(canvas);
    }

    public final void drawWhiteShadow(Canvas canvas, int x, int y, int cellSize) {
        int inset = config.getStoneInset();
        this.whiteStoneShadow.setBounds(x + inset, y + inset, x + cellSize - inset, y + cellSize - inset);
        this.whiteStoneShadow.draw(canvas);
    }

    /**
     * The ring uses the stone's inset bounds; its hairline stroke paint outlines the stone rather
     * than covering it.
     */
    public final void drawLastMove(Canvas canvas, int x, int y, int cellSize) {
        int inset = config.getStoneInset();
        this.lastMoveMarker.setBounds(x + inset, y + inset, x + cellSize - inset, y + cellSize - inset);
        this.lastMoveMarker.draw(canvas);
    }

    /**
     * Null until applyConfig; every draw method reads it.
     */
    protected RenderConfig config;

    /**
     * Creates nothing size-dependent; the cursor stroke width is read here from a dimension
     * resource, so context must give working resources.
     */
    public BoardRenderer(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0F);
        this.gridPaint = paint;
        // strokePaint and whitePaint start as copies of gridPaint with its 4 px anti-aliased
        // stroke; later changes to gridPaint don't reach them.
        this.strokePaint = new Paint(this.gridPaint);
        paint = new Paint(this.gridPaint);
        paint.setColor(Color.WHITE);
        this.whitePaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.0F);
        paint.setColor(Color.WHITE);
        this.whiteTextPaint = paint;
        paint = new Paint(this.whiteTextPaint);
        // Copied from whiteTextPaint before recoloring; applyConfig later sets the text size on
        // both paints.
        paint.setColor(Color.rgb(33, 33, 33));
        this.blackTextPaint = paint;
        paint = new Paint();
        paint.setColor(Color.rgb(158, 55, 158));
        paint.setStrokeWidth((float) this.resources.getDimensionPixelSize(R.dimen.cross_cursor_size));
        this.cursorPaint = paint;
        // The red cursor copies the cursor's resource-based stroke width and changes only the
        // color.
        this.redCursorPaint = new Paint(paint);
        this.redCursorPaint.setColor(Color.rgb(232, 25, 25));
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 200, 0));
        this.greenPaint = paint;
        this.greenStrokePaint = new Paint(this.greenPaint);
        this.greenStrokePaint.setStyle(Paint.Style.STROKE);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(200, 0, 0));
        this.redPaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Color and style for starPaint and linePaint come from subclasses: FlatRenderer sets them
        // in applyConfig, ShadowRenderer in its constructor.
        this.starPaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        this.linePaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(170, 128, 125, 44));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.0F);
        this.lastMovePaint = paint;
    }
}
