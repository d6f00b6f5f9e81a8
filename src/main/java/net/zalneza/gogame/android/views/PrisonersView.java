/*
 * Draws one go stone of a fixed size with a capture count printed in its centre. The stone colour
 * comes from the showWhiteStone XML attribute, false by default, and the text is painted in the
 * opposite colour so it stays readable. The stone drawable and its size are built once in the
 * constructor. setCapturedStones then resizes the text to fit the digits and requests a redraw.
 */
package net.zalneza.gogame.android.views;

import android.content.Context;
import android.content.res.TypedArray;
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

import kotlin.jvm.internal.Intrinsics;

import net.zalneza.commonlib.extensions.android.GraphicsKt;
import net.zalneza.gogame.R;

public final class PrisonersView extends View {

    private String capturedText = "";
    private ShapeDrawable stoneDrawable;
    private final Paint paint;
    private boolean whiteStone;
    private int stoneSize;


    public PrisonersView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PrisonersView);
            this.whiteStone = a.getBoolean(R.styleable.PrisonersView_showWhiteStone, false);
            a.recycle();
        }
        // The paint must exist before createStoneDrawable runs, because that method ends in
        // setCapturedStones, which sets the text size on it.
        this.paint = new Paint();
        Paint localPaint = this.paint;
        int textColor;
        if (this.whiteStone) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        localPaint.setColor(textColor);
        this.paint.setAntiAlias(true);
        this.createStoneDrawable();
    }

    public PrisonersView(Context context, AttributeSet attributeSet) {
        this((Context)context, (AttributeSet)attributeSet, 0);
    }

    public final void setCapturedStones(int value) {
        String temp = Integer.toString(value);
        String string = this.capturedText;
        // An unchanged count skips the resize and the redraw.
        if (temp.equals(string)) {
            return;
        }

        string = temp;
        Intrinsics.checkExpressionValueIsNotNull(string, "temp");
        this.capturedText = string;
        string = this.capturedText;
        // Each extra digit shrinks the text by a tenth of the stone. With a 40 px stone, 7 gives
        // 0.7*40 = 28 px, 12 gives 24 px and 123 gives 20 px.
        float x = 0.7f - (float)(string.length() - 1) * 0.1f;
        this.paint.setTextSize(x * this.stoneSize);
        this.invalidate();
    }

    private final void createStoneDrawable() {
        Shader shader;
        // The dimension resource is rounded to whole pixels and used for the drawable bounds, the
        // text size and the measured size.
        this.stoneSize = Math.round(this.getResources().getDimension(R.dimen.prisoners_view_stone_size));
        if (this.whiteStone) {
            int size = this.stoneSize;
            // The light stone is shaded by a white-to-grey linear gradient that runs from a third
            // of the way along the top edge to the bottom-right corner.
            LinearGradient linearGradient = new LinearGradient((float)((int)((double)size * 0.33)), 0.0f, (float)size, (float)size, Color.rgb(255, 255, 255), Color.rgb(142, 142, 142), Shader.TileMode.CLAMP);

            shader = linearGradient;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            this.stoneDrawable = new ShapeDrawable(new OvalShape());
            ShapeDrawable shapeDrawable = this.stoneDrawable;
            if (shapeDrawable == null) {
                Intrinsics.throwNpe();
            }
            shapeDrawable.getPaint().set(paint);
            shapeDrawable = this.stoneDrawable;
            if (shapeDrawable == null) {
                Intrinsics.throwNpe();
            }
            shapeDrawable.setBounds(0, 0, size, size);
        } else {
            RadialGradient radialGradient;
            int size = this.stoneSize;
            // The dark stone uses a radial gradient centred near the upper left, at (size/3,
            // size/10), fading from dark grey to black over a radius of size/2.1.
            radialGradient = new RadialGradient((float)size / 3.0f, (float)size / 10.0f, (float)size / 2.1f, Color.rgb(70, 70, 70), Color.BLACK, Shader.TileMode.CLAMP);

            shader = radialGradient;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            this.stoneDrawable = new ShapeDrawable(new OvalShape());
            ShapeDrawable shapeDrawable = this.stoneDrawable;
            if (shapeDrawable == null) {
                Intrinsics.throwNpe();
            }
            shapeDrawable.getPaint().set(paint);
            shapeDrawable = this.stoneDrawable;
            if (shapeDrawable == null) {
                Intrinsics.throwNpe();
            }
            shapeDrawable.setBounds(0, 0, size, size);
        }
        // capturedText starts empty, so setting 0 here always differs from it and gives the paint
        // its first text size.
        this.setCapturedStones(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");
        ShapeDrawable shapeDrawable = this.stoneDrawable;
        if (shapeDrawable == null) {
            Intrinsics.throwNpe();
        }
        shapeDrawable.draw(canvas);
        Rect rect = new Rect();
        this.paint.getTextBounds(this.capturedText, 0, this.capturedText.length(), rect);
        // The horizontal position comes from the measured text width. The baseline centres the
        // text bounds vertically, so a 40 px stone with 20 px high digits gets a baseline at 30.
        canvas.drawText(this.capturedText, ((float)this.stoneSize - GraphicsKt.measureText(this.paint, this.capturedText)) / 2.0f, ((float)this.stoneSize - (float)rect.height()) / 2.0f + (float)rect.height(), this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's constraints are overridden, so the view is always a square of stoneSize.
        this.setMeasuredDimension(this.stoneSize, this.stoneSize);
    }
}
