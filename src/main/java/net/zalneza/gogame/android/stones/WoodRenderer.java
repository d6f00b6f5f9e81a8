/*
 * ShadowRenderer whose only change is the bitmap tiled behind the board; lines, star points and
 * stones are ShadowRenderer's.
 */
package net.zalneza.gogame.android.stones;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

import net.zalneza.gogame.R;

public final class WoodRenderer extends ShadowRenderer {
	public WoodRenderer(Context context) {
		super(context);
	} 

	@Override
	protected void setBackgroundShader(Paint backgroundPaint) {
		backgroundPaint.setShader(new BitmapShader(BitmapFactory.decodeResource(
				this.getContext().getResources(), R.drawable.wood2), Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
	}
}
