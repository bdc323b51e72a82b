// Stand-in for MPAndroidChart's ChartAnimator: this stand-in draws charts at once, with no animation.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
