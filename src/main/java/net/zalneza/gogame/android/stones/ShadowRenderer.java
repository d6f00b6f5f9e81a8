/*
 * Theme with a bitmap-textured board and gradient-shaded stones that carry a drop shadow. The
 * constructor sets line and star paints once and fills backgroundPaint through
 * setBackgroundShader, which subclasses override to change the texture. Because that call runs
 * inside this constructor, an override may use only what BoardRenderer's constructor set. Each
 * stone bitmap paints the shadow drawable across a slightly enlarged square, then a gradient oval
 * over its top-left part.
 */
package net.zalneza.gogame.android.stones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import net.zalneza.gogame.R;

public class ShadowRenderer extends BoardRenderer {
	public static final Companion Companion = new Companion();
	// extra bitmap size, relative to the stone size, reserved for the shadow
	private static float shadowRatio = 0.055F;
	private final Drawable stoneShadow;
	private final Paint backgroundPaint;
	public ShadowRenderer(Context context) {
		super(context);
		// One drawable serves both colors; createStone resets its bounds for each bitmap.
		stoneShadow = context.getResources().getDrawable(R.drawable.stone_shadow);
		int linesColor = Color.rgb(24, 24, 24);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(0);
		linePaint.setColor(linesColor);
		starPaint.setAntiAlias(true);
		starPaint.setColor(linesColor);
		starPaint.setStyle(Paint.Style.FILL);
		backgroundPaint = new Paint();
		setBackgroundShader(backgroundPaint);
	}

	protected void setBackgroundShader(Paint backgroundPaint) {
		// MIRROR tiling repeats the image flipped at each edge, so rectangles larger than the
		// image are still filled.
		backgroundPaint.setShader(new BitmapShader(BitmapFactory.decodeResource(
				getResources(), R.drawable.wood6), Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
	}

	@Override
	public void applyConfig(RenderConfig config) {
		super.applyConfig(config);
		blackStoneImage = new BitmapDrawable(getResources(), blackStoneBitmap);
		blackStoneImage.setAlpha(112);
		whiteStoneImage = new BitmapDrawable(getResources(), whiteStoneBitmap);
		whiteStoneImage.setAlpha(144);
		// Shadows are the same bitmaps at the same alpha as the stones.
		blackStoneShadow = new BitmapDrawable(getResources(), blackStoneBitmap);
		blackStoneShadow.setAlpha(112);
		whiteStoneShadow = new BitmapDrawable(getResources(), whiteStoneBitmap);
		whiteStoneShadow.setAlpha(144);
	}

	@Override
	public void drawBackground(Canvas canvas, int startX, int startY, int endX, int endY) {
		canvas.drawRect(startX, startY, endX, endY, this.backgroundPaint);
	}

	@Override
	public Bitmap renderBlackStone(int size) {
		return createStone(size, true);
	}

	@Override
	public Bitmap renderWhiteStone(int size) {
		return createStone(size, false);
	}

	private final Bitmap createStone(int size, boolean black) {
		// The square grows by shadowRatio: size 36 gives round(37.98) = 38. The oval is drawn at
		// 0..size, so the shadow shows in the 2 px strip to the right of and below the stone.
		Bitmap bitmap = Bitmap.createBitmap(Math.round(size + size * shadowRatio), Math.round(size + size * shadowRatio), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		stoneShadow.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		stoneShadow.draw(bitmapCanvas);
		ShapeDrawable stoneDrawable = new ShapeDrawable(new OvalShape());
		Paint paint = stoneDrawable.getPaint();
		paint.setAntiAlias(true);
	   if (black) {
		   // Radial gradient from gray at a point above and left of center to black at radius size
		   // / 2.1: for size 36 the center is about (12, 4.4) and the radius about 17.1.
		   paint.setShader(new RadialGradient((float) size / 3f, (float) size / 8.2f, (float) size / 2.1F, Color.rgb(120, 120, 120), Color.BLACK, Shader.TileMode.CLAMP));
	   } else {
		   // Linear gradient from white at (0.33 * size, 0) to gray at the bottom-right corner,
		   // lighter toward the top.
		   paint.setShader(new LinearGradient((int) (size * 0.33), 0, (float) size, (float) size, Color.rgb(255, 255, 255), Color.rgb(142, 142, 142), Shader.TileMode.CLAMP));
	   }
		stoneDrawable.setBounds(0, 0, size, size);
		stoneDrawable.draw(bitmapCanvas);
		return bitmap;
	}

	/**
	 * ShadowRenderer.Companion names this empty instance and hides BoardRenderer.Companion;
	 * renderToBitmap is still reached through BoardRenderer.
	 */
	public static final class Companion {

		private Companion() {
		}

	}
}
