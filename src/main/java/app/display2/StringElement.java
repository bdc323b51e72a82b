/*
 * Text element that carries alignment, bold, font, color, a length limit and a string value, read
 * from and written to JSON. encode picks a binary layout by protocol version. Versions 1 and 2 use
 * a legacy layout with a fixed marker byte; every other version uses the version 3 layout, which
 * also carries the length limit and category. encodeUpdate and the static updateDataForString
 * build the short record used to change a value later. That record sends small integers and simple
 * decimals as numbers and everything else as text. An element with no key is always treated as
 * constant.
 */
package app.display2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;
import app.log.PrefixLogger;

public class StringElement
    extends DisplayElement
{   private static final PrefixLogger LOG5 = new PrefixLogger("DisplayElementString");

    // kind

    private static final String TYPE = "string";

    private static final short STRING_KIND = 0;
    private static final short STRING_SUBKIND = 0;
    /**
     * Written after the color byte in the legacy layout only.
     */
    private static final short STRING_MARKER = 0x69;
    /**
     * High bit ORed into the font byte for bold text; font codes below 0x80 fit beside it.
     */
    private static final short FLAG_BITS = 0x80;

    private int align;
    private boolean bold;
    private int color;
    private boolean constant;
    private int font;
    @NonNull
    private String value;
    /**
     * Limit sent for non-constant strings in the version 3 layout and in updates.
     */
    private byte maxLength;

    public StringElement(){
        // Align starts at 255 until JSON supplies one, and the value starts empty so it is never
        // null.
        this.align = 255;
        this.maxLength = 18;
        this.value = "";
    }

    @Override
    public ByteArrayOutputStream encodeUpdate(int version) throws Exception {
        // Only version 0 uses the compact key-plus-value update; other versions defer to the
        // superclass.
        if (version != 0)
            return super.encodeUpdate(version);
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        update.write(this.getBinaryKey());
        update.write(updateDataForString(this.value,  this.maxLength));
        LOG5.verbose("updateDataForProperty data=", Arrays.toString(update.toByteArray()));
        return update;
    }

    public int getAlign(){
    	return this.align;
    }
    
    public int getColor(){
    	return this.color;
    }
    
    public int getFont() {
		return this.font;
	}

    public int getMaxLength() {
		return this.maxLength;
	}

    @NonNull
    public String getValue() {
		return this.value;
	}

    public boolean isBold() {
		return this.bold;
	}

    public boolean isConstant() {
        // An element without a key cannot be addressed by an update, so it counts as constant
        // whatever the flag says.
        String key = this.getKey();
         if (key == null || key.isEmpty())
            return true;
         else
            return this.constant;
	}
    
    public StringElement setAlign(int align) {
		this.align = align;
		return this;
	}
    
    public StringElement setBold(boolean bold) {
		this.bold = bold;
		return this;
	}

    public StringElement setConstant(boolean constant) {
        this.constant = constant;
        return this;
    }
    
    public StringElement setFont(int font) {
		this.font = font;
		return this;
	}

    public StringElement setValue(String value) {
        this.value = value;
        return this;
    }

    public byte[] encode(int version) throws Exception {
        // Versions other than 1, 2 or 3 are logged and still encoded with the version 3 layout.
        if (version != 1 && version != 2 && version != 3){
            LOG5.error("binaryRepresentationForVersion unexpected version", version, "using v3");
            return serializeV3(version);
        } else if (version == 1 || version == 2) {
            return serializeLegacy(version);
        } else {
            return serializeV3(version);
        }
    }

    private byte[] serializeLegacy(int version) throws Exception {
        String key = this.getKey();
        // The binary key is set to -1 before super.encode runs, so that call sees the new key.
        if (key == null || key.isEmpty() || this.isConstant())
            this.setBinaryKey(-1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(super.encode(version));
        byte [] bytes = this.value.getBytes();
        data.write(this.getAlign());
        // Bold ORs 0x80 into the font code: font 0x14 becomes 0x94; the sign-extended int is cut
        // back to 8 bits by write.
        data.write((this.isBold() ? (byte) FLAG_BITS: (byte) 0) | this.getFont());
        data.write(this.getColor());
        data.write(STRING_MARKER);
        data.write(STRING_KIND);
        // Single-byte length, so text over 255 encoded bytes keeps only the low 8 bits of its
        // length.
        data.write(bytes.length);
        data.write(bytes);
        return data.toByteArray();
    }

    private byte[] serializeV3(int version) throws Exception {
        String key = this.getKey();
        // Unlike the legacy path, this also sets the constant flag and uses key 255, and both
        // changes stay on the element after encoding.
        if (key == null || key.isEmpty() || this.isConstant()) {
            this.setConstant(true);
            this.setBinaryKey(255);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(super.encode(version));
        byte [] bytes = this.value.getBytes();

        data.write(this.getAlign());
        data.write((this.isBold() ? (byte) FLAG_BITS: (byte) 0) | this.getFont());
        data.write(this.getColor());
        // Constant strings send a limit of 0, others send maxLength.
        data.write(this.isConstant() ? 0 : this.maxLength);
        data.write(this.getCategory());
        data.write(bytes.length);
        data.write(bytes);
        return data.toByteArray();
    }

    @Nullable
    private static int [] parseFraction(float fractional){
        // split string into parts
        String dataStr = "" + fractional;
        // Splits the float's own text, e.g. 2.25f prints as "2.25" and gives parts "2" and "25".
        String[] parts = dataStr.split("\\.");
        if (parts.length == 2){
            // disallow fractional parts with a leading zero, like ".05"
            if (parts[1].length() > 1 && parts[1].startsWith("0"))
                return null;
            try {
                int[] value = new int[2];
                value[0] = Integer.parseInt(parts[0]);
                // Each part must fit in one unsigned byte, so 300.5 is rejected here and 1.256
                // below, and both fall back to text.
                if (value[0] < 0 || value[0] > 255)
                    return null;
                value[1] = Integer.parseInt(parts[1]);
                if (value[1] < 0 || value[1] > 255)
                    return null;
                return value;
            } catch (NumberFormatException err){
                // ignored
            }
        }
        return null;
    }

    public static byte[] updateDataForString(String value, byte maxLength) throws Exception {
        // use whole number if possible
        Integer wholeNumber = null;
        // The result is one of three forms: 0xA plus one byte for integers 0 to 255; 0xB plus a
        // whole byte and a fraction byte for simple decimals; or 0, a length byte and the text.
        Float decimalNumber = null;

        try {
            // convert string to whole number (if possible)
            wholeNumber = Integer.parseInt(value);
            // A whole number is normalized before the string path, so "007" is sent as the number 7.
            // Decimal text that does not match its float form keeps its original text.
            value = "" + wholeNumber;
        } catch (NumberFormatException ignored){
            // probably not whole number, try parsing float instead
            try {
                decimalNumber = Float.parseFloat(value);
                // The float must print back exactly as given, so "1.5" passes while "1.50" stays
                // text.
                if (!value.equals("" + decimalNumber))
                    decimalNumber = null;
            } catch (NumberFormatException ignored2){
                // probably still a string, use normal string code path
            }
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // try integer path first
        // 0 <= n <= 255
        if (wholeNumber != null && wholeNumber >= 0 && wholeNumber <= 255){
            data.write(0xA);
            data.write(wholeNumber); // implicitly casts to byte
            LOG5.verbose("updateDataForString WHOLE", value, wholeNumber);
        } else if (decimalNumber != null) {
            int[] fraction = parseFraction(decimalNumber);
            if (fraction != null){
                data.write(0xB);
                data.write((byte)fraction[0]);
                data.write((byte)fraction[1]);
                LOG5.verbose("updateDataForString FRACTIONAL", value, Arrays.toString(fraction));
            } // else fall thru to parsing as string
        }

        // non-integer too large or too small or too many digits, use string encoding path
        if (data.size() == 0){
            data.write(0);
            // Text uses the default charset and a single length byte.
            byte bytes[] = value.getBytes();
            data.write(bytes.length);
            data.write(bytes);
            LOG5.verbose("updateDataForString STRING", value, Arrays.toString(bytes));
        }

        return data.toByteArray();
    }

    public void populateFromJson(@NonNull JSONObject displayItem){
        super.populateFromJson(displayItem);
        this.align = Alignment.parse(displayItem.optString("align", ""));
        this.bold = JsonHelper.optBooleanOr(displayItem, "bold", false);
        this.color = NamedColor.fromName(displayItem.optString("color", ""), 0);
        this.constant = JsonHelper.optBooleanOr(displayItem, "constant", false);
        // Font.fromString also accepts raw numbers and falls back to the default code for names it
        // does not know.
        this.font = Font.fromString(displayItem.optString("font", ""));
        this.value = displayItem.optString("value", "");
        // The cast keeps only the low 8 bits of the JSON number, so 300 becomes 44.
        this.maxLength = (byte) displayItem.optInt("maxLength", 18);
	}

    @Nullable
    public JSONObject toJson(){
        try {
        	JSONObject result = super.toJson();
            result.put("align", Alignment.toName(this.align));
            result.put("bold", this.bold);
            result.put("color", NamedColor.toName(this.color));
            // Writes the derived constant state, so a keyless element is saved as constant even
            // when its flag is false.
            result.put("constant", this.isConstant());
            result.put("font", Font.getName(this.font));
            result.put("value", this.value);
            result.put("maxLength", this.maxLength);
            return result;
        } catch (JSONException e) {
            LOG5.error("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
	}

    public String toString(){
        return "DisplayElementString [type=" + TYPE + ", key=" + getKey() + ", bold=" + bold + ", constant=" + constant + ", align=" + align
        		+ ", font=" + font + ", color=" + color + ", value=" + value + "]";
	}

    @Override
    protected int getTypeCode() {
        return 4;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }
}
