// Stand-in for MPAndroidChart's OnChartGestureListener: touch gestures on a chart.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {
    /** A gesture starts (finger down). */
    void a(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** A fling. */
    void b(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** A long press. */
    void c(MotionEvent me);

    /** A drag by dX, dY. */
    void d(MotionEvent me, float dX, float dY);

    /** A gesture ends (finger up). */
    void e(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** A scale. */
    void f(MotionEvent me, float scaleX, float scaleY);

    /** A double tap. */
    void g(MotionEvent me);

    /** A single tap. */
    void h(MotionEvent me);
}
