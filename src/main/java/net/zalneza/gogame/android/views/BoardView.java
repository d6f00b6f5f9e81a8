/*
 * Draws a GameTree's board in a view kept square, and turns touches into board points. showGame
 * stores the game and works out the visible region. configure turns that region and the view size
 * into a cell size and centring offsets, hands them to the theme's renderer and marks the theme
 * ready; drawing and touches wait for that. onDraw paints, in order, the background, grid, stones,
 * marks, last move, answers, placement rings and cursor, all relative to the region's top-left
 * point. A press reaches the listener only on ACTION_UP at a point isPressAllowed accepts, and
 * never while the view is locked.
 */
package net.zalneza.gogame.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Locale;

import net.zalneza.gogame.android.stones.BoardRenderer;
import net.zalneza.gogame.android.stones.ClassicRenderer;
import net.zalneza.gogame.android.stones.FlatRenderer;
import net.zalneza.gogame.android.stones.ShadowRenderer;
import net.zalneza.gogame.android.stones.WoodRenderer;
import net.zalneza.gogame.lrf.Board;
import net.zalneza.gogame.lrf.BoardMark;
import net.zalneza.gogame.lrf.GameNode;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.SgfCodec;
import net.zalneza.gogame.util.Rect2;

/**
 * The Go board: draws a game's board through the renderer of the chosen theme, and reports a tap
 * as board coordinates (column x, row y, 0-based, as Board.getCell) to its BoardListener.
 * While a finger is down a cross cursor follows it, and each change of the pointed intersection
 * is reported through onCursorMoved(x, y); (-1, -1) when the finger lifts or leaves the board.
 */
public class BoardView extends View {

    /**
     * onPress comes only for points that pass isPressAllowed.
     */
    public interface BoardListener {
        void onPress(int x, int y);

        void onCursorMoved(int x, int y);
    }

    /**
     * Called once the theme has been configured for a real size.
     */
    public interface InitListener {
        void onThemeLoaded(BoardRenderer theme);
    }

    // Board mark types: 2 last move, 3 ko (GameTree.refreshMarks), 9 label (LabelMark); the
    // others are SgfCodec's
    private static final int MARK_LAST_MOVE = 2;
    /**
     * Ko marks are drawn with the same square marker as SgfCodec's square.
     */
    private static final int MARK_KO = 3;
    private static final int MARK_TRIANGLE = SgfCodec.MARK_TRIANGLE;
    private static final int MARK_SQUARE = SgfCodec.MARK_SQUARE;
    private static final int MARK_CIRCLE = SgfCodec.MARK_CIRCLE;
    private static final int MARK_CROSS = SgfCodec.MARK_CROSS;
    /**
     * Label marks draw their symbol as text instead of a shape.
     */
    private static final int MARK_LABEL = 9;

    private BoardRenderer theme;
    private String themeName;
    /**
     * False from a theme change until configure has had both a game and a non-zero size. onDraw
     * and onTouchEvent do nothing until it is true.
     */
    private boolean themeReady;
    private GameTree game;
    private boolean zoomed;
    /**
     * Board coordinates of the first and last shown column and row, both ends included.
     */
    private final Rect visible = new Rect();
    /**
     * Pixel size of one point; offsetX and offsetY centre the grid in the view, and stoneInset
     * places stones inside their cell.
     */
    private int cellSize;
    private int offsetX;
    private int offsetY;
    private int stoneInset;

    private boolean showAnswers;
    private boolean reverseColors;
    private boolean monocolor;
    private boolean allowIllegalMoves;
    private boolean scoring;
    /**
     * While true, touches are swallowed and no cursor is shown.
     */
    private boolean locked;
    /**
     * A value of -1 means no cursor.
     */
    private int cursorX = -1;
    private int cursorY = -1;

    private BoardListener boardListener;
    private InitListener initListener;

