/*
 * Draws 2D data (polylines, dots, sampled quadratic curves, filled rectangles, and either a grid
 * or labelled axis lines) on an Android view by mapping data coordinates to pixels. Callers add
 * drawables and pick either a grid or axis labels, since setting one clears the other. They can
 * call fitDataLimits to size the data range to the drawables. onDraw paints that background layer
 * first, then the x=0 and y=0 axis lines, then the drawables in insertion order. Every position
 * goes through toScreenX and toScreenY, which read the shared dataLimits and screenRect, and y is
 * flipped so larger values appear higher.
 */
package c.i.d.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.View;

import app.log.PrefixLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the 2D viewport transformation (data -> screen).
 */
public class GraphView extends View {
  private static final PrefixLogger LOG = new PrefixLogger("GraphView");

  /**
   * Each drawable returns one of these tags so drawDrawable can pick the matching draw routine and
   * downcast to the concrete class.
   */
  enum ShapeType {
    DPATH,
    DDOT,
    DCURVE,
    DRECT
  }

  /**
   * The view shared by every shape: the type selects the draw routine, and the limits feed
   * fitDataLimits.
   */
  private interface Drawable2 {
    public ShapeType getType();

    public DataLimits getLimits();
  }

  /**
   * Used to set the position and size of the view.
   */
  private static class ScreenRect {
    float left;
    float right;
    float top;
    float bottom;
    float width;
    float height;

    /**
     * right and bottom are derived from the origin and size here, e.g. left 0 and width 800 give
     * right 800.
     */
    public ScreenRect(float l, float t, float w, float h) {
      left = l;
      top = t;
      width = w;
      height = h;
      right = left + width;
      bottom = top + height;
    }

    @Override
    public String toString() {
      return "ScreenViewRect [l=" + left + ", r=" + right + ", t=" + top + ", b=" + bottom + ", w=" + width + ", h=" + height + "]";
    }
  }

  /**
   * 2D point (float coords, floating point coords).
   */
  public static class FloatPoint {
    float xCoord;

    float yCoord;

    public FloatPoint(float x, float y) {
      xCoord = x;
      yCoord = y;
    }

    @Override
    public String toString() {
      return "FPoint [x=" + xCoord + ", y=" + yCoord + "]";
    }
  }


  /**
   * Used to specify the 2D data range. The units are abstract.
   */
  public static class DataLimits {
    final float minX;
    final float maxX;
    final float minY;
    final float maxY;
    final float width;
    final float height;

    /**
     * Width and height are max minus min and may be zero or negative, because nothing checks that
     * x0 <= x1 or y0 <= y1.
     */
    public DataLimits(float x0, float x1, float y0, float y1) {
      minX = x0;
      maxX = x1;
      minY = y0;
      maxY = y1;
      width = x1 - x0;
      height = y1 - y0;
    }

    public float getWidth() {
      return width;
    }

    public float getHeight() {
      return height;
    }

    public float getMinX() {
      return minX;
    }

    public float getMaxX() {
      return maxX;
    }

    public float getMinY() {
      return minY;
    }

    public float getMaxY() {
      return maxY;
    }

    /**
     * Maps a data x to its fraction of the range, 0 at minX and 1 at maxX; e.g. range -5..5 and x
     * 0 give 0.5. Values outside the range give fractions below 0 or above 1, and a zero width
     * makes the float division yield infinity or NaN.
     */
    public float toFractionX(float xCoord) {
      return (xCoord - minX) / width;
    }

    public float toFractionY(float yCoord) {
      return (yCoord - minY) / height;
    }

    /**
     * Grows the range on every side by the fraction v of its size, so v 0.1 on 0..10 gives -1..11.
     */
    public DataLimits expand(float v) {
      float dx = width * v;
      float dy = height * v;
      return new DataLimits(minX - dx, maxX + dx, minY - dy, maxY + dy);
    }

    @Override
    public String toString() {
      return "FDataLimits [x0=" + minX + ", x1=" + maxX + ", dx=" + width + ", y0=" + minY + ", y1=" + maxY + ", dy=" + height + "]";
    }
  }


  /**
   * PathData - drawable path that represents a line drawn through a sequence of points.
   */
  public static class PathData implements Drawable2 {
    final Paint paint;
    /**
     * A reused Path object; drawPath resets it and rebuilds it from points on every draw, because
     * screen positions depend on the current limits and size.
     */
    final Path path;
    final List<FloatPoint> points;
    /**
     * Running bounds of the points added since construction or the last clearPoints; they start at
     * sentinels so the first point replaces them.
     */
    float minX;
    float maxX;
    float minY;
    float maxY;

