/*
 * Renders a square thumbnail of a board region, made of a grid plus stones, scaled so the region's
 * longer side fills the view's shorter one up to rounding. Stone bitmaps are drawn once per cell
 * size and cached. setBoard and size changes set the dirty flag, and onDraw rebuilds the bitmaps
 * lazily before painting. Without a board, a usable size or a positive cell size, bitmapsReady
 * stays false and nothing is painted. onMeasure keeps the view square where the measure specs
 * allow.
 */
package net.zalneza.gogame.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.Objects;

import net.zalneza.commonlib.extensions.android.GraphicsKt;
import net.zalneza.gogame.R;
import net.zalneza.gogame.lrf.Board;
import net.zalneza.gogame.util.Rect2;

public final class TsumegoThumbnailView extends View {

    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint blackStonePaint;
    private Paint whiteStonePaint;
    private Paint stonePaint;
    private ShapeDrawable blackStoneDrawable;
    private ShapeDrawable whiteStoneDrawable;
    private ShapeDrawable shadowDrawable;
    private float stoneSpacing;

    private Board board;
    /**
     * Starts true so the first draw builds bitmaps, and is cleared only after a successful
     * rebuild.
     */
    private boolean dirty = true;
    /**
     * Region of board indexes being shown, inclusive on all sides, possibly widened in
     * rebuildBitmaps to fill a square.
     */
    private Rect bounds;
    private int boardSize;
    private int cellSize;
    private int gridSize;
    private Bitmap blackStoneBitmap;
    private Bitmap whiteStoneBitmap;
    private boolean bitmapsReady;

    public Board getBoard() {
        return board;
    }

    public void setBoard(Board board) {
        // An equal board keeps the cached bitmaps and layout and triggers no redraw.
        if (!Objects.equals(this.board, board)) {
            this.board = board;
            markDirty();
        }
    }

    public TsumegoThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TsumegoThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();

        setWillNotDraw(false);

