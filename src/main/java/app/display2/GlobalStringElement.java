/*
 * A named string value that stands on its own outside any single element. It is read from JSON and
 * encoded either as a full record or as an update. encode wraps category, binary key, length limit
 * and the string bytes in a record tagged 9 with a 16-bit length prefix. serializeForUpdate sends
 * category and key, followed by the compact number-or-string form built by
 * StringElement.updateDataForString.
 */
package app.display2;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.codec.ByteWriter;

public class GlobalStringElement
    extends DisplayItem
{   private static final PrefixLogger LOG = new PrefixLogger("DisplayGlobalString");

    private static final String NAME = "DisplayGlobalString";

    private boolean constant;
    private String value;
    /**
     * Length limit sent for non-constant strings and handed to the update encoder; JSON cannot
     * change it.
     */
    private final byte maxLength = 18;

    public GlobalStringElement(){
    }

    public static GlobalStringElement fromJson(JSONObject displayItem) {
        GlobalStringElement dgs = new GlobalStringElement();
        dgs.readFromJson(displayItem);
        return dgs;
    }
    
    private void readFromJson(JSONObject displayItem) {
        super.populateFromJson(displayItem);
        // Missing fields default to non-constant and an empty value.
        this.constant = JsonHelper.optBooleanOr(displayItem,"constant", false);
        this.value = displayItem.optString("value", "");
	}

    @Override
    public byte[] encode(int version) throws Exception {
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(this.getCategory());
        data.write(this.getBinaryKey());
        // A constant string is sent with a limit of 0, any other with maxLength.
        data.write(this.constant ? 0 : this.maxLength);
        // Bytes use the platform default charset; the length is written as a single byte, so only
        // its low 8 bits are kept.
        byte [] bytes = this.value.getBytes();
        data.write(bytes.length);
        data.write(bytes);
        // Outer record: tag 9, then the inner data size as an unsigned 16-bit little-endian value,
        // then the inner data itself.
        item.write(9);
        item.write(ByteWriter.toLittleEndianUnsigned16(data.size()));
        item.write(data.toByteArray());
        return item.toByteArray();
    }

    @Override
    public JSONObject toJson(){
        try {
            JSONObject result = super.toJson();
            result.put("constant", this.constant);
            result.put("value", this.value);
            return result;
        } catch (JSONException e) {
            LOG.error("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public ByteArrayOutputStream serializeForUpdate() throws Exception {
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        update.write(this.getCategory());
        update.write(this.getBinaryKey());
        // Unlike encode, the value may go out as a number here, e.g. "42" becomes 0xA followed by
        // 42.
        update.write(StringElement.updateDataForString(this.value,  this.maxLength));
        return update;
    }
}
