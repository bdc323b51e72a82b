// Stand-in for MPAndroidChart's OnChartGestureListener: touch gestures on a chart.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {
    /** A gesture starts (finger down). */
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** A fling. */
    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** A long press. */
    void onChartLongPressed(MotionEvent me);

    /** A drag by dX, dY. */
    void onChartTranslate(MotionEvent me, float dX, float dY);

    /** A gesture ends (finger up). */
    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** A scale. */
    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /** A double tap. */
    void onChartDoubleTapped(MotionEvent me);

    /** A single tap. */
    void onChartSingleTapped(MotionEvent me);
}