        stoneSpacing = resources.getDimensionPixelSize(R.dimen.tsumego_thumbnail_stones_spacing);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.tsumego_browser_preview_bg));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
        gridPaint.setColor(Color.BLACK);

        stonePaint = new Paint();
        whiteStonePaint = new Paint();
        whiteStonePaint.setAntiAlias(true);
        blackStonePaint = new Paint();
        blackStonePaint.setAntiAlias(true);
        whiteStoneDrawable = new ShapeDrawable(new OvalShape());
        blackStoneDrawable = new ShapeDrawable(new OvalShape());
        shadowDrawable = new ShapeDrawable(new OvalShape());

        Paint shadowPaint = shadowDrawable.getPaint();
        shadowPaint.setColor(Color.argb(100, 0, 0, 0));
        shadowPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        markDirty();
    }

    private void markDirty() {
        dirty = true;
        invalidate();
    }

    private void rebuildBitmaps() {

        if (!dirty) {
            return;
        }

        bitmapsReady = false;

        int size = getWidth();
        int h = getHeight();

        // Nothing is built without a board and a usable size; dirty stays true, so the next onDraw
        // tries again.
        if (board == null || size <= 0 || h <= 0 ||
                size >= 1000000 || h >= 1000000) {
            return;
        }

        boardSize = board.getSize();
        Rect2 boardBounds = board.getBounds();
        bounds = new Rect(boardBounds.getLeft(), boardBounds.getTop(), boardBounds.getRight(), boardBounds.getBottom());
        GraphicsKt.inset(bounds, 1, new Rect(0, 0, boardSize - 1, boardSize - 1));
        int minSize = Math.min(size, h);

        int intersectionsH = bounds.width();
        int intersectionsV = bounds.height();
        // Bounds are inclusive, so a span of 6 covers 7 points. For a 300x280 view and 7 points,
        // cellSize is 280/7 = 40 and gridSize is 280.
        int intersections = Math.max(intersectionsH, intersectionsV) + 1;

        cellSize = minSize / intersections;
        gridSize = cellSize * intersections;

        // As an int, this rejects exactly the case where the shorter view side is smaller than the
        // point count.
        if (cellSize <= 0.0001f) {
            return; // We don't want cell size to be zero or negative
        }

        // Adjust size to match margins
        if (intersectionsH + 1 < intersections) {
            // A region narrower than the square is widened away from the board edge it touches, so
            // 5 points at the left edge in a 7-point square get right = 6; the vertical check
            // below does the same.
            if (bounds.left == 0) {
                bounds.right = intersections - 1;
            } else if (bounds.right == boardSize - 1) {
                bounds.left = boardSize - intersections;
            }
        }
        if (intersectionsV + 1 < intersections) {
            if (bounds.top == 0) {
                bounds.bottom = intersections - 1;
            } else if (bounds.bottom == boardSize - 1) {
                bounds.top = boardSize - intersections;
            }
        }

        blackStoneBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
        whiteStoneBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);

        Canvas whiteCanvas = new Canvas(whiteStoneBitmap);
        Canvas blackCanvas = new Canvas(blackStoneBitmap);

        // Radial gradient from dark grey at (cellSize/3, cellSize/10) to black over a radius just
        // under half a cell.
        float x = cellSize / 3f;
        float y = cellSize / 10f;
        float r = cellSize / 2.1f;
        blackStonePaint.setShader(new RadialGradient(x, y, r, Color.rgb(70, 70, 70), Color.BLACK, Shader.TileMode.CLAMP));
        whiteStonePaint.setShader(new LinearGradient((int) (cellSize * 0.33), 0, cellSize, cellSize, Color.rgb(255, 255, 255), Color.rgb(142, 142, 142), Shader.TileMode.CLAMP));

        // With cellSize 40 and spacing 4, padding is 2, so the stone spans 2..38 and the shadow
        // spans 4..40, showing past its lower-right edge.
        int padding = Math.round(stoneSpacing / 2);
        Rect drawBounds = new Rect(padding, padding, cellSize - padding, cellSize - padding);
        whiteStoneDrawable.getPaint().set(whiteStonePaint);
        blackStoneDrawable.getPaint().set(blackStonePaint);
        whiteStoneDrawable.setBounds(drawBounds);
        blackStoneDrawable.setBounds(drawBounds);
        shadowDrawable.setBounds(padding * 2, padding * 2, cellSize, cellSize);

        // The shadow is painted first so each stone covers all of it but the offset edge.
        shadowDrawable.draw(whiteCanvas);
        shadowDrawable.draw(blackCanvas);
        whiteStoneDrawable.draw(whiteCanvas);
        blackStoneDrawable.draw(blackCanvas);

        dirty = false;
        bitmapsReady = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rebuilding here, not on board or size changes, means the laid-out width and height are
        // known.
        rebuildBitmaps();

        if (!bitmapsReady || board == null) {
            return;
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        float startX = 0;
        float startY = 0;
        float endX = gridSize;
        float endY = gridSize;

        // Lines stop at outer cell centres where the region meets a board edge, and run to the
        // view edge elsewhere.
        if (bounds.left == 0) {
            startX = cellSize / 2f;
        }
        if (bounds.top == 0) {
            startY = cellSize / 2f;
        }
        if (bounds.right == boardSize - 1) {
            endX -= cellSize / 2f;
        }
        if (bounds.bottom == boardSize - 1) {
            endY -= cellSize / 2f;
        }

        // For cellSize 40 and gridSize 280, lines sit at 20, 60 ... 260, seven in each direction.
        for (float i = cellSize / 2f; i < gridSize; i += cellSize) {
            canvas.drawLine(i, startY, i, endY, gridPaint);
            canvas.drawLine(startX, i, endX, i, gridPaint);
        }

        byte[] cells = board.getCells();

        for (int x = bounds.left; x <= bounds.right; x++) {
            for (int y = bounds.top; y <= bounds.bottom; y++) {
                // Cells are stored row by row; 1 draws a black stone, 0 draws nothing, and any
                // other value draws a white one.
                byte stone = cells[y * boardSize + x];
                Bitmap stoneBitmap = stone == 1 ? blackStoneBitmap : whiteStoneBitmap;
                if (stone != 0) {
                    canvas.drawBitmap(stoneBitmap, cellSize * (x - bounds.left), cellSize * (y - bounds.top), stonePaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenDimension;

        // An AT_MOST limit on either side yields a square of the smaller given size.
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            chosenDimension = Math.min(widthSize, heightSize);
            setMeasuredDimension(chosenDimension, chosenDimension);
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(widthSize, widthSize);
        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(heightSize, heightSize);
        } else {
            // Other combinations, such as both EXACTLY, keep the given sizes even when they
            // differ.
            setMeasuredDimension(widthSize, heightSize);
        }

    }
}
