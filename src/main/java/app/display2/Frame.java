/*
 * Immutable rectangle of x, y, width and height used as an element's position and size. It can be
 * built from a JSON array, an int array or a list. It can be written back as a list or a JSON
 * array. Every form uses the same x, y, width, height order, so the forms convert into one another
 * without reordering.
 */
package app.display2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.log.PrefixLogger;

public class Frame
{   private static final PrefixLogger LOG = new PrefixLogger("DisplayFrame");

    private static final String NAME = "DisplayFrame";

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Frame (int x, int y, int width, int height) {
        this.height = height;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    /**
     * Expects at least four integer entries; a short or non-numeric array is logged and yields
     * null, so callers must check the result.
     */
    public static Frame fromJson(JSONArray frame){
        try {
            final int x = frame.getInt(0);
            final int y = frame.getInt(1);
            final int w = frame.getInt(2);
            final int h = frame.getInt(3);
            return new Frame(x,y, w, h);
        } catch (JSONException e) {
            LOG.error("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads indexes 0 to 3 as x, y, width, height; extra entries are ignored and a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public Frame(int [] frame){
        this(frame[0], frame[1], frame[2], frame[3]);
    }

    public List<Integer> toList(){
        List<Integer> frame = new ArrayList<>();
        frame.add(this.x);
        frame.add(this.y);
        frame.add(this.width);
        frame.add(this.height);
        return frame;
    }

    /**
     * Same order as the array constructor; a list with fewer than four entries throws
     * IndexOutOfBoundsException.
     */
    public Frame(List<Integer> frame){
        this(frame.get(0), frame.get(1), frame.get(2), frame.get(3));
    }

    /**
     * Both edges count as inside: with x=10 and width=5, points at 10 and 15 are contained while
     * 16 is not, and the same holds vertically.
     */
    public boolean contains(int pointX, int pointY){
        if (pointX < this.x)
            return false;
        if (pointX > this.x + this.width)
            return false;
        if (pointY < this.y)
            return false;
        if (pointY > this.y + this.height)
            return false;
        return true;
    }

	public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public JSONArray toJsonArray() {
        JSONArray frame = new JSONArray();
        frame.put(this.x);
        frame.put(this.y);
        frame.put(this.width);
        frame.put(this.height);
        return frame;
    }

    public String toString(){
        return "DisplayFrame [x=" + this.x + ", y=" + this.y + ", w=" + this.width + ", h=" + this.height + "]";
    }
}