    /**
     * The paint is a stroke of the given width, so the path is drawn as a line rather than a
     * filled shape.
     */
    public PathData(int color, int widthInPixels) {
      paint = new Paint();
      path = new Path();
      points = new ArrayList<GraphView.FloatPoint>();
      minX = Integer.MAX_VALUE;
      maxX = -Integer.MAX_VALUE;
      minY = Integer.MAX_VALUE;
      maxY = -Integer.MAX_VALUE;
      paint.setColor(color);
      paint.setStrokeWidth(widthInPixels);
      paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * With no points the sentinels give a min above the max, so the returned limits have negative
     * width and height.
     */
    @Override
    public DataLimits getLimits() {
      return new DataLimits(minX, maxX, minY, maxY);
    }

    /**
     * Points are appended in order, which is the order the line is drawn through, and each one
     * widens the bounds; returns this for chaining.
     */
    public PathData addPoints(FloatPoint... pp) {
      for (FloatPoint fp : pp) {
        points.add(fp);
        minX = Math.min(minX, fp.xCoord);
        maxX = Math.max(maxX, fp.xCoord);
        minY = Math.min(minY, fp.yCoord);
        maxY = Math.max(maxY, fp.yCoord);
      }
      return this;
    }

    /**
     * The min and max values are reset to the sentinels, so getLimits covers only later points.
     */
    public void clearPoints() {
      points.clear();
      minX = Integer.MAX_VALUE;
      maxX = -Integer.MAX_VALUE;
      minY = Integer.MAX_VALUE;
      maxY = -Integer.MAX_VALUE;
    }

    @Override
    public ShapeType getType() {
      return ShapeType.DPATH;
    }

    @Override
    public String toString() {
      return "DPath [paint=" + paint + ", path=" + path + ", pointsData=" + points.size() + "]";
    }
  }

  /**
   * Used to display a dot (filled circle) at a given 2D position.
   */
  public static class DotData implements Drawable2 {
    final Paint paint;
    final FloatPoint center;
    /**
     * The radius is in screen pixels and does not scale with the data range.
     */
    final int radius;
    /**
     * Zero-size limits at the center, so fitDataLimits counts only the center and not the radius.
     */
    final DataLimits bounds;

    public DotData(float x, float y, int color, int radius) {
      this(new FloatPoint(x, y), color, radius);
    }

    @Override
    public DataLimits getLimits() {
      return bounds;
    }

    @Override
    public ShapeType getType() {
      return ShapeType.DDOT;
    }

    /**
     * The paint keeps Paint's default fill style, so the circle is drawn solid.
     */
    public DotData(FloatPoint p, int color, int radius) {
      paint = new Paint();
      this.center = p;
      this.radius = radius;
      paint.setColor(color);
      bounds = new DataLimits(p.xCoord, p.xCoord, p.yCoord, p.yCoord);
    }
  }


  /**
   * Used to display a curve of a quadratic function in an area limited by a DataLimits object.
   */
  public static class CurveData implements Drawable2 {
    PathData path;

    /**
     * Samples y = a*x*x + b*x + c from minX toward maxX in steps of dx and keeps only points whose
     * y lies within minY..maxY. E.g. a=1, b=c=0, x -2..2 step 1 and y range 0..3 keep x -1, 0 and
     * 1 but drop -2 and 2 (y 4). dx must be positive for the loop to end, and float accumulation
     * decides whether maxX itself is sampled.
     */
    public CurveData(float a, float b, float c, DataLimits dataRect, float dx, int color, int width) {
      path = new PathData(color, width);
      for (float x = dataRect.minX; x <= dataRect.maxX; x = x + dx) {
        float y = a * x * x + b * x + c;
        if (y >= dataRect.minY && y <= dataRect.maxY) {
          path.addPoints(new FloatPoint(x, y));
        }
      }
    }

    /**
     * These are the limits of the kept points, not of the dataRect passed in.
     */
    @Override
    public DataLimits getLimits() {
      return path.getLimits();
    }

    @Override
    public ShapeType getType() {
      return ShapeType.DCURVE;
    }
  }


  /**
   * An axis-aligned rectangle in data units; its solid paint draws it filled, and drawRect
   * rebuilds its path on every draw.
   */
  public static class RectData implements Drawable2 {
    final Path path;
    final Paint paint;
    final DataLimits bounds;

