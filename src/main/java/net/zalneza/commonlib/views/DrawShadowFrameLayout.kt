package net.zalneza.commonlib.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that draws a drop shadow along its top edge, under a toolbar laid out above it. On
 * API 21+ BaseActivity hides it, as the toolbar's own elevation draws the shadow there.
 */
class DrawShadowFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val shadow = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x44000000, 0))
    private val shadowHeight = (4 * resources.displayMetrics.density).toInt()
    private var shadowAlpha = 1f

    init {
        setWillNotDraw(false)
    }

    fun setShadowVisible(shadowVisible: Boolean, animate: Boolean) {
        val target = if (shadowVisible) 1f else 0f
        if (animate) {
            ObjectAnimator.ofFloat(this, "shadowAlpha", shadowAlpha, target).setDuration(200).start()
        } else {
            setShadowAlpha(target)
        }
    }

    /** Animated by setShadowVisible. */
    fun setShadowAlpha(alpha: Float) {
        shadowAlpha = alpha
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (shadowAlpha > 0f) {
            shadow.setBounds(0, 0, width, shadowHeight)
            shadow.alpha = (255 * shadowAlpha).toInt()
            shadow.draw(canvas)
        }
    }
}