    private final AnimationManager animationManager = new AnimationManager(this);
    private long lastFrameTime;
    private final Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Advances the animations by the real time since the previous frame, and schedules itself
     * again while the animation list is not empty.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Converts milliseconds to seconds, the unit Animation uses: a 16 ms frame advances by
            // 0.016.
            animationManager.update((now - lastFrameTime) / 1000f);
            lastFrameTime = now;
            if (!animationManager.animations.isEmpty())
                postOnAnimation(this);
        }
    };

    public BoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        effectPaint.setStyle(Paint.Style.STROKE);
        // Every constructed view starts with a renderer, the Shadow one, before any preference is
        // applied.
        setBoardTheme("shadow");
    }

    public BoardRenderer getTheme() {
        return theme;
    }

    /** Flat, Classic, Shadow or Wood (any case); other names give the Shadow theme. */
    public void setBoardTheme(String name) {
        // Null becomes the empty name, which falls to the default Shadow theme.
        String key = name == null ? "" : name.toLowerCase(Locale.US);
        // Passing the current name again keeps the existing renderer and its configuration.
        if (theme != null && key.equals(themeName))
            return;
        themeName = key;
        switch (key) {
            case "flat":
                theme = new FlatRenderer(getContext());
                break;
            case "classic":
                theme = new ClassicRenderer(getContext());
                break;
            case "wood":
                theme = new WoodRenderer(getContext());
                break;
            default:
                theme = new ShadowRenderer(getContext());
                break;
        }
        // A new renderer needs configure with the view's size. If there is no game or size yet,
        // configure returns early and onDraw or onSizeChanged tries again.
        themeReady = false;
        configure();
        invalidate();
    }

    public void setBoardListener(BoardListener listener) {
        boardListener = listener;
    }

    public void setInitListener(InitListener listener) {
        initListener = listener;
        // A listener set after the theme is ready is told at once, so it is not missed.
        if (themeReady && listener != null)
            listener.onThemeLoaded(theme);
    }

    public GameTree getGame() {
        return game;
    }

    /** Same as showGame. */
    public void setBoard(GameTree game, boolean zoom) {
        showGame(game, zoom);
    }

    /**
     * Shows a game. With zoom, only the region of the problem is shown: its stones and every move
     * of its tree, one line wider, squared towards the middle of the board.
     */
    public void showGame(GameTree game, boolean zoom) {
        this.game = game;
        this.zoomed = zoom;
        // The cursor and rings refer to the previous game's points, so they are reset.
        cursorX = cursorY = -1;
        animationManager.animations.clear();
        // The region must be known before configure, which sizes cells from it.
        computeVisibleRegion();
        configure();
        invalidate();
    }

    public boolean getShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean show) {
        showAnswers = show;
        invalidate();
    }

    public void setReverseColors(boolean reverse) {
        reverseColors = reverse;
        invalidate();
    }

    public void setMonocolor(boolean value) {
        monocolor = value;
        invalidate();
    }

    public void setAllowIllegalMoves(boolean allow) {
        allowIllegalMoves = allow;
    }

    /** While a game is scored, a tap on a stone marks it dead. */
    public void setScoring(boolean value) {
        scoring = value;
    }

    public void lock() {
        locked = true;
        clearCursor();
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Starts the placement effect on the move just played (a node with a point; null or a pass does nothing). */
    public void onMovePlayed(GameNode move) {
        // Passes, which have negative coordinates, get no ring.
        if (move != null && move.x >= 0 && move.y >= 0) {
            animationManager.animations.add(new Animation(move.x, move.y, 0.35f));
            // Resetting lastFrameTime makes the first step measure from now. removeCallbacks keeps
            // a single frame runnable queued.
            lastFrameTime = SystemClock.uptimeMillis();
            removeCallbacks(frame);
            postOnAnimation(frame);
        }
        invalidate();
    }

    public void onAnimationUpdated(Animation animation) {
        invalidate();
    }

    // region layout

    private void computeVisibleRegion() {
        if (game == null)
            return;
        int size = game.getBoard().getSize();
        // By default the whole board is shown; on 19x19 that is columns and rows 0 to 18.
        visible.set(0, 0, size - 1, size - 1);
        if (!zoomed)
            return;

        // Starts from the box around the stones on the board, then widens it to every on-board
        // move anywhere in the tree, walking the tree breadth first.
        Rect2 stones = game.getBoard().getBounds();
        Rect r = new Rect(stones.getLeft(), stones.getTop(), stones.getRight(), stones.getBottom());
        ArrayDeque<GameNode> nodes = new ArrayDeque<>();
        nodes.add(game.getRootNode());
        while (!nodes.isEmpty()) {
            GameNode node = nodes.poll();
            // Passes and off-board nodes do not widen the box.
            if (node.x >= 0 && node.y >= 0 && node.x < size && node.y < size) {
                r.left = Math.min(r.left, node.x);
                r.top = Math.min(r.top, node.y);
                r.right = Math.max(r.right, node.x);
                r.bottom = Math.max(r.bottom, node.y);
            }
            if (node.children != null)
                nodes.addAll(node.children);
        }
        // If the box is still inverted, the whole board stays visible.
        if (r.right < r.left || r.bottom < r.top)
            return;

        // Adds one line of margin on each side, clamped to the board.
        r.set(Math.max(0, r.left - 1), Math.max(0, r.top - 1), Math.min(size - 1, r.right + 1), Math.min(size - 1, r.bottom + 1));
        // Square the region: the narrower side grows away from the board edge it touches, or on
        // both sides when it touches none.
        int span = Math.max(r.width(), r.height());
        // Example on 19x19: columns 0 to 4 and rows 0 to 7 give width 4 and height 7, so span is
        // 7. Because left is 0, right grows to 7, giving 8 by 8 points. Away from both edges, the
        // even/odd test alternates between growing right and growing left. If neither side can
        // grow, the loop stops before the region is square.
        while (r.width() < span) {
            if (r.right < size - 1 && (r.left == 0 || r.width() % 2 == 0))
                r.right++;
            else if (r.left > 0)
                r.left--;
            else
                break;
        }
        // Rows follow the same rule against the top and bottom edges.
        while (r.height() < span) {
            if (r.bottom < size - 1 && (r.top == 0 || r.height() % 2 == 0))
                r.bottom++;
            else if (r.top > 0)
                r.top--;
            else
                break;
        }
        visible.set(r);
    }

    /** {@code visible} is inclusive: its right column and bottom row are on the board. */
    private boolean isVisible(int x, int y) {
        return x >= visible.left && x <= visible.right && y >= visible.top && y <= visible.bottom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        configure();
    }

    private void configure() {
        int w = getWidth();
        int h = getHeight();
        // Nothing can be sized without a theme, a game and a laid-out view; themeReady then stays
        // as it was.
        if (theme == null || game == null || w <= 0 || h <= 0)
            return;
        // Because visible is inclusive, a 0..8 region has 9 columns.
        int columns = visible.width() + 1;
        int rows = visible.height() + 1;
        // Example: a 1080-pixel view over 9 columns gives 120-pixel cells and offset 0. Over 19
        // columns it gives 56-pixel cells and an offsetX of (1080 - 1064) / 2 = 8. The floor of 1
        // keeps the cell size non-zero.
        cellSize = Math.max(1, Math.min(w / columns, h / rows));
        offsetX = (w - cellSize * columns) / 2;
        offsetY = (h - cellSize * rows) / 2;
        // Line width is the rounded screen density, at least 1 pixel; a density of 2.625 gives 3.
        int lineWidth = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        // With 120-pixel cells, stones sit 5 pixels inside their cell.
        stoneInset = Math.max(1, cellSize / 24);
        theme.applyConfig(new BoardRenderer.RenderConfig(w, h, cellSize, game.getBoard().getSize(), lineWidth, stoneInset));
        // The init listener is told only on the first successful configure after a theme change.
        if (!themeReady) {
            themeReady = true;
            if (initListener != null)
                initListener.onThemeLoaded(theme);
        }
    }

    /** Keeps the view square inside what the parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Exact sizes on both sides are kept. Otherwise the side that is not exact takes the
        // smaller bound: width EXACTLY 1080 with height AT_MOST 1920 gives 1080x1080.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(width, height);
        } else {
            int size = heightMode == MeasureSpec.UNSPECIFIED ? width
                    : widthMode == MeasureSpec.UNSPECIFIED ? height : Math.min(width, height);
            setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? width : size,
                    heightMode == MeasureSpec.EXACTLY ? height : size);
        }
    }

    // endregion

    // region drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (theme == null || game == null)
            return;
        // A view sized before its game arrived is configured here on its first draw.
        if (!themeReady)
            configure();
        if (!themeReady)
            return;

        Board board = game.getBoard();
        int columns = visible.width() + 1;
        int rows = visible.height() + 1;

        // The background fills the whole view; everything after it is drawn in the offset and
        // clipped grid area.
        theme.drawBackground(canvas, 0, 0, getWidth(), getHeight());

        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.clipRect(0, 0, columns * cellSize, rows * cellSize);
        theme.drawGrid(canvas, visible);

        for (int y = visible.top; y <= visible.bottom; y++) {
            for (int x = visible.left; x <= visible.right; x++) {
                byte cell = board.getCell(x, y);
                // Pixel position relative to the top-left corner of the shown region.
                int px = (x - visible.left) * cellSize;
                int py = (y - visible.top) * cellSize;
                if (cell == 1 || cell == 2) {
                    // isBlackShown chooses the bitmap, so reversed or monocolour display changes
                    // only the picture, not the board.
                    canvas.drawBitmap(isBlackShown(cell) ? theme.blackStoneBitmap : theme.whiteStoneBitmap, px + stoneInset, py + stoneInset, null);
                    if (game.getScoreAt(x, y) >= 6) // marked dead in scoring
                        drawMarker(canvas, theme.crossMarker, px, py, markColorAt(board, x, y));
                } else if (cell == 0 && allowIllegalMoves) {
                    // pattern editing: a point that must stay empty
                    drawMarker(canvas, theme.blackCrossMarker, px, py, null);
                }
            }
        }

        // Marks come after stones so they sit on top, and the cursor is drawn last, over
        // everything.
        drawMarks(canvas, board);
        drawLastMove(canvas, board);
        if (showAnswers)
            drawAnswers(canvas);
        drawAnimations(canvas);
        drawCursor(canvas, columns, rows);
        canvas.restore();
    }

    /**
     * Monocolour draws every stone black. Otherwise reverseColors swaps the colours, so cell 1
     * with reverse on shows white.
     */
    private boolean isBlackShown(byte cell) {
        if (monocolor)
            return true;
        return (cell == 1) != reverseColors;
    }

    /**
     * A null color keeps the marker's own paint. Otherwise the marker's paint is restyled as a
     * stroke of that colour, and it keeps that style for later draws.
     */
    private void drawMarker(Canvas canvas, ShapeDrawable marker, int px, int py, Integer color) {
        if (marker == null)
            return;
        // The marker fills the cell minus a fifth on each side: with 120-pixel cells, 24 pixels in
        // from each edge.
        int m = cellSize / 5;
        if (color != null) {
            Paint paint = marker.getPaint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is at least 2 pixels; with 120-pixel cells it is about 8.6.
            paint.setStrokeWidth(Math.max(2f, cellSize / 14f));
            paint.setAntiAlias(true);
        }
        marker.setBounds(px + m, py + m, px + cellSize - m, py + cellSize - m);
        marker.draw(canvas);
    }

    /** White on a black stone, dark elsewhere. */
    private int markColorAt(Board board, int x, int y) {
        byte cell = board.getCell(x, y);
        // Follows the displayed colour, so a white stone shown black under reverseColors gets a
        // white mark.
        return (cell == 1 || cell == 2) && isBlackShown(cell) ? Color.WHITE : Color.rgb(33, 33, 33);
    }

    private void drawMarks(Canvas canvas, Board board) {
        if (board.getMarks() == null)
            return;
        for (BoardMark mark : board.getMarks()) {
            // Marks outside the zoomed region are skipped.
            if (!isVisible(mark.x, mark.y))
                continue;
            int px = (mark.x - visible.left) * cellSize;
            int py = (mark.y - visible.top) * cellSize;
            int color = markColorAt(board, mark.x, mark.y);
            switch (mark.type) {
                case MARK_TRIANGLE:
                    drawMarker(canvas, theme.triangleMarker, px, py, color);
                    break;
                case MARK_SQUARE:
                case MARK_KO:
                    drawMarker(canvas, theme.squareMarker, px, py, color);
                    break;
                case MARK_CIRCLE:
                    drawMarker(canvas, theme.circleMarker, px, py, color);
                    break;
                case MARK_CROSS:
                    drawMarker(canvas, theme.crossMarker, px, py, color);
                    break;
                case MARK_LABEL: {
                    // Centres the label: shifting the baseline by half of ascent plus descent puts
                    // the glyphs in the middle of the cell.
                    Paint paint = color == Color.WHITE ? theme.whiteTextPaint : theme.blackTextPaint;
                    paint.setTextAlign(Paint.Align.CENTER);
                    String text = String.valueOf(mark.getSymbol());
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    canvas.drawText(text, px + cellSize / 2f, py + cellSize / 2f - (fm.ascent + fm.descent) / 2f, paint);
                    break;
                }
                // drawLastMove draws the last move, so this mark type is ignored here.
                case MARK_LAST_MOVE:
                default:
                    break;
            }
        }
    }

    private void drawLastMove(Canvas canvas, Board board) {
        GameNode node = game.getCurrentNode();
        // The root has no move to show, and a pass fails isVisible because its coordinates are
        // negative.
        if (node == null || node.parent == null || !isVisible(node.x, node.y))
            return;
        // Nothing is drawn when the move's point is empty on the board.
        if (board.getCell(node.x, node.y) == 0)
            return;
        theme.drawLastMove(canvas, (node.x - visible.left) * cellSize, (node.y - visible.top) * cellSize, cellSize);
    }

    /** The next moves of the tree: green when they lead to a right answer (level above 0), red otherwise. */
    private void drawAnswers(Canvas canvas) {
        GameNode node = game.getCurrentNode();
        if (node == null || node.children == null)
            return;
        for (GameNode child : node.children) {
            if (!isVisible(child.x, child.y))
                continue;
            float cx = (child.x - visible.left + 0.5f) * cellSize;
            float cy = (child.y - visible.top + 0.5f) * cellSize;
            // A child whose level is above 0 counts as a right answer.
            canvas.drawCircle(cx, cy, cellSize * 0.22f, child.level > 0 ? theme.greenPaint : theme.redPaint);
        }
    }

    private void drawAnimations(Canvas canvas) {
        for (Animation animation : animationManager.animations) {
            if (!isVisible(animation.x, animation.y))
                continue;
            // Alpha falls from 200 to 0 while the radius grows from half a cell to 0.9 of a cell.
            // At half progress, alpha is 100 and the radius is 0.7 of a cell.
            float p = animation.getProgress();
            effectPaint.setColor(Color.argb((int) (200 * (1 - p)), 255, 255, 255));
            effectPaint.setStrokeWidth(Math.max(2f, cellSize / 12f));
            float cx = (animation.x - visible.left + 0.5f) * cellSize;
            float cy = (animation.y - visible.top + 0.5f) * cellSize;
            canvas.drawCircle(cx, cy, cellSize * (0.5f + 0.4f * p), effectPaint);
        }
    }

    private void drawCursor(Canvas canvas, int columns, int rows) {
        if (cursorX < 0 || cursorY < 0)
            return;
        // The cursor turns red over points where lifting would not report a press.
        Paint paint = isPressAllowed(cursorX, cursorY) ? theme.cursorPaint : theme.redCursorPaint;
        float cx = (cursorX - visible.left + 0.5f) * cellSize;
        float cy = (cursorY - visible.top + 0.5f) * cellSize;
        // The cross runs through the cursor point across the whole shown region.
        canvas.drawLine(cx, 0, cx, rows * cellSize, paint);
        canvas.drawLine(0, cy, columns * cellSize, cy, paint);
    }

    // endregion

    // region touch

    private boolean isPressAllowed(int x, int y) {
        // Editing allows any point. Scoring also allows any stone, so it can be marked dead.
        // Otherwise only legal moves are allowed.
        return allowIllegalMoves || game.isLegal(x, y) || scoring && game.getBoard().getCell(x, y) != 0;
    }

    private void clearCursor() {
        // The listener is told only if a cursor was shown, so repeated clears send (-1, -1) once.
        if (cursorX >= 0) {
            cursorX = cursorY = -1;
            if (boardListener != null)
                boardListener.onCursorMoved(-1, -1);
            invalidate();
        }
    }

    private void moveCursor(float ex, float ey) {
        int x = -1;
        int y = -1;
        // Touches left of or above the grid miss. Integer division then picks the cell: with
        // 56-pixel cells and offset 8, ex 120 gives column visible.left + 2.
        if (cellSize > 0 && ex >= offsetX && ey >= offsetY) {
            x = visible.left + (int) ((ex - offsetX) / cellSize);
            y = visible.top + (int) ((ey - offsetY) / cellSize);
            // Points past the right or bottom of the region are dropped as well.
            if (!isVisible(x, y))
                x = y = -1;
        }
        if (x < 0) {
            clearCursor();
        } else if (x != cursorX || y != cursorY) {
            cursorX = x;
            cursorY = y;
            if (boardListener != null)
                boardListener.onCursorMoved(x, y);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the board is sized, events are left unconsumed; while locked they are consumed
        // and ignored.
        if (game == null || !themeReady)
            return false;
        if (locked)
            return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveCursor(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP: {
                // The press goes to the point under the cursor when the finger lifted. The cursor
                // is cleared first, so the listener gets (-1, -1) before onPress.
                int x = cursorX;
                int y = cursorY;
                clearCursor();
                if (x >= 0 && isPressAllowed(x, y) && boardListener != null)
                    boardListener.onPress(x, y);
                // performClick runs on every lift, whether or not a point was pressed.
                performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                clearCursor();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation loop so it does not keep running after the view leaves the window.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    // endregion
}