    public RectData(float minX, float maxX, float minY, float maxY, int color) {
      path = new Path();
      paint = solidPaint(color);
      bounds = new DataLimits(minX, maxX, minY, maxY);
    }

    @Override
    public DataLimits getLimits() {
      return bounds;
    }

    @Override
    public ShapeType getType() {
      return ShapeType.DRECT;
    }

  }


  public static class Label {
    final String text;
    final FloatPoint point;
    final Paint paint;

    public Label(String text, FloatPoint loc, int color) {
      paint = new Paint();
      this.text = text;
      this.point = loc;
      paint.setColor(color);
    }
  }


  /**
   * first is a data coordinate along the axis and second is the text drawn there.
   */
  public static class LabelPair extends Pair<Float, String> {
    public LabelPair(Float first, String second) {
      super(first, second);
    }
  }


  /**
   * Axis lines with labels at caller-chosen data positions: bottomLabels give vertical lines at x
   * values, and leftLabels give horizontal lines at y values.
   */
  public static class AxisLabels {
    final Paint linePaint;
    final Paint labelPaint;
    final List<LabelPair> bottomLabels;
    final List<LabelPair> leftLabels;

    /**
     * The lists are stored as given, so later changes to them show on the next draw.
     */
    public AxisLabels(int color, int width, List<LabelPair> bottomLabels, List<LabelPair> leftLabels) {
      linePaint = strokePaint(color, width);
      labelPaint = solidPaint(color);
      this.bottomLabels = bottomLabels;
      this.leftLabels = leftLabels;
    }
  }


  /**
   * Uniform grid spacing in data units; setGrid and drawGrid both reject a zero step.
   */
  private static class GridStyle {
    final Paint linePaint;
    final Paint labelPaint;
    final float stepX;
    final float stepY;

    public GridStyle(int color, int width, float dx, float dy) {
      linePaint = strokePaint(color, width);
      labelPaint = solidPaint(color);
      stepX = dx;
      stepY = dy;
    }
  }

  /**
   * One decimal place; drawGrid strips a trailing zero so whole values print without it.
   */
  private static final DecimalFormat FORMAT = new DecimalFormat("0.0");
  /**
   * The data range mapped onto the whole screen rectangle; fitDataLimits replaces it and every
   * draw call reads it.
   */
  private DataLimits dataLimits;
  private ScreenRect screenRect;
  /**
   * Drawn in insertion order, so later entries paint over earlier ones.
   */
  private final List<Drawable2> drawables;
  /**
   * Null until setAxisStyle is called; once it is set, onDraw draws the x=0 and y=0 lines.
   */
  private Paint axisPaint;
  /**
   * At most one of gridStyle and axisData is non-null, because each setter clears the other.
   */
  private GridStyle gridStyle;
  private AxisLabels axisData;


  /**
   * The screen size is given in pixels and is kept apart from the View's measured size;
   * setScreenSize replaces it.
   */
  public GraphView(Context context, float screenWidth, float screenHeight, DataLimits dataLimits) {
    super(context);
    LOG.verbose("construct viewWidth=", screenWidth, "viewHeight=", screenHeight, "dataRect=", dataLimits);
    drawables = new ArrayList<Drawable2>();
    this.dataLimits = dataLimits;
    screenRect = new ScreenRect(0, 0, screenWidth, screenHeight);
  }

  private static Paint solidPaint(int color) {
    Paint p = new Paint();
    p.setColor(color);
    p.setStyle(Paint.Style.FILL);
    return p;
  }

  private static Paint strokePaint(int color, int width) {
    Paint p = new Paint();
    p.setColor(color);
    p.setStrokeWidth(width);
    p.setStyle(Paint.Style.STROKE);
    return p;
  }

  /**
   * A linear map from data x to pixels; e.g. range -5..5 on width 1000 sends x 0 to 500.
   */
  private float toScreenX(float xCoord) {
    return screenRect.left + dataLimits.toFractionX(xCoord) * screenRect.width;
  }

  /**
   * Flips the axis so minY lands on the bottom edge and maxY on the top; e.g. range 0..10 on
   * height 500 sends y 2 to 500 - 0.2*500 = 400.
   */
  private float toScreenY(float yCoord) {
    return screenRect.height - dataLimits.toFractionY(yCoord) * screenRect.height;
  }

  // Paint methods
  private void drawDot(Canvas canvas, DotData d) {
    canvas.drawCircle(toScreenX(d.center.xCoord), toScreenY(d.center.yCoord), d.radius, d.paint);
  }

