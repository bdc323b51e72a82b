/*
 * Represents a bitmap display element whose pixel data is kept as Base64 text. It is read from
 * JSON, written back to JSON, and encoded into a binary record. populateFromJson fills the
 * transparent color and the value, and toJson writes both back. encode appends the transparent
 * color, a 16-bit little-endian length and the decoded bytes after the superclass bytes. While
 * encoding, an element with no value is briefly flagged hidden so the base bytes are produced in
 * that state.
 */
package app.display2;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.codec.ByteWriter;
import app.log.PrefixLogger;

public class BitmapElement
    extends DisplayElement
{   private static final PrefixLogger LOG2 = new PrefixLogger("DisplayElementBitmap");

    // kind

	private static final String TYPE = "bitmap";

    /**
     * Color code written before the pixel data; starts at 4, and 4 is also the fallback passed to
     * NamedColor.fromName when reading JSON.
     */
    private int transparentColor;
    /**
     * Base64 text of the pixel data, kept undecoded until getDecodedValue or encode needs the
     * bytes.
     */
    private String value;

    public BitmapElement() {
        this.transparentColor = 4;
    }

    /**
     * Returns the number of frames in the bitmap.
     * Based on the length of the plist data relative to the length of one frame.
     */
    private int countFrames(){
        byte [] bdata = this.getValueBytes();
        Frame f = getFrame();
        // per-frame bitmap data size in bits, padded by its remainder modulo 8
        long perFrameBitmapDataLength = f.getWidth() * f.getHeight();
        long modulo = perFrameBitmapDataLength % 8;
        perFrameBitmapDataLength = perFrameBitmapDataLength + modulo;
        // only support multi frame bitmaps when based on same size
        long totalBitmapDataSizeInBits = bdata.length * 8L;
        if (totalBitmapDataSizeInBits > 0 && totalBitmapDataSizeInBits % perFrameBitmapDataLength == 0)
            return (int) (totalBitmapDataSizeInBits / perFrameBitmapDataLength);
        return 0;
    }

    private byte[] getValueBytes() {
        return decodePlistData(this.value);
    }

    private static byte[] decodePlistData(String plistData){
    	if (plistData.length() % 4 != 0)
            return null;
        // wrap the data in a plist document before decoding
        String value = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<plist version=\"1.0\"><data>" +
                        "%s" +
                        "</data></plist>"
                , plistData);
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * Returns the decoded value.
     */
    public byte[] getDecodedValue() {
        // Base64 text must come in 4-character groups; any other length returns null without a
        // decode attempt, e.g. a 5-character value gives null.
        if (this.value.length() % 4 != 0)
            return null;
        return Base64.decode(this.value,  Base64.DEFAULT);
    }

    @Deprecated
	public String getTransparentColorName() {
		return NamedColor.toName(this.transparentColor);
	}
    
    public int getTransparentColor() {
		return transparentColor;
	}
    
    public String getValue() {
		return value;
	}

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public byte[] encode(int version) throws  Exception {
        // Keeps the caller's hidden flag so the temporary change below can be undone before
        // returning.
        boolean hidden = this.isHidden();
        if (this.value ==  null || this.value.isEmpty())
            this.setHidden(true);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Base element bytes come first and are produced while the hidden flag set above is in
        // effect.
        data.write(super.encode(version));
        byte [] decodedData = null;
        if (this.isEncoded() && this.value != null)
            decodedData = this.getDecodedValue();
        // A value that fails the length check is sent as a zero-length payload rather than
        // aborting the element.
        if (decodedData == null)
            decodedData = new byte[0];
        data.write(this.getTransparentColor());
        data.write(ByteWriter.toLittleEndianUnsigned16(decodedData.length));
        data.write(decodedData);
        // Restores the saved flag so encoding leaves the element's hidden state as it found it.
        this.setHidden(hidden);
        return data.toByteArray();
    }

    private boolean isEncoded(){
        return true;
	}

    @Override
    public void populateFromJson(@NonNull JSONObject displayItem) {
        super.populateFromJson(displayItem);
        // Fields missing from the JSON reset the element: the color falls back to 4 and the value
        // to an empty string.
        this.transparentColor = NamedColor.fromName(displayItem.optString("transparentColor", ""), 4);
        this.value = displayItem.optString("value", "");
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject result = super.toJson();
            result.put("transparentColor", NamedColor.toName(this.transparentColor));
            result.put("value", this.value);
            return result;
        } catch (JSONException e) {
            LOG2.error("toJson " + e.getMessage());
        	e.printStackTrace();
            return null;
        }
    }

    public String toString() {
        return "DisplayElementBitmap [type=" + TYPE + ", key=" + getKey() + ", value=" + value + ", transparentColor=" + transparentColor + "]";
	}

    @Override
    protected int getTypeCode() {
        return 6;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }
}
