/*
 * Shared timing curves for animations plus a linear interpolation helper, so callers reuse one
 * instance of each curve instead of building their own.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class Interpolators {

    // ★★★ 共通インターポレーター ★★★
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final TimeInterpolator FAST_OUT_LINEAR_IN_INTERPOLATOR = new FastOutLinearInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Blends from a to b by fraction t, so a=10, b=20, t=0.25 gives 10 + 0.25*10 = 12.5; t outside
     * 0..1 extrapolates past the ends rather than clamping.
     */
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