  /**
   * Each bottom label gets a full-height vertical line, with its text 3 px right of the line and 3
   * px above the bottom edge. Each left label gets a full-width horizontal line, with its text 3
   * px right of the left edge and just above the line.
   */
  private void drawAxisLabels(Canvas canvas, AxisLabels axis) {
    for (LabelPair lab : axis.bottomLabels) {
      drawLine(canvas, lab.first, dataLimits.minY, lab.first, dataLimits.maxY, axis.linePaint);
      float xs = toScreenX(lab.first) + 3;
      float ys = toScreenY(dataLimits.minY) - 3;
      drawText(canvas, lab.second, xs, ys, axis.labelPaint);
    }
    for (LabelPair lab : axis.leftLabels) {
      drawLine(canvas, dataLimits.minX, lab.first, dataLimits.maxX, lab.first, axis.linePaint);
      float xs = toScreenX(dataLimits.minX) + 3;
      float ys = toScreenY(lab.first) - 3;
      drawText(canvas, lab.second, xs, ys, axis.labelPaint);
    }
  }

  /**
   * Lines start at minX and minY and advance by the steps while they stay within the max. The
   * vertical line at minX is skipped, but the horizontal line at minY is drawn. When a step does
   * not land exactly on the max, float accumulation decides whether the last line appears.
   */
  private void drawGrid(Canvas canvas, GridStyle grid) {
    if (grid.stepX == 0)
      throw new AssertionError();
    if (grid.stepY == 0)
      throw new AssertionError();
    for (float xc = dataLimits.minX; xc <= dataLimits.maxX; xc += grid.stepX) {
      if (xc != dataLimits.minX) {
        drawLine(canvas, xc, dataLimits.minY, xc, dataLimits.maxY, grid.linePaint);
        // The regex dot matches any character, so a trailing ',0' from a comma-decimal locale is
        // removed too; e.g. 2.0 prints as 2 while 2.5 stays as it is.
        String text = FORMAT.format(xc).replaceAll(".0$", "");
        // X labels sit on the bottom edge of the range, at each line's x.
        drawLabel(canvas, text, xc, dataLimits.minY, grid.labelPaint);
      }
    }
    for (float yc = dataLimits.minY; yc <= dataLimits.maxY; yc += grid.stepY) {
      drawLine(canvas, dataLimits.minX, yc, dataLimits.maxX, yc, grid.linePaint);
      String text = FORMAT.format(yc).replaceAll(".0$", "");
      drawLabel(canvas, text, dataLimits.minX, yc, grid.labelPaint);
    }
  }

  /**
   * The first point starts a new subpath and the rest join it with straight segments; an empty
   * point list draws an empty path.
   */
  private void drawPath(Canvas canvas, PathData dpath) {
    dpath.path.reset();
    boolean first = true;
    for (FloatPoint fp : dpath.points) {
      float xc = toScreenX(fp.xCoord);
      float yc = toScreenY(fp.yCoord);
      if (first) {
        dpath.path.moveTo(xc, yc);
        first = false;
      } else {
        dpath.path.lineTo(xc, yc);
      }
    }
    canvas.drawPath(dpath.path, dpath.paint);
  }

  /**
   * Traces the four corners as a closed outline in screen space, so toScreenY has already handled
   * the y flip.
   */
  private void drawRect(Canvas canvas, RectData rect) {
    float x0 = toScreenX(rect.bounds.minX);
    float x1 = toScreenX(rect.bounds.maxX);
    float y0 = toScreenY(rect.bounds.minY);
    float y1 = toScreenY(rect.bounds.maxY);
    rect.path.reset();
    rect.path.moveTo(x0, y0);
    rect.path.lineTo(x0, y1);
    rect.path.lineTo(x1, y1);
    rect.path.lineTo(x1, y0);
    rect.path.lineTo(x0, y0);
    canvas.drawPath(rect.path, rect.paint);
  }

  /**
   * Curves are drawn through their inner PathData, so they share the polyline routine.
   */
  private void drawDrawable(Canvas canvas, Drawable2 drawable) {
    switch (drawable.getType()) {
      case DCURVE:
        drawPath(canvas, ((CurveData) drawable).path);
        break;
      case DDOT:
        drawDot(canvas, (DotData) drawable);
        break;
      case DPATH:
        drawPath(canvas, (PathData) drawable);
        break;
      case DRECT:
        drawRect(canvas, (RectData) drawable);
        break;
    }

  }

  /**
   * Takes data coordinates and converts both ends to pixels before drawing.
   */
  private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint p) {
    float xs0 = toScreenX(x1);
    float xs1 = toScreenX(x2);
    float ys0 = toScreenY(y1);
    float ys1 = toScreenY(y2);
    canvas.drawLine(xs0, ys0, xs1, ys1, p);
  }

