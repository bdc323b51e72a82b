/*
 * Container element that holds an ordered list of child elements, parsed from a JSON "elements"
 * array and written back in the same order. Each child is built through DisplayElement.fromJson,
 * so children may be of any element type, including further groups. findElement searches only this
 * level by key, and toJson recurses through each child's own toJson.
 */
package app.display2;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.PrefixLogger;

public class GroupElement
    extends DisplayElement
{   private static final PrefixLogger LOG3 = new PrefixLogger("DisplayElementGroup");

    // kind

    private static final String TYPE = "group";

    private static final String NAME = "DisplayElementGroup";

    /**
     * Keeps JSON order; the list object is never replaced, only appended to.
     */
    private final List<DisplayElement> elements;

    public GroupElement() {
        this.elements = new ArrayList<>();
    }

    @Nullable
    public DisplayElement findElement(@NonNull String elementKey) {
        // Linear scan of direct children only; with duplicate keys the first match wins, and
        // children of nested groups are not searched.
        for (DisplayElement element : this.elements)
            if (element.getKey().equals(elementKey))
                return element;
        return null;
    }
    
	public List<DisplayElement> getElements() {
        // Returns the live list, so a caller's changes alter the group itself.
        return elements;
    }
    
    public void populateFromJson(@NonNull JSONObject displayItem) {
        super.populateFromJson(displayItem);
        try {
            // Without an "elements" key the existing children are left as they are.
            if (displayItem.has("elements")){
                final JSONArray elements = displayItem.getJSONArray("elements");
                final int count = elements.length();
                // Children are appended to the existing list, so populating the same group twice
                // duplicates them.
                for (int i = 0; i < count; i++){
                    final JSONObject element = elements.getJSONObject(i);
                    DisplayElement displayElement = DisplayElement.fromJson(element);
                    // Children that fail to parse are logged and dropped, so later children shift
                    // to lower positions.
                    if (displayElement != null)
                        this.elements.add(displayElement);
                    else {
                        LOG3.error("populateFromJson failed to parse element index", i);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error such as a non-object entry stops parsing at that point but keeps the
            // children already added.
            LOG3.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject result = super.toJson();
            final JSONArray elementsList = new JSONArray();
            for (DisplayElement element: this.elements){
                // Each child serializes itself, so nested groups are written recursively.
                elementsList.put(element.toJson());
            }

            result.put("elements", elementsList);
            return result;
        } catch (JSONException e) {
            LOG3.error("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String toString() {
        return "DisplayElementGroup [type=" + TYPE + ", elements=" + this.elements + ", key=" + getKey() + ", frame=" + getFrameData() + "]";
	}

    @Override
    public byte[] encode(int version) throws IOException {
        return  null;
    }

    @Override
    @SuppressLint("WrongConstant")
    protected int getTypeCode() {
        return 0xFF;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }
}
