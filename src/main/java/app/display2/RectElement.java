/*
 * Rectangle element with an outline color and a fill color. The colors are read from JSON color
 * names and written back as names. They are encoded as two single color bytes after the base
 * element bytes.
 */
package app.display2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.PrefixLogger;

public class RectElement
	extends DisplayElement
{   private static final PrefixLogger LOG4 = new PrefixLogger("DisplayElementRect");

	// kind

    private static final String TYPE = "rect";

    private int color;
    private int fillColor;

    public RectElement(){
        // These starting values are later passed as fallbacks to NamedColor.fromName in
        // populateFromJson.
        this.color = 0;
        this.fillColor = 4;
    }

    @Deprecated
    public String getColorName(){
    	return NamedColor.toName(this.color);
    }
    
    public int getColor(){
    	return this.color;
    }
    
   @Deprecated
   public String getFillColorName(){
    	return NamedColor.toName(this.fillColor);
    }
    
    public int getFillColor(){
    	return this.fillColor;
    }

    @Nullable
    @Override
    public byte[] encode(int version) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(super.encode(version));
        // Outline color, then fill color, each as one byte after the base bytes.
        data.write(this.getColor());
        data.write(this.getFillColor());
        return data.toByteArray();
    }

    public void populateFromJson(@NonNull JSONObject displayItem) {
        super.populateFromJson(displayItem);
        // The current field value is the fallback, so a rect populated twice keeps earlier colors
        // when later JSON lacks them.
        this.color = NamedColor.fromName(displayItem.optString("color", ""), this.color);
        this.fillColor = NamedColor.fromName(displayItem.optString("fillColor", ""), this.fillColor);
    }

    public JSONObject toJson() {
        try {
            JSONObject result = super.toJson();
            result.put("color", NamedColor.toName(this.color));
            result.put("fillColor", NamedColor.toName(this.fillColor));
            return result;
        } catch (JSONException e) {
            LOG4.error("toJson JSONException", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Frame getFrame(){
    	// Builds a new Frame from the stored frame data on every call.
    	return new Frame(this.getFrameData());
    }

    @NonNull
    public String toString() {
        return "DisplayElementRect [" + TYPE + ", key=" + getKey() + ", color=" + color + ", fillColor=" + fillColor + "]";
	}

    @Override
    protected int getTypeCode() {
        return 3;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }
}