  private void drawLabel(Canvas canvas, String text, float x, float y, Paint p) {
    drawText(canvas, text, toScreenX(x), toScreenY(y), p);
  }

  /**
   * Sets the text size to 50 px on the paint passed in on every call, which changes that shared
   * label paint.
   */
  private void drawText(Canvas canvas, String text, float x, float y, Paint p) {
    p.setTextSize(50);
    canvas.drawText(text, x, y, p);
  }


  // start of the public interface 
  public void addDrawable(Drawable2 d) {
    drawables.add(d);
  }

  /**
   * Removes every drawable but keeps the grid, axis labels, axis style and data limits.
   */
  public void clearDrawables() {
    drawables.clear();
  }


  /**
   * @return instance of DataLimits that the canvas draws on. May be asymmetrical
   */
  public DataLimits getDataLimits1() {
    // DataLimits fields are final, so callers cannot change the view's range through this
    // reference.
    return dataLimits;
  }

  @Override
  public void invalidate() {
    super.invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Draws the background grid or axis labels first, then the axis lines, then the drawables, so
    // each layer paints over the one before.
    if (gridStyle != null) {
      drawGrid(canvas, gridStyle); // grid, if any
    } else if (axisData != null) {
      drawAxisLabels(canvas, axisData);
    }
    if (axisPaint != null) {
      // These lines run along data y=0 and x=0 across the full range; if 0 lies outside the range,
      // they fall outside screenRect.
      drawLine(canvas, dataLimits.minX, 0, dataLimits.maxX, 0, axisPaint); // axis, if defined
      drawLine(canvas, 0, dataLimits.minY, 0, dataLimits.maxY, axisPaint); // axis, if defined
    }
    for (Drawable2 drawable : drawables) {
      drawDrawable(canvas, drawable);
    }
  }

  /**
   * Removes the first element equal to d; the drawable classes shown do not override equals, so
   * the match is by identity.
   */
  public void removeDrawable(Object d) {
    drawables.remove(d);
  }


  public void setAxisStyle(int color, int width) {
    axisPaint = strokePaint(color, width);
  }

  public GraphView setGrid(int color, int width, float dx, float dy) {
    if (dx == 0)
      throw new AssertionError("dx cannot be 0");
    if (dy == 0)
      throw new AssertionError("dy cannot be 0");
    gridStyle = new GridStyle(color, width, dx, dy);
    axisData = null;
    return this;
  }


  public GraphView setAxisLabels(int color, int width, List<LabelPair> bottomLabels, List<LabelPair> leftLabels) {
    gridStyle = null;
    axisData = new AxisLabels(color, width, bottomLabels, leftLabels);
    return this;
  }

  /**
   * Replaces the rectangle with one at origin 0,0; later draws map onto the new size.
   */
  public void setScreenSize(float w, float h) {
    screenRect = new ScreenRect(0, 0, w, h);
  }

  /**
   * Fits the range to the drawables with no margin, except that a zero-width span still gets 1
   * unit on each side.
   */
  public void resetDataLimits() {
    fitDataLimits(0, 0);
  }

  /*
   * dimx and dimy are margin width/height as a fraction of the computed width/height
   */
  public void fitDataLimits(float dimx, float dimy) {
    // Sentinels, so that the first drawable's limits replace them.
    float minx = Integer.MAX_VALUE;
    float maxx = -Integer.MAX_VALUE;
    float miny = Integer.MAX_VALUE;
    float maxy = -Integer.MAX_VALUE;
    for (Drawable2 d : drawables) {
      DataLimits d1 = d.getLimits();
      minx = Math.min(minx, d1.minX);
      maxx = Math.max(maxx, d1.maxX);
      miny = Math.min(miny, d1.minY);
      maxy = Math.max(maxy, d1.maxY);
    }
    // A nonzero width is padded on each side by dimx times the span; e.g. x 0..10 with dimx 0.1
    // gives -1..11.
    float dx = (maxx - minx);
    dx = (dx == 0 ? 1 : dimx * dx);
    float dy = (maxy - miny);
    // A zero data height uses 1 so that a nonzero dimy still adds a margin. A zero data width
    // uses a margin of 1 on each side.
    dy = dimy * (dy == 0 ? 1 : dy);
    dataLimits = new DataLimits(minx - dx, maxx + dx, miny - dy, maxy + dy);
  }
}
