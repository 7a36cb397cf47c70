package cn.calnovo.ty.ui.express

import android.view.animation.Interpolator

object JumpInterpolator : Interpolator {

    // Rises along a parabola to 0.5, then falls back to 0 along a circular arc.
    override fun getInterpolation(x: Float): Float {
        // x = 0, 0.5, 0.75 and 1 give 0, 0.5, about 0.067 and 0, so the branches meet at 0.5.
        return if (x <= 0.5) {
            (0.5 - 2.0 * (0.5 - x) * (0.5 - x)).toFloat()
        } else {
            (0.5 - Math.sqrt(((x - 0.5f) * (1.5f - x)).toDouble())).toFloat()
        }
    }

}
